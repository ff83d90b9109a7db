/*
 * Shared character sets used as digit alphabets and character classes. Each is written in
 * ascending character-code order, so an index doubles as a digit value and Arrays.binarySearch
 * works on them. The number in each CHAR_ARRAY_ name equals its length. In CHAR_ARRAY_62, for
 * example, '0' is 0, 'A' is 10, 'a' is 36 and 'z' is 61. In CHAR_ARRAY_94, '!' is 0 and '~' is 93.
 */
package shz.core.constant;

/**
 * 数组常量, 字符集均按字符编码升序排列(即其数位顺序)
 */
public final class ArrayConstant {
    private ArrayConstant() {
        throw new IllegalStateException();
    }

    /**
     * A single shared zero-length array can be returned for every empty byte result with no new
     * allocation.
     */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /** 二进制数字 */
    public static final char[] CHAR_ARRAY_2 = "01".toCharArray();
    /** 八进制数字 */
    public static final char[] CHAR_ARRAY_8 = "01234567".toCharArray();
    /** 十进制数字 */
    public static final char[] CHAR_ARRAY_10 = "0123456789".toCharArray();
    /** 十六进制数字(小写) */
    public static final char[] CHAR_ARRAY_16 = "0123456789abcdef".toCharArray();
    /** 六十二进制数字: 数字, 大写字母, 小写字母 */
    public static final char[] CHAR_ARRAY_62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
    /** 九十四进制数字: '!' 至 '~' 的全部可打印ASCII字符 */
    public static final char[] CHAR_ARRAY_94 = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~".toCharArray();
    /** 大写字母 */
    public static final char[] CHAR_UPPERCASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    /** 小写字母 */
    public static final char[] CHAR_LOWERCASE = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    /** 可打印ASCII符号 */
    public static final char[] CHAR_SYMBOL = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~".toCharArray();
    /** IPv4 地址字符 */
    public static final char[] CHAR_IP_V4 = ".0123456789".toCharArray();
    /** IPv6 地址字符(含内嵌IPv4的 '.') */
    public static final char[] CHAR_IP_V6 = ".0123456789:ABCDEFabcdef".toCharArray();
    /** 域名字符 */
    public static final char[] CHAR_DOMAIN = "-.0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
    /** 简单URL字符: 字母, 数字, URL保留及非保留字符, '%' */
    public static final char[] CHAR_SIMPLE_URL = "!#$%&'()*+,-./0123456789:;=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[]_abcdefghijklmnopqrstuvwxyz~".toCharArray();
    /** UUID 字符: '-' 及小写十六进制数字 */
    public static final char[] CHAR_UID = "-0123456789abcdef".toCharArray();
    /** 数字及小写字母 */
    public static final char[] CHAR_DIGIT_LOWERCASE = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
    /** 数字及大写字母 */
    public static final char[] CHAR_DIGIT_UPPERCASE = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    /** 数字及大小写字母 */
    public static final char[] CHAR_DIGIT_ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
    /** UID 字母表: 数字, 大小写字母, '-' 及 '_'(URL安全) */
    public static final char[] CHAR_UID_ALPHABET = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz".toCharArray();
}
