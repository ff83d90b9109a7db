/*
 * Thread-safe priority queue with the least element first: the factory builds a MinPQueue for the
 * comparator and hands it to the lock-guarded base class.
 */
package shz.core.queue.p;

import java.util.Comparator;

/**
 * 线程安全的最小优先队列
 *
 * @param <E> 元素类型
 */
public final class ConcurrentMinPQueue<E> extends ConcurrentRBBSTPQueue<E> {
    private ConcurrentMinPQueue(Comparator<? super E> comparator) {
        super(MinPQueue.of(comparator));
    }

    public static <E> ConcurrentMinPQueue<E> of(Comparator<? super E> comparator) {
        return new ConcurrentMinPQueue<>(comparator);
    }
}
