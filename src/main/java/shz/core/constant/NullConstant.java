/*
 * Holds one sentinel object marking a value of an unsupported type; Object.equals is identity, so
 * only this instance equals it.
 */
package shz.core.constant;

/**
 * 空值常量
 */
public final class NullConstant {
    private NullConstant() {
        throw new IllegalStateException();
    }

    /** 表示"不支持的类型"的标记对象 */
    public static final Object OBJECT = new Object();
}
