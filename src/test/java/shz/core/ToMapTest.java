/*
 * Tests ToMap's grouping helpers: topN keeps the best records of each group, topOne keeps one
 * record per group, and merge folds each group and then maps the result. The tests also cover map
 * builders, collectors and the object-to-map converter from. Records come from three source
 * shapes: a list, a Supplier that returns null when exhausted, and a Consumer<Consumer<Rec>> that
 * pushes each record into the callback it receives. Maps are wrapped in TreeMap before toString,
 * so the expected strings do not depend on hash order.
 */
package shz.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.Test;

import shz.core.model.tag.ixx.ILTag;

public class ToMapTest {
    public static class Rec {
        final String group;
        final int score;

        Rec(String group, int score) {
            this.group = group;
            this.score = score;
        }

        @Override
        public String toString() {
            return group + score;
        }
    }

    /**
     * c-1 is the only negative score, so a score >= 0 filter removes group c entirely.
     */
    private static final List<Rec> RECS = Arrays.asList(new Rec("a", 5), new Rec("b", 1), new Rec("a", 9), new Rec("a", 1),
            new Rec("a", 7), new Rec("b", 3), new Rec("a", 9), new Rec("c", -1));

    /** 每组保留的个数: a 为2, 其他为1 */
    private static ILTag<String> top(Rec r) {
        ILTag<String> tag = new ILTag<>();
        tag.setData(r.group);
        tag.setTag(r.group.equals("a") ? 2 : 1);
        return tag;
    }

    private static Supplier<Rec> supplier() {
        // A new iterator is made on each call, so every supplier starts again at the first record.
        Iterator<Rec> it = RECS.iterator();
        return () -> it.hasNext() ? it.next() : null;
    }

    /** 4 个线程同时各提交四分之一的元素 */
    private static Consumer<Consumer<Rec>> parallel(List<Rec> all) {
        return c -> {
            ExecutorService pool = Executors.newFixedThreadPool(4);
            // Quarter t covers [t*q, t*q+q), so every element is submitted only when the size is a
            // multiple of 4, as 40000 and 4000 are here.
            int q = all.size() / 4;
            for (int t = 0; t < 4; t++) {
                List<Rec> part = all.subList(t * q, t * q + q);
                pool.execute(() -> part.forEach(c));
            }
            pool.shutdown();
            try {
                assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    @Test
    public void topN() {
        Map<String, List<Rec>> m = ToMap.topN(RECS, ToMapTest::top, r -> r.score >= 0, (x, y) -> x.score - y.score);
        // With a limited to 2 and b to 1, a keeps both 9s over 7 and 5, b keeps 3 over 1, and each
        // list comes back highest score first.
        assertEquals("{a=[a9, a9], b=[b3]}", new TreeMap<>(m).toString());
        assertEquals(new TreeMap<>(m), new TreeMap<>(ToMap.topN(supplier(), ToMapTest::top, r -> r.score >= 0, (x, y) -> x.score - y.score, true)));
        Consumer<Consumer<Rec>> runnable = RECS::forEach;
        // Every limit is 3 and there is no filter: b has only two records, so its list is shorter
        // than the limit, and c-1 survives as a third group.
        Map<String, List<Rec>> all = ToMap.topN(runnable, r -> {
            ILTag<String> tag = top(r);
            tag.setTag(3);
            return tag;
        }, null, (x, y) -> x.score - y.score);
        assertEquals("[a9, a9, a7]", all.get("a").toString());
        assertEquals("[b3, b1]", all.get("b").toString());
        assertEquals(3, all.size());
    }

    @Test
    public void topOne() {
        for (boolean concurrent : new boolean[]{false, true}) {
            Map<String, Rec> m = ToMap.topOne(supplier(), r -> r.group, null, (x, y) -> x.score - y.score, concurrent);
            assertEquals("{a=a9, b=b3, c=c-1}", new TreeMap<>(m).toString());
        }
        assertEquals("{b=b3}", ToMap.topOne(RECS, r -> r.group, r -> r.group.equals("b"), (x, y) -> x.score - y.score).toString());
    }

    @Test
    public void concurrentTop() {
        // 同一组的 0..39999, 4 个线程各提交其中模4同余的一份, 每份升序, 每个元素都要替换队头
        List<Rec> many = new ArrayList<>();
        // For example, i = 10001 gives 1 * 4 + 1 = 5, inside thread 1's quarter. Each score from 0
        // to 39999 occurs exactly once.
        for (int i = 0; i < 40000; i++) many.add(new Rec("g", i % 10000 * 4 + i / 10000));
        BiFunction<Rec, Rec, Integer> slow = (x, y) -> {
            Thread.yield();// widens the race window
            return x.score - y.score;
        };
        for (int round = 0; round < 5; round++) {
            Map<String, List<Rec>> top = ToMap.topN(parallel(many), r -> {
                ILTag<String> tag = new ILTag<>();
                tag.setData(r.group);
                tag.setTag(3);
                return tag;
            }, null, slow, true);
            assertEquals("[g39999, g39998, g39997]", top.get("g").toString());
            assertEquals(39999, ToMap.topOne(parallel(many), r -> r.group, null, slow, true).get("g").score);
        }
    }

    @Test
    public void merge() throws Exception {
        // score / getTag() is integer division, so a group summing to 31 over 5 records becomes 6.
        Function<ILTag<Rec>, Rec> mean = t -> new Rec(t.getData().group, t.getData().score / t.getTag());
        for (boolean concurrent : new boolean[]{false, true}) {
            Map<String, Rec> m = ToMap.merge(supplier(), r -> r.group, r -> r.score > 0, (x, y) -> new Rec(x.group, x.score + y.score), mean, concurrent);
            // a: (5+9+1+7+9)/5, b: (1+3)/2, 只有一个元素的组原样保留
            assertEquals("{a=a6, b=b2}", new TreeMap<>(m).toString());
        }
        List<Rec> many = new ArrayList<>();
        // i % 3 gives g0 the records i = 0, 3, ..., 3999, which is 1334 records, and gives g1 and
        // g2 1333 each. ILTag::getData returns the sum unchanged, so no concurrent addition may be
        // lost.
        for (int i = 0; i < 4000; i++) many.add(new Rec("g" + i % 3, 1));
        Map<String, Rec> sums = ToMap.merge(parallel(many), r -> r.group, null, (x, y) -> new Rec(x.group, x.score + y.score), ILTag::getData, true);
        assertEquals(1334, sums.get("g0").score);
        assertEquals(1333, sums.get("g2").score);
    }

    @Test
    public void collectors() {
        Map<String, Integer> built = ToMap.<String, Integer>get(4).put("a", 1).put(Collections.singletonMap("b", 2)).build();
        assertEquals(2, built.size());
        Map<Integer, Integer> sums = Stream.of(1, 2, 3, 4).collect(ToMap.collector(i -> i % 2, i -> i, Integer::sum, HashMap::new));
        assertEquals(Integer.valueOf(6), sums.get(0));
        assertEquals(Integer.valueOf(4), sums.get(1));
        // An empty stream yields the shared Collections.emptyMap() instance itself, not a new map.
        assertSame(Collections.emptyMap(), ToMap.explicitCollect(Stream.empty(), k -> k, v -> v, 8));
        // true keeps insertion order z, y, x, and the put below shows that the result can be
        // changed.
        Map<String, Integer> ordered = ToMap.collect(Stream.of("z", "y", "x"), s -> s, String::length, true, 10);
        assertEquals("[z, y, x]", ordered.keySet().toString());
        ordered.put("w", 1);
        assertEquals(4, ordered.size());
        List<Rec> recs = Arrays.asList(new Rec("a", 1), new Rec("a", 2), new Rec("b", 1), new Rec("a", 1));
        // On the duplicate key a/1 the later record wins, so group a holds recs.get(3) and has two
        // inner entries.
        Map<String, Map<Integer, Rec>> unique = ToMap.unique(recs, r -> r.group, r -> r.score);
        assertSame(recs.get(3), unique.get("a").get(1));
        assertEquals(2, unique.get("a").size());
        Map<String, Map<Integer, String>> mapped = ToMap.uniqueMapper(recs, Rec::toString, r -> r.group, r -> r.score);
        assertEquals("b1", mapped.get("b").get(1));
    }

    @Test
    public void from() {
        Rec r = new Rec("a", 0);
        // A null filter takes all fields, but the null group value is left out, leaving only
        // score.
        Map<String, ?> m = ToMap.from(new Rec(null, 3), null);
        assertEquals(Collections.singletonMap("score", 3), m);
        assertEquals(Collections.singletonMap("group", "a"), ToMap.from(r, f -> f.getName().equals("group")));
        Map<String, Object> map = new HashMap<>();
        // A Map argument comes back as the same instance, while a String or a List yields an empty
        // map.
        assertSame(map, ToMap.from(map, null));
        assertTrue(ToMap.from("text", null).isEmpty());
        assertTrue(ToMap.from(RECS, null).isEmpty());
    }
}
