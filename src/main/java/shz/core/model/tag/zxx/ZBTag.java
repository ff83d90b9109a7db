/*
 * Immutable pair of a boolean tag and a byte, both fixed at construction and only read afterwards.
 */
package shz.core.model.tag.zxx;

/**
 * 布尔标记及字节数据
 */
public class ZBTag {
    private final boolean tag;
    private final byte data;

    public ZBTag(boolean tag, byte data) {
        this.tag = tag;
        this.data = data;
    }

    public boolean isTag() {
        return tag;
    }

    public byte getData() {
        return data;
    }
}
