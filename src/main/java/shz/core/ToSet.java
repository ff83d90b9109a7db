/*
 * Collects a stream into a hash or insertion-ordered set, and replaces an empty result with the
 * shared immutable empty set.
 */
package shz.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 收集构建 {@link Set}
 */
public final class ToSet {
    private ToSet() {
        throw new IllegalStateException();
    }

    /** linked 为 {@code true} 时保持插入顺序, 结果为空时返回 {@link Collections#emptySet()} */
    public static <E> Set<E> collect(Stream<E> stream, boolean linked) {
        // Duplicates by equals are dropped; the linked variant keeps the order of first
        // occurrence.
        final Set<E> set = stream.collect(Collectors.toCollection(linked ? LinkedHashSet::new : HashSet::new));
        // As with ToList, only the empty result is immutable.
        return set.isEmpty() ? Collections.emptySet() : set;
    }
}
