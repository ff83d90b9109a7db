/*
 * Immutable pair of a boolean tag and a value of type T; the reference is final, but the object
 * itself may still change.
 */
package shz.core.model.tag.zxx;

/**
 * 布尔标记及对象数据
 *
 * @param <T> 数据类型
 */
public class ZLTag<T> {
    private final boolean tag;
    private final T data;

    public ZLTag(boolean tag, T data) {
        this.tag = tag;
        this.data = data;
    }

    public boolean isTag() {
        return tag;
    }

    public T getData() {
        return data;
    }
}
