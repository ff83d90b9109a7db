/*
 * Priority queue whose head is the least element under the given comparator; it adds only a static
 * factory over RBBSTPQueue.
 */
package shz.core.queue.p;

import java.util.Comparator;

/**
 * 最小优先队列, 头部为最小的元素
 *
 * @param <E> 元素类型
 */
public final class MinPQueue<E> extends RBBSTPQueue<E> {
    private MinPQueue(Comparator<? super E> comparator) {
        super(comparator);
    }

    public static <E> MinPQueue<E> of(Comparator<? super E> comparator) {
        return new MinPQueue<>(comparator);
    }
}
