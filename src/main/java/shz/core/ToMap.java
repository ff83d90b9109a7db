/*
 * Builds and fills maps: a fluent builder that pre-sizes a HashMap or LinkedHashMap from an
 * expected entry count through reduce, stream collectors that send duplicate keys through a merge
 * rule, multi-level groupings that keep the last element of each leaf, a reflection of an object's
 * non-null fields into a name-to-value map, and per-group top-N, top-one and running-merge
 * aggregations. The aggregations take a Consumer<Consumer<E>> that pushes each element into a sink
 * the method supplies. Once it returns, the per-key state is copied through explicitCollect into a
 * pre-sized map. Their concurrent variants keep state in a ConcurrentHashMap and lock around each
 * read-modify-write step.
 */
package shz.core;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shz.core.model.tag.ixx.ILTag;
import shz.core.queue.p.ConcurrentMinPQueue;
import shz.core.queue.p.ConcurrentRBBSTPQueue;
import shz.core.queue.p.MinPQueue;
import shz.core.queue.p.RBBSTPQueue;

/**
 * 收集构建 {@link Map}.<br>
 */
public final class ToMap<K, V>{
	/**
	 * Backing map filled by put and handed out as-is by build; no copy is made, so puts after
	 * build still change the returned map.
	 */
	private final Map<K, V> map;
	/**
	 * Upper bound for the power-of-two rounding in reduce, the largest power of two an int holds.
	 */
	private static final int MAX = 1 << 30;

	/**
	 * A non-positive initialCapacity falls back to the default constructor; otherwise the capacity
	 * comes from reduce with load factor 1, so the 1/0.75 headroom built into reduce's result is
	 * the only slack before resizing.
	 */
	private ToMap(int initialCapacity, int idx, boolean linked){
		if(initialCapacity <= 0){
			map = (linked ? new LinkedHashMap<>() : new HashMap<>());
		}else{
			map = (linked ? new LinkedHashMap<>(reduce(initialCapacity, idx), 1F) : new HashMap<>(reduce(initialCapacity, idx), 1F));
		}
	}
	/** 根据指定的更严格的初始容量返回一个 {@link HashMap} 适合的初始容量.<br> 防止不必要的 {@link Map#put(Object, Object)} 导致扩容.<br> idx 如果为 1 那么初始容量会缩小一半.<br> */
	static int reduce(int cap, int idx){
		// An idx of zero or less, or a cap of 1, skips rounding and returns cap/0.75 rounded up,
		// e.g. cap 12 gives 16 and cap 1 gives 2.
		if((idx <= 0) || (cap == 1)){
			return (int)Math.ceil(cap / 0.75F);
		}
		// 向上取到 2 的幂
		int n = cap - 1;
		// Smearing the top set bit of cap-1 into all lower bits makes n one less than the next
		// power of two, e.g. cap 10 gives n 9, then 15.
		n |= n >>> 1;
		n |= n >>> 2;
		n |= n >>> 4;
		n |= n >>> 8;
		n |= n >>> 16;
		// n >= 1 << 30 此时仍然允许装载 cap
		n = (n >= MAX ? MAX : (n + 1));
		// 每个 idx 缩小一半, 至少保留 1
		while(((idx--) > 0) && (n >= 2)){
			n >>>= 1;
		}
		// Trace for cap 10, idx 1: n becomes 16, one halving gives 8, and ceil(8/0.75) returns 11;
		// with idx 0 the same cap gives 14.
		return (int)Math.ceil(n / 0.75F);
	}
	/** 创建{@link Map}对象构建器.<br> 可以用来替换任何 {@link Map} 构造函数.<br> */
	public static <K, V> ToMap<K, V> get(int initialCapacity, int idx, boolean linked){
		return new ToMap<>(initialCapacity, idx, linked);
	}
	/** 创建非线程安全的 {@link Map} 对象.<br> idx 如果为 1 那么初始容量会缩小一半.<br> */
	public static <K, V> ToMap<K, V> get(int initialCapacity, int idx){
		return get(initialCapacity, idx, false);
	}
	/** 创建非线程安全的 {@link Map} 对象.<br> 更严格的初始容量.<br> */
	public static <K, V> ToMap<K, V> get(int initialCapacity){
		return get(initialCapacity, 0, false);
	}
	/** 创建非线程安全的 {@link Map} 对象.<br> 不指定初始容量.<br> */
	public static <K, V> ToMap<K, V> get(){
		// Capacity 0 takes the constructor's branch for a default-sized HashMap.
		return get(0);
	}
	/** 构建 {@link Map} 对象.<br> */
	public <T> T build(){
		@SuppressWarnings("unchecked")
		T map = (T)this.map;
		return map;
	}
	/**
	 * Copies every entry of m through putAll, overwriting values of keys already present.
	 */
	public ToMap<K, V> put(Map<? extends K, ? extends V> m){
		this.map.putAll(m);
		return this;
	}
	public <KK extends K, VV extends V> ToMap<K, V> put(KK k, VV v){
		this.map.put(k, v);
		return this;
	}
	/**
	 * Collector that fills a map from mapSupplier and routes every key/value pair through merge;
	 * the combiner folds the second partial map into the first by the same rule, so parallel
	 * streams resolve duplicate keys as sequential ones do.
	 */
	@SuppressWarnings("unchecked")
	public static <E, K, V, M extends Map<K, V>> Collector<E, ?, M> collector(Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper, BinaryOperator<V> mergeFunction, Supplier<M> mapSupplier){
		return Collector.of(mapSupplier, (map, element) -> {
			merge(keyMapper.apply(element), valueMapper.apply(element), map, mergeFunction);
		}, (m1, m2) -> {
			for(Map.Entry<K, V> e : m2.entrySet()){
				merge(e.getKey(), e.getValue(), m1, mergeFunction);
			}
			return m1;
		});
	}
	/**
	 * A key whose current value is null, present or not, counts as new and takes value directly;
	 * otherwise mergeFunction combines old and new. Unlike Collectors.toMap, duplicates never
	 * throw and null values get stored.
	 */
	private static <K, V, M extends Map<K, V>> void merge(K key, V value, M map, BinaryOperator<V> mergeFunction){
		V oldValue;
		if((oldValue = map.get(key)) == null){
			map.put(key, value);
		}else{
			map.put(key, mergeFunction.apply(oldValue, value));
		}
	}
	public static <E, K, V, M extends Map<K, V>> Collector<E, ?, M> collector(Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper, Supplier<M> mapSupplier){
		// Default rule: the later value wins unless it is null, in which case the earlier one
		// stays; e.g. values a, null, b for one key end as b.
		return collector(keyMapper, valueMapper, (oldValue, newValue) -> (newValue == null ? oldValue : newValue), mapSupplier);
	}
	public static <E, K, V> Collector<E, ?, Map<K, V>> collector(Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper, int initialCapacity, int idx, boolean linked){
		// Each supplier call builds a fresh pre-sized map, so parallel partitions each get their
		// own.
		return collector(keyMapper, valueMapper, () -> ToMap.<K, V>get(initialCapacity, idx, linked).build());
	}
	public static <E, K, V> Collector<E, ?, Map<K, V>> collector(Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper, int initialCapacity, int idx){
		return collector(keyMapper, valueMapper, initialCapacity, idx, false);
	}
	/** idx 如果为 1 那么初始容量会缩小一半 */
	public static <E, K, V> Collector<E, ?, Map<K, V>> collector(Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper, int initialCapacity){
		return collector(keyMapper, valueMapper, initialCapacity, 0, false);
	}
	/** 按指定初始容量收集, 结果为空时返回 {@link Collections#emptyMap()}.<br> */
	public static <E, K, V> Map<K, V> explicitCollect(Stream<E> stream, Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper, int initialCapacity, int idx, boolean linked){
		Map<K, V> map = stream.collect(collector(keyMapper, valueMapper, initialCapacity, idx, linked));
		// An empty result becomes the shared immutable empty map, so callers must not add to it.
		return map.isEmpty() ? Collections.emptyMap() : map;
	}
	/** 见 {@link ToMap#explicitCollect(Stream, Function, Function, int, int, boolean)}.<br> */
	public static <E, K, V> Map<K, V> explicitCollect(Stream<E> stream, Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper, int initialCapacity){
		return explicitCollect(stream, keyMapper, valueMapper, initialCapacity, 0, false);
	}
	public static <E, K, V> Collector<E, ?, Map<K, V>> collector(Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper, boolean linked){
		// Default-sized map; LinkedHashMap keeps first-insertion order.
		return collector(keyMapper, valueMapper, (linked ? LinkedHashMap::new : HashMap::new));
	}
	public static <E, K, V> Collector<E, ?, Map<K, V>> collector(Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper){
		return collector(keyMapper, valueMapper, false);
	}
	/** 返回的 map 应该仅仅只进行查询操作.<br> 而不应该暴露给修改调用者.<br> 见 {@link ToMap#explicitCollect(Stream, Function, Function, int, int, boolean)} 指示.<br> */
	public static <E, K, V> Map<K, V> collect(Stream<E> stream, Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper, boolean linked, int extra){
		// A negative extra counts as 0.
		int size = Math.max(extra, 0);
		Map<K, V> map = stream.collect(collector(keyMapper, valueMapper, linked));
		if(map.isEmpty()){
			// With nothing collected, an extra of 0 returns the immutable empty map; otherwise it
			// returns an empty builder map sized for extra entries.
			return (size ==  0 ? Collections.emptyMap() : get(size, 0, linked).build());
		}
		if(size == 0){
			return map;
		}
		// Trace for 10 collected entries: oldCap is 14. Extra 4 gives newCap reduce(14,1)=11, so
		// the map is kept. Extra 20 gives reduce(30,1)=22, so a copy sized reduce(30,0)=40 is made
		// below.
		int oldCap = reduce(map.size(), 0);
		int newCap = reduce(size + map.size(), 1);
		// 现有容量已足够容纳额外的元素
		if(oldCap >= newCap){
			return map;
		}
		newCap = reduce(size + map.size(), 0);
		// Load factor 1 pairs with the headroom from reduce, as in the constructor; putAll copies
		// in the collected map's iteration order, so a linked result keeps its order.
		Map<K, V> result = (linked ? new LinkedHashMap<>(newCap, 1F) : new HashMap<>(newCap, 1F));
		result.putAll(map);
		// 返回的仍然是 map.<br> 而不是 Unmodifiable map
		return result;
	}
	public static <E, K, V> Map<K, V> collect(Stream<E> stream, Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper, boolean linked){
		return collect(stream, keyMapper, valueMapper, linked, 0);
	}
	public static <E, K, V> Map<K, V> collect(Stream<E> stream, Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper, int extra){
		return collect(stream, keyMapper, valueMapper, false, extra);
	}
	public static <E, K, V> Map<K, V> collect(Stream<E> stream, Function<? super E, ? extends K> keyMapper, Function<? super E, ? extends V> valueMapper){
		return collect(stream, keyMapper, valueMapper, false, 0);
	}
	/** 多级 map 分类器.<br> 每个最终分类保留最后一个元素.<br> */
	@SuppressWarnings("unchecked")
	@SafeVarargs
	public static <E, M extends Map<?, ?>> M unique(List<E> list, Function<E, ?> ... classifiers){
		// A null or empty list returns the immutable empty map; otherwise at least one classifier
		// is required, since the last one is indexed directly.
		if((list == null) || list.isEmpty()){
			return (M)Collections.emptyMap();
		}
		// The innermost level groups by the last classifier and reduces each group to its last
		// element in encounter order (null identity, then always take b); groupingBy throws
		// NullPointerException for a null classifier key.
		Collector<E, ?, ? extends Map<?, ?>> collector = Collectors.groupingBy(classifiers[classifiers.length - 1], Collectors.reducing(null, (a, b)-> b));
		// Wraps outward from the second-to-last classifier down to the first, so classifiers[0]
		// keys the outermost map; e.g. two classifiers give Map<k0, Map<k1, E>>.
		for(int i = (classifiers.length - 2);i >= 0;i --){
			collector = Collectors.groupingBy(classifiers[i], collector);
		}
		return (M)list.stream().collect(collector);
	}
	/** 见 {@link ToMap#unique(List, Function...)}.<br> */
	@SuppressWarnings("unchecked")
	@SafeVarargs
	public static <E, M extends Map<?, ?>> M uniqueMapper(List<E> list, Function<E, ?> lastMapper, Function<E, ?> ... classifiers){
		if((list == null) || list.isEmpty()){
			return (M)Collections.emptyMap();
		}
		// Same nesting as unique, but each leaf holds lastMapper applied to the last element of
		// its group.
		Collector<E, ?, ? extends Map<?, ?>> collector = Collectors.groupingBy(classifiers[classifiers.length - 1], Collectors.mapping(lastMapper, Collectors.reducing(null, (a, b)-> b)));
		for(int i = (classifiers.length - 2);i >= 0;i --){
			collector = Collectors.groupingBy(classifiers[i], collector);
		}
		return (M)list.stream().collect(collector);
	}
	/** 根据 {@link Field} 及其类型获取任意类型的 map.<br> */
	public static Map<String, ?> from(Object obj, Predicate<Field> predicate){
		// Null yields the immutable empty map, and a Map is returned itself through an unchecked
		// cast without checking its keys.
		if(obj == null){
			return Collections.emptyMap();
		}else if(obj instanceof Map){
			return (Map<String, ?>)obj;
		}else{
			Class<?> cls;
			// cls is assigned only when the first two tests fail, the only way to reach the field
			// walk; collections, Object arrays and classes AccessibleHelp.isCommon accepts give an
			// empty map.
			if((obj instanceof Collection) || (obj instanceof Object[]) || AccessibleHelp.isCommon((cls = obj.getClass()))){
				return Collections.emptyMap();
			}
			Map<String, Object> map = new HashMap<>();
			AccessibleCacheHelp.fields(cls).forEach(f -> {
				// A null predicate accepts every field.
				if((predicate != null) && !predicate.test(f)){
					return;
				}
				Object val = AccessibleHelp.getField(f, obj);
				// Null field values are left out, so a missing name and a null field look the same
				// to callers.
				if(val == null){
					return;
				}
				map.put(f.getName(), val);
			});
			return map;
		}
	}

	/**
	 * Keeps up to count elements per group, where group maps each element to an ILTag whose data
	 * is the key and whose tag is that group's count; null elements and those filter rejects are
	 * dropped. Once a queue is full, a new element replaces its head only if comparator ranks it
	 * above that head.
	 */
	public static <E, K> Map<K, List<E>> topN(Consumer<Consumer<E>> runnable, Function<E, ILTag<K>> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator, boolean concurrent){
		if(concurrent){
			// computeIfAbsent on a ConcurrentHashMap creates at most one queue per key under races
			// and throws NullPointerException for a null key.
			Map<K, ConcurrentRBBSTPQueue<E>> queues = new ConcurrentHashMap<>();
			runnable.accept(e -> {
				if((e == null) || ((filter != null) && !filter.test(e))){
					return;
				}
				ILTag<K> ilTag = group.apply(e);
				K key = ilTag.getData();
				int count = ilTag.getTag();
				ConcurrentRBBSTPQueue<E> queue = queues.computeIfAbsent(key, k -> ConcurrentMinPQueue.of(comparator::apply));
				// 比较与替换须作为一步, 同组的其他线程在此等待
				synchronized(queue){
					// Trimming first covers a later element of the same key that carries a smaller
					// count: a queue of 5 with count 3 drops two heads before comparing.
					while(queue.size() > count){
						queue.poll();
					}
					if(queue.size() == count){
						if(comparator.apply(e, queue.peek()) > 0){
							queue.poll();
							queue.offer(e);
						}
					}else{
						queue.offer(e);
					}
				}
			});
			// Runs only after runnable.accept returns, so elements pushed into the sink later are
			// not seen; the result is sized to the group count, or is the immutable empty map if
			// nothing was kept.
			return explicitCollect(queues.keySet().stream(), Function.identity(), key -> queues.get(key).reverse(), queues.size());
		}else{
			// Single-threaded path: the same steps without locking, over a HashMap that also
			// accepts a null key.
			Map<K, RBBSTPQueue<E>> queues = new HashMap<>();
			runnable.accept(e -> {
				if((e == null) || ((filter != null) && !filter.test(e))){
					return;
				}
				ILTag<K> ilTag = group.apply(e);
				K key = ilTag.getData();
				int count = ilTag.getTag();
				RBBSTPQueue<E> queue = queues.computeIfAbsent(key, k -> MinPQueue.of(comparator::apply));
				while(queue.size() > count){
					queue.poll();
				}
				if(queue.size() == count){
					if(comparator.apply(e, queue.peek()) > 0){
						queue.poll();
						queue.offer(e);
					}
				}else{
					queue.offer(e);
				}
			});
			return explicitCollect(queues.keySet().stream(), Function.identity(), key -> queues.get(key).reverse(), queues.size());
		}
	}
	/** 根据分类后找出每个分类的升序排列剩余的 topN.<br> */
	public static <E, K> Map<K, List<E>> topN(Consumer<Consumer<E>> runnable, Function<E, ILTag<K>> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator){
		return topN(runnable, group, filter, comparator, false);
	}
	public static <E, K> Map<K, List<E>> topN(Supplier<E> supplier, Function<E, ILTag<K>> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator, boolean concurrent){
		// Runner.runnableNoNull adapts the supplier to the push-style sink these methods take.
		return topN(Runner.runnableNoNull(supplier), group, filter, comparator, concurrent);
	}
	public static <E, K> Map<K, List<E>> topN(Supplier<E> supplier, Function<E, ILTag<K>> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator){
		return topN(supplier, group, filter, comparator, false);
	}
	public static <E, K> Map<K, List<E>> topN(Collection<E> dataset, Function<E, ILTag<K>> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator){
		// Collection input always takes the non-concurrent path.
		return topN(Runner.runnable(dataset), group, filter, comparator, false);
	}

	/**
	 * Same scheme as topN with every group's count fixed at 1; the kept element is replaced only
	 * when comparator ranks the new one strictly higher, so on ties the first element seen stays.
	 */
	public static <E, K> Map<K, E> topOne(Consumer<Consumer<E>> runnable, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator, boolean concurrent){
		if(concurrent){
			Map<K, ConcurrentRBBSTPQueue<E>> queues = new ConcurrentHashMap<>();
			runnable.accept(e -> {
				if((e == null) || ((filter != null) && !filter.test(e))){
					return;
				}
				K key = group.apply(e);
				ConcurrentRBBSTPQueue<E> queue = queues.computeIfAbsent(key, k -> ConcurrentMinPQueue.of(comparator::apply));
				// 比较与替换须作为一步, 同组的其他线程在此等待
				synchronized(queue){
					while(queue.size() > 1){
						queue.poll();
					}
					if(queue.size() == 1){
						if(comparator.apply(e, queue.peek()) > 0){
							queue.poll();
							queue.offer(e);
						}
					}else{
						queue.offer(e);
					}
				}
			});
			// poll takes each group's single remaining element as its value.
			return explicitCollect(queues.keySet().stream(), Function.identity(), key -> queues.get(key).poll(), queues.size());
		}else{
			Map<K, RBBSTPQueue<E>> queues = new HashMap<>();
			runnable.accept(e -> {
				if((e == null) || ((filter != null) && !filter.test(e))){
					return;
				}
				K key = group.apply(e);
				RBBSTPQueue<E> queue = queues.computeIfAbsent(key, k -> MinPQueue.of(comparator::apply));
				while(queue.size() > 1){
					queue.poll();
				}
				if(queue.size() == 1){
					if(comparator.apply(e, queue.peek()) > 0){
						queue.poll();
						queue.offer(e);
					}
				}else{
					queue.offer(e);
				}
			});
			return explicitCollect(queues.keySet().stream(), Function.identity(), key -> queues.get(key).poll(), queues.size());
		}
	}
	/** 见 {@link ToMap#topN(Consumer, Function, Predicate, BiFunction, boolean)}.<br> */
	public static <E, K> Map<K, E> topOne(Consumer<Consumer<E>> runnable, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator){
		return topOne(runnable, group, filter, comparator, false);
	}
	public static <E, K> Map<K, E> topOne(Supplier<E> supplier, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator, boolean concurrent){
		return topOne(Runner.runnableNoNull(supplier), group, filter, comparator, concurrent);
	}
	public static <E, K> Map<K, E> topOne(Supplier<E> supplier, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator){
		return topOne(supplier, group, filter, comparator, false);
	}
	public static <E, K> Map<K, E> topOne(Collection<E> dataset, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator){
		return topOne(Runner.runnable(dataset), group, filter, comparator, false);
	}

	/**
	 * Folds each group into one value: the first element is stored as-is with tag 1, and each
	 * later one is combined through merger(current, e) and bumps the tag, which ends as the group
	 * size. E.g. 2, 4, 6 with a summing merger leave data 12 and tag 3, which a mapper could turn
	 * into 4.
	 */
	public static <E, K> Map<K, E> merge(Consumer<Consumer<E>> runnable, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, E> merger, Function<ILTag<E>, E> mapper, boolean concurrent){
		if(concurrent){
			Map<K, ILTag<E>> ilTags = new ConcurrentHashMap<>();
			// A single lock guards every key, so merges of different groups also run one at a time
			// and no tag increment is lost.
			Lock lock = new ReentrantLock();
			runnable.accept(e -> {
				if((e == null) || ((filter != null) && !filter.test(e))){
					return;
				}
				K key = group.apply(e);
				// 首个元素只作为初始值, 不与自身合并
				boolean[] created = {false};
				ILTag<E> ilTag = ilTags.computeIfAbsent(key, k -> {
					ILTag<E> res = new ILTag<>();
					res.setData(e);
					res.setTag(1);
					created[0] = true;
					return res;
				});
				if(created[0]){
					return;
				}
				lock.lock();
				try{
					ilTag.setData(merger.apply(ilTag.getData(), e));
					ilTag.setTag(ilTag.getTag() + 1);
				}finally{
					lock.unlock();
				}
			});
			return explicitCollect(ilTags.keySet().stream(), Function.identity(), key -> {
				ILTag<E> ilTag = ilTags.get(key);
				// A one-element group skips mapper and keeps the raw element, so mapper only sees
				// ILTags with a tag of 2 or more.
				return ilTag.getTag() == 1 ? ilTag.getData() : mapper.apply(ilTag);
			}, ilTags.size());
		}else{
			Map<K, ILTag<E>> ilTags = new HashMap<>();
			runnable.accept(e -> {
				if((e == null) || ((filter != null) && !filter.test(e))){
					return;
				}
				K key = group.apply(e);
				// 首个元素只作为初始值, 不与自身合并
				boolean[] created = {false};
				ILTag<E> ilTag = ilTags.computeIfAbsent(key, k -> {
					ILTag<E> res = new ILTag<>();
					res.setData(e);
					res.setTag(1);
					created[0] = true;
					return res;
				});
				if(created[0]){
					return;
				}
				ilTag.setData(merger.apply(ilTag.getData(), e));
				ilTag.setTag(ilTag.getTag() + 1);
			});
			return explicitCollect(ilTags.keySet().stream(), Function.identity(), key -> {
				ILTag<E> ilTag = ilTags.get(key);
				return ilTag.getTag() == 1 ? ilTag.getData() : mapper.apply(ilTag);
			}, ilTags.size());
		}
	}
	/** 见 {@link ToMap#topN(Consumer, Function, Predicate, BiFunction, boolean)}.<br> */
	public static <E, K> Map<K, E> merge(Consumer<Consumer<E>> runnable, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, E> merger, Function<ILTag<E>, E> mapper){
		return merge(runnable, group, filter, merger, mapper, false);
	}
	public static <E, K> Map<K, E> merge(Supplier<E> supplier, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, E> merger, Function<ILTag<E>, E> mapper, boolean concurrent){
		return merge(Runner.runnableNoNull(supplier), group, filter, merger, mapper, concurrent);
	}
	public static <E, K> Map<K, E> merge(Supplier<E> supplier, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, E> merger, Function<ILTag<E>, E> mapper){
		return merge(supplier, group, filter, merger, mapper, false);
	}
	public static <E, K> Map<K, E> merge(Collection<E> dataset, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, E> merger, Function<ILTag<E>, E> mapper){
		return merge(Runner.runnable(dataset), group, filter, merger, mapper, false);
	}
}
