/*
 * Mutable pair of an int tag and a data value of any type, both set and read through plain
 * accessors.
 */
package shz.core.model.tag.ixx;

/**
 * 整数标记及对象数据
 *
 * @param <T> 数据类型
 */
public class ILTag<T> {
    private int tag;
    private T data;

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
