/*
 * Null-or-empty checks for collections, maps, byte arrays and strings, plus a whitespace test and
 * a null scan over varargs. Every isEmpty and isBlank treats null as empty, so callers need no
 * separate null check.
 */
package shz.core;

import java.util.Collection;
import java.util.Map;

/**
 * 空值判断辅助类
 */
public final class NullHelp {
    private NullHelp() {
        throw new IllegalStateException();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean nonEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean nonEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    public static boolean nonEmpty(byte[] bytes) {
        return !isEmpty(bytes);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** 为 {@code null} 或只含空白字符 */
    public static boolean isBlank(String s) {
        // Character.isWhitespace decides each character, so "" and " \t\n" are blank, but a string
        // of no-break spaces (U+00A0) is not.
        if (s == null) return true;
        for (int i = 0; i < s.length(); i++)
            if (!Character.isWhitespace(s.charAt(i))) return false;
        return true;
    }

    public static boolean nonBlank(String s) {
        return !isBlank(s);
    }

    /** 任一元素为 {@code null} */
    public static boolean isAnyNull(Object... objects) {
        // isAnyNull(null) passes a null array and is true. isAnyNull((Object) null) passes a
        // one-element array and is also true. A call with no arguments is false.
        if (objects == null) return true;
        for (Object o : objects)
            if (o == null) return true;
        return false;
    }
}
