/*
 * Moves configuration data between flat dot-separated key maps and object graphs. getProp loads a
 * properties stream and keeps only non-blank values. The toBean overloads build beans from
 * Properties or string maps through a PropSetFieldStrategy, which BeanHelp calls back to fill
 * collection, map and object fields from keys such as list.0.name. That strategy keeps the source
 * map in a field, so each toBean call works on a clone of the shared STRATEGY. In the other
 * direction, fieldValueMap walks an object by reflection and flattens it into path-to-string
 * entries, and fieldClassMap caches, per class, the class each leaf path was found in.
 */
package shz.core;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 配置文件辅助
 *
 */
public final class PropHelp {
	private PropHelp() {
		throw new IllegalStateException();
	}

	/**
	 * 将输入流转换成Properties,字符集使用ISO8859-1,忽略空白值
	 * 
	 * @param is 来源输入流
	 * @return Properties
	 */
	public static Properties getProp(InputStream is) {
		// Properties.load reads the stream as ISO-8859-1; the finally block closes the stream
		// whether or not loading fails.
		Properties prop = new Properties();
		try {
			prop.load(is);
		} catch (IOException e) {
			throw PRException.of(e);
		} finally {
			IOHelp.close(is);
		}
		// Copying into a new Properties drops keys whose values are blank; propertyNames also
		// walks any default property list.
		Properties result = new Properties();
		Enumeration<?> en = prop.propertyNames();
		while(en.hasMoreElements()) {
			String key = (String)en.nextElement();
			String val = prop.getProperty(key);
			if(NullHelp.nonBlank(val)) {
				result.setProperty(key, val);
			}
		}
		return result;
	}

	/**
	 * Every lookup reads the map set by the latest fromMap call; that field is per-instance state.
	 */
	final static class PropSetFieldStrategy extends BeanHelp.SetFieldStrategy {

		Map<String, String> map;

		@Override
		public Function<Field, BiFunction<Function<Field, String>, Class<?>, Collection<?>>> supCollection() {
			return field->(keyTrans, cls)->{
				String prefix = keyTrans.apply(field);
				if (NullHelp.isBlank(prefix)) {
					return Collections.emptySet();
				}
				// 每个元素的键为前缀加下一段, 如 list.0.name 的元素键为 list.0
				Set<?> set = ToSet.collect(
						segments(field, prefix)
						.map(k->executor(prefix + "." + k, cls))
						.filter(Objects::nonNull),
						true);
				// If the field's type accepts the built Set, the Set is used as is; otherwise its
				// elements are copied into an ArrayList. Elements for which executor returns null
				// are dropped.
				return field.getType().isInstance(set) ? set : new ArrayList<>(set);
			};
		}

		@Override
		public Function<Field, BiFunction<Function<Field, String>, Class<?>[], Map<?, ?>>> supMap() {
			// Each distinct segment becomes a key cast to classes[0], and its value is built from
			// prefix.segment as classes[1]. Example: map.a=1 with a common value type gives key a
			// and the cast of "1", because executor reads map.get("map.a") directly.
			return field->(keyTrans, classes)->{
				String prefix = keyTrans.apply(field);
				if (NullHelp.isBlank(prefix)) {
					return Collections.emptyMap();
				}
				// 键为前缀后的下一段, 如 map.a.name 的键为 a
				return ToMap.collect(
						segments(field, prefix),
						k->BeanHelp.cast(k, classes[0]),
						k->executor(prefix + "." + k, classes[1]),
						true);
			};
		}

		@Override
		public Function<Field, BiFunction<Function<Field, String>, Class<?>, Object>> supObject() {
			return field->(keyTrans, cls)->{
				String prefix = keyTrans.apply(field);
				if (NullHelp.isBlank(prefix)) {
					return null;
				}
				// The object is built only if some key starts with the prefix text, and this
				// startsWith check needs no following dot; otherwise the field stays null.
				return keys(field).stream()
						.filter(Objects::nonNull)
						.anyMatch(k->k.startsWith(prefix)) ? executor(prefix, cls) : null;
			};
		}

		/** 以 prefix. 开头的键在前缀后的下一段, 已去重 */
		private Stream<String> segments(Field field, String prefix) {
			// Example: prefix list with keys list.0.name, list.0.age and list.1 gives segments 0
			// and 1; distinct removes the repeated 0.
			return keys(field).stream()
					.filter(Objects::nonNull)
					.filter(k->k.startsWith(prefix + "."))
					.map(k->k.substring(prefix.length() + 1).split("\\.")[0])
					.distinct();
		}

		@Override
		protected Collection<String> keys(Field field) {
			return map.keySet();
		}
		@Override
		protected Object executor(String key, Class<?> cls) {
			// Common types take the value stored at key itself. Other types become a nested bean
			// whose field keys are the key plus a dot plus the field name, built through this same
			// strategy so nested collections and maps follow the same rules.
			return AccessibleHelp.isCommon(cls) ? BeanHelp.cast(map.get(key), cls) : BeanHelp.of(cls, map, f->key + "." + f.getName(), Function.identity(), this);
		}

		<T> T fromMap(Class<? extends T> cls, Map<String, String> map) {
			// The map must be set before BeanHelp.of runs, since every callback reads it;
			// top-level fields use their bare names as keys.
			this.map = map;
			return BeanHelp.of(cls, map, Field::getName, Function.identity(), this);
		}

		<T> T fromMap(T t, Map<String, String> map) {
			this.map = map;
			return BeanHelp.of(t, map, Field::getName, Function.identity(), this);
		}
	}
	private static final PropSetFieldStrategy STRATEGY = new PropSetFieldStrategy();

	/**
	 * 将Map转换为指定类型的JavaBean
	 * 
	 * @param <T> 泛型
	 * @param cls 转换类
	 * @param map 转换数据源
	 * @return 转换结果
	 */
	public static <T> T toBean(Class<? extends T> cls, Map<String, String> map) {
		// The work is done on a clone, so the map field that fromMap sets is not written on the
		// shared STRATEGY.
		return ((PropSetFieldStrategy)STRATEGY.clone()).fromMap(cls, map);
	}

	/**
	 * 将Map的结果注入到目标对象中
	 * @param <T> 泛型
	 * @param t 目标对象
	 * @param map 转换数据源
	 * @return 转换结果
	 */
	public static <T> T toBean(T t, Map<String, String> map) {
		return ((PropSetFieldStrategy)STRATEGY.clone()).fromMap(t, map);
	}

	/**
	 * 将Properties转化为JavaBean
	 * 
	 * @param cls 要转换成的类类型
	 * @param prop 来源配置文件
	 * @return 转换结果
	 */
	public static <T> T toBean(Class<? extends T> cls, Properties prop) {
		return toBean(cls, propToMap(prop));
	}

	private static Map<String, String> propToMap(Properties prop) {
		// A null Properties becomes an empty map, so the bean is built with no values.
		if (prop == null) {
			return Collections.emptyMap();
		}
		Enumeration<?> en = prop.propertyNames();
		Map<String, String> map = new HashMap<>();
		while(en.hasMoreElements()) {
			String key = (String)en.nextElement();
			map.put(key, prop.getProperty(key));
		}
		return map;
	}

	/**
	 * 将Properties的结果注入到目标对象中
	 * @param <T> 泛型
	 * @param t 目标对象
	 * @param prop 来源配置文件
	 * @return 转换结果
	 */
	public static <T> T toBean(T t, Properties prop) {
		return toBean(t, propToMap(prop));
	}

	/**
	 * 多个数据源配置转换为JavaBean
	 * @see #toBean(Class, Map)
	 * @param cls 转换类
	 * @param maps 转换数据源列表
	 * @param <T> 泛型
	 * @return 转换结果列表,maps为空时返回空列表
	 */
	public static <T> List<T> toBean(Class<? extends T> cls, List<Map<String, String>> maps) {
		if (NullHelp.isEmpty(maps)) {
			return Collections.emptyList();
		}
		// One clone serves the whole list: fromMap replaces its map before each element as the
		// stream handles the maps one at a time.
		PropSetFieldStrategy strategy = (PropSetFieldStrategy)STRATEGY.clone();
		return ToList.explicitCollect(
				maps.stream().map(map->strategy.fromMap(cls, map)),
				maps.size());
	}

	private static final Map<Class<?>, Map<String, Class<?>>> FIELD_CLASS_MAP_CACHE = new ConcurrentHashMap<>(128);
	/**
	 * 深度获取javaBean的字段路径-所属类map
	 * @param cls 类类型
	 * @return 字段路径到声明该字段的类的映射
	 */
	public static Map<String, Class<?>> fieldClassMap(Class<?> cls) {
		// The result is computed on the first call for a class and kept in a static map with no
		// eviction.
		return FIELD_CLASS_MAP_CACHE.computeIfAbsent(cls, k->{
			Map<String, Class<?>> result = new HashMap<>();
			PropHelp.fieldClassMap0(result, cls, "", new HashSet<>());
			return result.isEmpty() ? Collections.emptyMap() : ToMap.get(result.size()).put(result).build();
		});
	}
	private static void fieldClassMap0(Map<String, Class<?>> map, Class<?> cls, String mapField, Set<Class<?>> path) {
		// 路径上已有该类时不再展开, 如树节点的子节点字段
		if (!path.add(cls)) {
			return;
		}
		AccessibleCacheHelp.fields(cls)
			.forEach(f->{
				// A field of common type maps its full path to the class being walked; any other
				// field recurses with its name and a dot added to the path. Example: if A has
				// common field x and field b of type B, and B has common field y, the result maps
				// x to A and b.y to B.
				if (AccessibleHelp.isCommon(f.getType())) {
					map.put(mapField+f.getName(), cls);
				} else {
					fieldClassMap0(map, f.getType(), mapField+f.getName()+".", path);
				}
			});
		// Removing the class once its fields are walked limits the guard to the current path, so a
		// class reached through two sibling fields is expanded under both paths.
		path.remove(cls);
	}

	public static Map<String, String> fieldValueMap(Object obj, Predicate<Field> predicate, String mapField) {
		if (obj == null) {
			return Collections.emptyMap();
		}
		Map<String, String> map;
		// With no path, the object's own entries become top-level keys (map keys or field names).
		// Common values, collections and arrays have no such names and give an empty map.
		if (NullHelp.isEmpty(mapField)) {
			Class<?> cls = obj.getClass();
			if (AccessibleHelp.isCommon(cls)
					|| obj instanceof Collection
					|| obj instanceof Object[]) {
				return Collections.emptyMap();
			} else {
				map = new HashMap<>();
				if (obj instanceof Map) {
					((Map<String, ?>)obj)
						.forEach((k, v)->fieldValueMap0(map, v, predicate, k));
				} else {
					AccessibleCacheHelp.fields(cls)
						.forEach(f->{
							// The predicate filters fields at every bean level; map entries are
							// never tested.
							if (predicate != null && !predicate.test(f)) {
								return;
							}
							fieldValueMap0(map, AccessibleHelp.getField(f, obj), predicate, f.getName());
						});
				}
			}
		} else {
			map = new HashMap<>();
			// With a path, the whole object is stored under it; a common value, for example,
			// becomes one entry mapping the path to its toString.
			fieldValueMap0(map, obj, predicate, mapField);
		}
		return map.isEmpty() ? Collections.emptyMap() : ToMap.get(map.size()).put(map).build();
	}

	private static void fieldValueMap0(Map<String, String> map, Object obj, Predicate<Field> predicate, String mapField) {
		if (obj == null) {
			return;
		}
		// Maps and beans extend the path with a dot per level. Collections and arrays stop here
		// and store one joined string under the path. Null values add no entry.
		if (obj instanceof Map) {
			((Map<String, ?>)obj)
				.forEach((k, v)->fieldValueMap0(map, v, predicate, mapField+"."+k));
		} else if (obj instanceof Collection) {
			Collection<?> collection = (Collection<?>)obj;
			map.put(mapField,
					PropHelp.joining(
							ToList.explicitCollect(
									collection.stream()
									.map(e->PropHelp.trans(e, predicate)),
									collection.size())));
		} else if (obj instanceof Object[]) {
			Object[] array = (Object[])obj;
			map.put(mapField,
					PropHelp.joining(
							ToList.explicitCollect(
							Arrays.stream(array)
								.map(e->PropHelp.trans(e, predicate)),
								array.length)));
		} else {
			Class<?> cls;
			if (AccessibleHelp.isCommon(cls = obj.getClass())) {
				map.put(mapField, obj.toString());
			} else {
				AccessibleCacheHelp.fields(cls)
					.forEach(f->{
						if (predicate != null && !predicate.test(f)) {
							return;
						}
						fieldValueMap0(map, AccessibleHelp.getField(f, obj), predicate, mapField+"."+f.getName());
					});
			}
		}
	}

	private static String trans(Object val, Predicate<Field> predicate) {
		// Turns one element into text: null becomes an empty string and common values use
		// toString. Maps and beans are flattened with keys relative to the element, then joined;
		// nested collections and arrays recurse.
		if (val == null) {
			return "";
		}
		Class<?> cls = val.getClass();
		if (AccessibleHelp.isCommon(cls)) {
			return val.toString();
		}
		if (val instanceof Map) {
			Map<String, String> map = new HashMap<>();
			((Map<String, ?>)val)
				.forEach((k, v)->fieldValueMap0(map, v, predicate, k));
			return joining(map);
		}
		if (val instanceof Collection) {
			Collection<?> collection = (Collection<?>)val;
			return joining(ToList.explicitCollect(collection.stream().map(e->trans(e, predicate)), collection.size()));
		}
		if (val instanceof Object[]) {
			Object[] array = (Object[])val;
			return joining(ToList.explicitCollect(Arrays.stream(array).map(e->trans(e, predicate)), array.length));
		}
		Map<String, String> map = new HashMap<>();
		AccessibleCacheHelp.fields(cls)
			.forEach(f->{
				if (predicate != null && !predicate.test(f)) {
					return;
				}
				fieldValueMap0(map, AccessibleHelp.getField(f, val), predicate, f.getName());
			});
		return joining(map);
	}

	private static String joining(Map<String, String> map) {
		if (map.isEmpty()) {
			return "";
		}
		List<String> list = new ArrayList<>(map.keySet());
		// Keys are sorted with the China-locale collator, so the output does not depend on HashMap
		// order. Example: {b=2, a=1} gives [a:1,b:2].
		list.sort(Collator.getInstance(Locale.CHINA));
		StringBuilder sb = new StringBuilder();
		String key = list.get(0);
		sb.append("[").append(key).append(":").append(map.get(key));
		for (int i = 1; i < list.size(); i++) {
			key = list.get(i);
			sb.append(",").append(key).append(":").append(map.get(key));
		}
		sb.append("]");
		return sb.toString();
	}

	private static String joining(List<String> list) {
		if (list.isEmpty()) {
			return "";
		}
		// The element strings themselves are sorted in place, so the original element order is not
		// kept: ["b","a"] gives [a,b].
		list.sort(Collator.getInstance(Locale.CHINA));
		return list.stream().collect(Collectors.joining(",", "[", "]"));
	}

	public static Map<String, String> fieldValueMap(Object obj, Predicate<Field> predicate) {
		return fieldValueMap(obj, predicate, "");
	}

	/**
	 * Same as the three-argument form with an empty path; a null predicate keeps every field.
	 */
	public static Map<String, String> fieldValueMap(Object obj) {
		return fieldValueMap(obj, null, "");
	}
}
