/*
 * Helpers for enums; enumSet wraps an enum class's constants, in declaration order, in a
 * fixed-size list.
 */
package shz.core.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 枚举辅助类
 */
public final class EnumHelp {
    private EnumHelp() {
        throw new IllegalStateException();
    }

    /** 枚举的全部常量 */
    public static <E extends Enum<E>> List<E> enumSet(Class<E> cls) {
        return Arrays.asList(cls.getEnumConstants());
    }
}
