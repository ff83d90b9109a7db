/*
 * Treats strings as non-negative numbers whose digits are the characters of chars, each digit
 * worth its position, so chars[0] is zero and chars[1] is one. Digit values come from a CharIndex
 * over the same array. Each operation copies its input to a char array and works from the
 * rightmost digit leftward, passing carries or borrows by recursion. toLong and fromLong convert
 * through Math.pow.
 */
package shz.core.structure;

import java.util.concurrent.atomic.AtomicBoolean;

import shz.core.constant.ArrayConstant;

/** 某种进制的字符串数字<br>
 * 可以进行简单的字符串数字运算<br>
 * 可进行进制转化<br> */
public final class StringDigit {
    public final char[] chars;
    /**
     * Built from the same array as chars, so idx(c) yields the digit value of c.
     */
    private final CharIndex charIndex;

    private StringDigit(char[] c) {
        charIndex = CharIndex.of(c);
        chars = c;
    }

    public static final StringDigit
            C2 = new StringDigit(ArrayConstant.CHAR_ARRAY_2),
            C8 = new StringDigit(ArrayConstant.CHAR_ARRAY_8),
            C10 = new StringDigit(ArrayConstant.CHAR_ARRAY_10),
            C16 = new StringDigit(ArrayConstant.CHAR_ARRAY_16),
            C62 = new StringDigit(ArrayConstant.CHAR_ARRAY_62),
            C94 = new StringDigit(ArrayConstant.CHAR_ARRAY_94),
            UPPERCASE = new StringDigit(ArrayConstant.CHAR_UPPERCASE),
            LOWERCASE = new StringDigit(ArrayConstant.CHAR_LOWERCASE),
            SYMBOL = new StringDigit(ArrayConstant.CHAR_SYMBOL),
            IP_V4 = new StringDigit(ArrayConstant.CHAR_IP_V4),
            IP_V6 = new StringDigit(ArrayConstant.CHAR_IP_V6),
            DOMAIN = new StringDigit(ArrayConstant.CHAR_DOMAIN),
            SIMPLE_URL = new StringDigit(ArrayConstant.CHAR_SIMPLE_URL),
            UID = new StringDigit(ArrayConstant.CHAR_UID),
            DIGIT_LOWERCASE = new StringDigit(ArrayConstant.CHAR_DIGIT_LOWERCASE),
            DIGIT_UPPERCASE = new StringDigit(ArrayConstant.CHAR_DIGIT_UPPERCASE),
            DIGIT_ALPHABET = new StringDigit(ArrayConstant.CHAR_DIGIT_ALPHABET),
            UID_ALPHABET = new StringDigit(ArrayConstant.CHAR_UID_ALPHABET);

    /**
     * Hands back the shared instance only when chars is the very same array object as a constant.
     * A null or empty array throws NullPointerException.
     */
    public static StringDigit of(final char[] chars) {
        if (chars == null || chars.length == 0) throw new NullPointerException();
        if (chars == ArrayConstant.CHAR_ARRAY_2) return C2;
        if (chars == ArrayConstant.CHAR_ARRAY_8) return C8;
        if (chars == ArrayConstant.CHAR_ARRAY_10) return C10;
        if (chars == ArrayConstant.CHAR_ARRAY_16) return C16;
        if (chars == ArrayConstant.CHAR_ARRAY_62) return C62;
        if (chars == ArrayConstant.CHAR_ARRAY_94) return C94;
        if (chars == ArrayConstant.CHAR_UPPERCASE) return UPPERCASE;
        if (chars == ArrayConstant.CHAR_LOWERCASE) return LOWERCASE;
        if (chars == ArrayConstant.CHAR_SYMBOL) return SYMBOL;
        if (chars == ArrayConstant.CHAR_IP_V4) return IP_V4;
        if (chars == ArrayConstant.CHAR_IP_V6) return IP_V6;
        if (chars == ArrayConstant.CHAR_DOMAIN) return DOMAIN;
        if (chars == ArrayConstant.CHAR_SIMPLE_URL) return SIMPLE_URL;
        if (chars == ArrayConstant.CHAR_UID) return UID;
        if (chars == ArrayConstant.CHAR_DIGIT_LOWERCASE) return DIGIT_LOWERCASE;
        if (chars == ArrayConstant.CHAR_DIGIT_UPPERCASE) return DIGIT_UPPERCASE;
        if (chars == ArrayConstant.CHAR_DIGIT_ALPHABET) return DIGIT_ALPHABET;
        if (chars == ArrayConstant.CHAR_UID_ALPHABET) return UID_ALPHABET;
        return new StringDigit(chars);
    }

    /** 自增1 */
    public String increment(final String s) {
        if (s == null || s.length() == 0) return s;
        final char[] array = s.toCharArray();
        return increment0(array, array.length - 1);
    }

    /**
     * Example with digits {'a','b','c'}: for "cc" the last digit wraps to 'a' and recursion
     * reaches the first digit, which also wraps and gains a leading 'b', giving "baa".
     */
    private String increment0(final char[] array, final int idx) {
        final int index = charIndex.idx(array[idx]);
        if (index != chars.length - 1) {
            // 该数字不需要进位
            array[idx] = chars[index + 1];
            return new String(array);
        } else {
            // 该数字需要进位
            if (idx == 0) {
                // 是最高位,所有位都应该变成0,并且在最前面补1
                array[0] = chars[0];
                return chars[1] + new String(array);
            } else {
                // 不是最高位,首先把该位置为0
                array[idx] = chars[0];
                return increment0(array, idx - 1);
            }
        }
    }

    /** 自减1 */
    public String decrement(final String s) {
        if (s == null || s.length() == 0) return s;
        final char[] array = s.toCharArray();
        return decrement0(array, array.length - 1);
    }

    /**
     * Example with digits {'a','b','c'}: for "baa" both trailing digits borrow and become 'c',
     * then the leading 'b' becomes 'a' and is dropped, giving "cc".
     */
    private String decrement0(final char[] array, final int idx) {
        final int index = charIndex.idx(array[idx]);
        // A lone zero digit takes the borrow branch at idx 0 and returns an empty string.
        if (index != 0) {
            // 该数字不需要退位
            array[idx] = chars[index - 1];
            // 最高位变为0时去掉该位
            return idx == 0 && index == 1 && array.length > 1 ? new String(array, 1, array.length - 1) : new String(array);
        } else {
            // 该数字需要退位
            if (idx == 0) {
                // 是最高位,所有位都应该变成size-1,并且减少1个进位(最高位的0)
                return new String(array, 1, array.length - 1);
            } else {
                // 不是最高位,首先把该位置为size-1
                array[idx] = chars[chars.length - 1];
                return decrement0(array, idx - 1);
            }
        }
    }

    /** s1 > s2 返回正数, s1 < s2 返回负数, 否则返回0 */
    public int compare(String s1, String s2) {
        // Null or empty sorts below any non-empty string. A longer string always compares greater,
        // so operands are expected to carry no leading zero digits. At equal length, the first
        // differing digit decides.
        if (s1 == null || s1.length() == 0) if (s2 == null || s2.length() == 0) return 0;
        else return -1;
        else if (s2 == null || s2.length() == 0) return 1;

        else {
            final int len = s1.length();
            if (len - s2.length() != 0) return len - s2.length();

            char[] a1 = s1.toCharArray(), a2 = s2.toCharArray();
            for (int i = 0; i < len; i++) {
                int x = charIndex.idx(a1[i]) - charIndex.idx(a2[i]);
                if (x != 0) return x;
            }
            return 0;
        }
    }

    public boolean gt(String s1, String s2) {
        return compare(s1, s2) > 0;
    }

    public boolean ge(String s1, String s2) {
        return compare(s1, s2) >= 0;
    }

    public boolean lt(String s1, String s2) {
        // lt and le negate ge and gt, so they share compare's treatment of null and empty.
        return !ge(s1, s2);
    }

    public boolean le(String s1, String s2) {
        return !gt(s1, s2);
    }

    /**
     * Null or empty input returns -1, which no digit string produces.
     */
    public long toLong(String s) {
        // 转化为10进制数字
        if (s == null || s.length() == 0) return -1;
        final char[] array = s.toCharArray();
        return toLong0(array, array.length - 1);
    }

    /**
     * Example with {'a','b','c'}: "bac" is 1*9 + 0*3 + 2*1 = 11.
     */
    private long toLong0(final char[] array, final int idx) {
        final int index = charIndex.idx(array[idx]);
        if (idx == 0) return (long) (index * Math.pow(chars.length, array.length - 1));
        else return (long) (index * Math.pow(chars.length, array.length - 1 - idx)) + toLong0(array, idx - 1);
    }

    public String fromLong(long value) {
        //把十进制转化为该类的进制数字
        if (value < chars.length) return chars[(int) value] + "";
        else {
            // A value at least as large as the base needs two or more digits, so the search starts
            // at 2 and stops at the digit count; for 11 in base 3 it stops at 3, because 27 > 11.
            int idx = 2;
            while (Math.pow(chars.length, idx) <= value) {
                idx++;
            }
            StringBuilder sb = new StringBuilder(idx);
            fromLong0(value, idx - 1, sb);
            return sb.toString();
        }
    }

    /**
     * Finds the largest multiple of base^idx not above value, writes its multiplier as a digit and
     * recurses on the remainder. For 11 in base 3 this writes 'b' (9), then 'a' for remainder 2,
     * then 'c'.
     */
    private void fromLong0(long value, int idx, StringBuilder sb) {
        if (idx == 0) sb.append(chars[(int) value]);
        else {
            int index = 0;
            long result = 0, mid;
            while ((mid = (long) (index * Math.pow(chars.length, idx))) <= value) {
                result = mid;
                index++;
            }

            if (index == 0) for (int i = 0; i <= idx; i++) sb.append(chars[0]);
            else {
                sb.append(chars[index - 1]);
                fromLong0(value - result, idx - 1, sb);
            }
        }
    }

    /**
     * A null or empty operand counts as zero and the other is returned unchanged. The longer
     * operand becomes lmax, which is updated in place and becomes the result.
     */
    public String plus(String s1, String s2) {
        if (s1 == null || s1.length() == 0) return s2;
        if (s2 == null || s2.length() == 0) return s1;

        if (s1.length() < s2.length()) {
            // s1是大数
            String temp = s1;
            s1 = s2;
            s2 = temp;
        }

        char[] lmax = s1.toCharArray(), lmin = s2.toCharArray();
        int i = lmax.length - 1, j = lmin.length - 1;
        // A mutable flag shared by the recursive plus0 calls, set when a carry runs past the
        // leftmost digit so that the result gains a leading one digit.
        AtomicBoolean carry = new AtomicBoolean();
        while (j >= 0) {
            plus0(lmax, i, lmin[j], carry);
            i--;
            j--;
        }
        return carry.get() ? chars[1] + new String(lmax) : new String(lmax);
    }

    /**
     * On overflow this keeps sum minus base and adds a one digit at i - 1 at once. Example with
     * {'a','b','c'}: "cc" + "b" wraps both digits to 'a' and reaches i == -1, so plus returns
     * "baa".
     */
    private void plus0(char[] lmax, int i, char c, AtomicBoolean carry) {
        if (i == -1) {
            carry.set(true);
            return;
        }
        int idx = charIndex.idx(lmax[i]) + charIndex.idx(c);
        if (idx <= chars.length - 1) lmax[i] = chars[idx];
        else {
            lmax[i] = chars[idx - chars.length];
            i--;
            plus0(lmax, i, chars[1], carry);
        }
    }

    /**
     * The larger value minus the smaller is returned without a sign. The operands swap when s2 is
     * longer, or when it is the same length and compares greater.
     */
    public String minus(String s1, String s2) {
        if (s1 == null || s1.length() == 0) return s2;
        if (s2 == null || s2.length() == 0) return s1;

        if (s1.length() < s2.length()) {
            // s1是大数
            String temp = s1;
            s1 = s2;
            s2 = temp;
        } else if (s1.length() == s2.length() && compare(s1, s2) < 0) {
            // s2是大数
            String temp = s1;
            s1 = s2;
            s2 = temp;
        }

        char[] lmax = s1.toCharArray(), lmin = s2.toCharArray();
        int i = lmax.length - 1, j = lmin.length - 1;
        while (j >= 0) {
            minus0(lmax, i, lmin[j]);
            i--;
            j--;
        }

        //去高位0
        i = 0;
        // Borrows can leave leading zero digits; these are stripped, and an all-zero result
        // becomes one zero digit.
        while (i < lmax.length && charIndex.idx(lmax[i]) == 0) {
            i++;
        }
        if (i == 0) return new String(lmax);
        else if (i == lmax.length) return chars[0] + "";
        else return new String(lmax, i, lmax.length - i);
    }

    /**
     * On underflow this keeps the difference plus base and takes a one digit from i - 1. Example
     * with {'a','b','c'}: "baa" - "b" gives "acc", which is trimmed to "cc".
     */
    private void minus0(char[] lmax, int i, char c) {
        int idx = charIndex.idx(lmax[i]) - charIndex.idx(c);
        if (idx >= 0) lmax[i] = chars[idx];
        else {
            lmax[i] = chars[idx + chars.length];
            i--;
            minus0(lmax, i, chars[1]);
        }
    }
}
