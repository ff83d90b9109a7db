package shz.core.queue.p;

import java.util.List;

import shz.core.lock.ReadWriteLockHolder;

/**
 * 线程安全的 {@link RBBSTPQueue}, 以读/写锁保护
 *
 * @param <E> 元素类型
 */
public abstract class ConcurrentRBBSTPQueue<E> extends ReadWriteLockHolder {
    protected final RBBSTPQueue<E> queue;

    protected ConcurrentRBBSTPQueue(RBBSTPQueue<E> queue) {
        this.queue = queue;
    }

    public int size() {
        return applyRead(queue::size);
    }

    public void offer(E e) {
        acceptWrite(v -> queue.offer(e));
    }

    /** 见 {@link RBBSTPQueue#peek()} */
    public E peek() {
        return applyRead(queue::peek);
    }

    /** 见 {@link RBBSTPQueue#poll()} */
    public E poll() {
        // poll removes the head, so it takes the write lock even though it returns a value.
        return applyWrite(queue::poll);
    }

    /** 见 {@link RBBSTPQueue#reverse()} */
    public List<E> reverse() {
        // reverse only reads the tree, so it can run alongside other readers.
        return applyRead(queue::reverse);
    }
}
