/*
 * Immutable pair of a boolean tag and a char, both fixed at construction and only read afterwards.
 */
package shz.core.model.tag.zxx;

/**
 * 布尔标记及字符数据
 */
public class ZCTag {
    private final boolean tag;
    private final char data;

    public ZCTag(boolean tag, char data) {
        this.tag = tag;
        this.data = data;
    }

    public boolean isTag() {
        return tag;
    }

    public char getData() {
        return data;
    }
}
