/*
 * Two small wrappers: String.format under a shorter name, and a null-tolerant inequality test.
 */
package shz.core;

import java.util.Objects;

/**
 * 通用辅助类
 */
public final class Help {
    private Help() {
        throw new IllegalStateException();
    }

    /** 格式化字符串, 同 {@link String#format(String, Object...)} */
    public static String format(String format, Object... args) {
        return String.format(format, args);
    }

    /** 两对象不相等 */
    public static boolean nonEquals(Object a, Object b) {
        // Objects.equals treats two nulls as equal, so nonEquals(null, null) is false.
        return !Objects.equals(a, b);
    }
}
