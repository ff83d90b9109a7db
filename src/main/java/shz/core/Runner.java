/*
 * Turns a collection or a supplier into a Consumer that takes the per-element action, so callers
 * can push elements without knowing the source.
 */
package shz.core;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * 将数据源转为逐个交出元素的执行体
 */
public final class Runner {
    private Runner() {
        throw new IllegalStateException();
    }

    /** 把集合的每个元素交给消费者 */
    public static <E> Consumer<Consumer<E>> runnable(Collection<E> collection) {
        // Each run of the returned consumer iterates the collection again, so it can be run many
        // times.
        return collection::forEach;
    }

    /** 把提供者的元素逐个交给消费者, 遇到第一个 {@code null} 时结束 */
    public static <E> Consumer<Consumer<E>> runnableNoNull(Supplier<E> supplier) {
        // The supplier is drained: a second run continues where the first stopped, and a supplier
        // that never returns null loops forever.
        return consumer -> {
            E e;
            while ((e = supplier.get()) != null) consumer.accept(e);
        };
    }
}
