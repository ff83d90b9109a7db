/*
 * Collects a stream into an ArrayList with a capacity the caller chooses, and replaces an empty
 * result with the shared immutable empty list.
 */
package shz.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 收集构建 {@link List}
 */
public final class ToList {
    private ToList() {
        throw new IllegalStateException();
    }

    /** 按指定初始容量收集, 结果为空时返回 {@link Collections#emptyList()} */
    public static <E> List<E> explicitCollect(Stream<E> stream, int initialCapacity) {
        // A negative capacity is clamped to 0 because the ArrayList constructor rejects negatives.
        final List<E> list = stream.collect(Collectors.toCollection(() -> new ArrayList<>(Math.max(initialCapacity, 0))));
        // Non-empty results can be changed but empty ones cannot, so a caller that adds to the
        // result must handle both.
        return list.isEmpty() ? Collections.emptyList() : list;
    }
}
