/*
 * Priority queue backed by a TreeMap from each distinct key, as the comparator sees it, to a
 * first-in-first-out list of the equal elements offered. size is a separate count because one tree
 * entry may hold many elements. It takes no locks; ConcurrentRBBSTPQueue adds them.
 */
package shz.core.queue.p;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 基于红黑二叉查找树({@link TreeMap})的优先队列, 头部为比较器下最小的元素, 保留相等的元素(先进先出)
 *
 * @param <E> 元素类型
 */
public abstract class RBBSTPQueue<E> {
    /** 相等的元素归于同一个键 */
    private final TreeMap<E, LinkedList<E>> tree;
    private int size;

    protected RBBSTPQueue(Comparator<? super E> comparator) {
        this.tree = new TreeMap<>(comparator);
    }

    public int size() {
        return size;
    }

    public void offer(E e) {
        // The first element offered for a key becomes the TreeMap key, and later equal elements
        // join its list at the back, so equal elements leave in offer order.
        tree.computeIfAbsent(e, k -> new LinkedList<>()).addLast(e);
        size++;
    }

    /** 头部元素, 为空时为 {@code null} */
    public E peek() {
        return size == 0 ? null : tree.firstEntry().getValue().getFirst();
    }

    /** 取出头部元素, 为空时为 {@code null} */
    public E poll() {
        if (size == 0) return null;
        final Map.Entry<E, LinkedList<E>> first = tree.firstEntry();
        final E e = first.getValue().removeFirst();
        // Removing an emptied list keeps firstEntry on a key that still holds elements; otherwise
        // peek would call getFirst on an empty LinkedList and throw.
        if (first.getValue().isEmpty()) tree.remove(first.getKey());
        size--;
        return e;
    }

    /** 全部元素, 从最后出队的到最先出队的 */
    public List<E> reverse() {
        final List<E> list = new ArrayList<>(size);
        // Keys from largest to smallest and each list from back to front give the exact reverse of
        // poll order; offers a1, b, a2, with a1 equal to a2 and less than b, poll as a1, a2, b and
        // reverse to [b, a2, a1].
        for (LinkedList<E> same : tree.descendingMap().values()) same.descendingIterator().forEachRemaining(list::add);
        return list;
    }
}
