package shz.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import shz.core.cl.ClassLoaderHelp;
import shz.core.constant.NullConstant;
import shz.core.enums.EnumHelp;
import shz.core.enums.IEnum;

/**
 * Bean 辅助类
 *
 * @see shz.core
 * @see shz.core.cl
 * @see #of(Class)
 * @see #of(ClassLoader, Class)
 * @see #parse(Object, Class)
 * @see #cast(Object, Class)
 * @see #copy(Object)
 * @see #copy(Object, Object)
 * @see #copy(Object, Object, Predicate, CopyStrategy)
 * @see #of(Object, Map)
 * @see #of(Object, Map, Function, Function, SetFieldStrategy)
 * @see #of(Class, Map)
 * @see #of(Class, Map, Function, Function, SetFieldStrategy)
 * @see #of(Class, List)
 * @see #of(Class, List, Function, Function, SetFieldStrategy)
 * @see #of(Class, Object)
 * @see #of(ClassLoader, Class, Object)
 * @see #of(Class, Object...)
 * @see #of(ClassLoader, Class, Object...)
 */
public final class BeanHelp {

    /**
     * Throwing here also stops reflective instantiation of this static-only helper.
     */
    private BeanHelp() {
        throw new IllegalStateException();
    }

    /**
     * 弱类型某属性转换策略
     *
     * @see shz.core
     * @see #desFieldVal(Class)
     * @see #desSrcFieldNameMap(String, Object)
     * @see #desSrcFieldNameMap(Field)
     */
    public static abstract class CopyStrategy implements Cloneable {

        /**
         * 获取目标实体的字段名 {@link Field#getName()} 方法的结果与弱类型单字段源实体参数的字段名 {@link Field#getName()} 方法的结果之间的映射关系
         *
         * @param key 键
         * @param v   值
         * @return 目标实体的字段名 {@link Field#getName()} 方法的结果与弱类型单字段源实体参数的字段名 {@link Field#getName()} 方法的结果之间的映射关系
         */
        public abstract Map<String, String> desSrcFieldNameMap(String key, Object v);

        /**
         * 获取目标实体的字段值
         *
         * @param cls 目标实体的类型
         * @return 目标实体的字段值
         */
        public Object desFieldVal(Class<?> cls) {
            // Uses the no-argument path of of(Class), so the result can be null.
            return of(cls);
        }

        /**
         * 获取目标实体的字段名 {@link Field#getName()} 方法的结果与强类型源实体参数的字段名 {@link Field#getName()} 方法的结果之间的映射关系
         *
         * @param field 字段
         * @return 目标实体的字段名 {@link Field#getName()} 方法的结果与强类型源实体参数的字段名 {@link Field#getName()} 方法的结果之间的映射关系
         */
        public abstract Map<String, String> desSrcFieldNameMap(Field field);

        @Override
        public Object clone() {
            // The class implements Cloneable, so super.clone() does not throw here. The result is
            // a shallow copy.
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }

    }

    /**
     * 为字段赋值策略
     *
     * @see shz.core
     * @see #keys(java.lang.reflect.Field)
     * @see #executor(java.lang.String, java.lang.Class)
     * @see #supCollection()
     * @see #supMap()
     * @see #supObject()
     */
    public static abstract class SetFieldStrategy implements Cloneable {

        /**
         * 获取支持为 {@link Collection} 赋值的方法
         *
         * @return 支持为 {@link Collection} 赋值的方法
         */
        public abstract Function<Field, BiFunction<Function<Field, String>, Class<?>, Collection<?>>> supCollection();

        /**
         * 获取支持为 {@link Map} 赋值的方法
         *
         * @return 支持为 {@link Map} 赋值的方法
         */
        public abstract Function<Field, BiFunction<Function<Field, String>, Class<?>[], Map<?, ?>>> supMap();

        /**
         * 获取支持为 {@link BeanHelp#parse(Object, Class)} 方法无法解析或 {@link Object} 类型赋值的方法
         *
         * @return 支持为 {@link BeanHelp#parse(Object, Class)} 方法无法解析或 {@link Object} 类型赋值的方法
         */
        public abstract Function<Field, BiFunction<Function<Field, String>, Class<?>, Object>> supObject();

        /**
         * 获取键
         *
         * @param field 属性
         * @return 键
         */
        protected abstract Collection<String> keys(Field field);

        /**
         * 获取赋值实现
         *
         * @param key 键
         * @param cls 属性类型
         * @return 赋值实现
         */
        protected abstract Object executor(String key, Class<?> cls);

        @Override
        public Object clone() {
            // The class implements Cloneable, so super.clone() does not throw here. The result is
            // a shallow copy.
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }

    }

    /**
     * {@link Class} 映射 {@link Field} 映射
     */
    private static final Map<Class<?>, Map<String, Field>> FIELD_MAP_CACHE = new ConcurrentHashMap<>(128);

    /**
     * 获取实例
     *
     * @param cl 类加载器
     * @param cls 类
     * @param <T> 实例类型
     * @return 实例
     * @see #of(Class, Object)
     * @see #of(ClassLoader, Class, Object[])
     * @see #of(Class, Object...)
     */
    public static <T> T of(ClassLoader cl, Class<? extends T> cls) {
        if (cls == null) {
            return null;
        } else if (!AccessibleHelp.isPrimitive(cls) && (Modifier.isAbstract(cls.getModifiers()) || Modifier.isInterface(cls.getModifiers()))) {
            // Primitive classes report ABSTRACT among their modifiers, so the isPrimitive test is
            // what keeps them out of this branch. Each child goes through of(Class), and the first
            // non-null instance wins.
            return AccessibleHelp.getChildClasses(cl, cls, null, 0, "").stream().map(BeanHelp::of).filter(Objects::nonNull).findFirst().orElse(null);
        } else if (AccessibleHelp.isPrimitive(cls)) {
            // 基本类型
            if (cls == boolean.class) {
                return (T) Boolean.FALSE;
            } else if (cls == byte.class) {
                return (T) Byte.valueOf((byte) 0);
            } else if (cls == char.class) {
                return (T) Character.valueOf((char) 0);
            } else if (cls == short.class) {
                return (T) Short.valueOf((short) 0);
            } else if (cls == int.class) {
                return (T) Integer.valueOf(0);
            } else if (cls == long.class) {
                return (T) Long.valueOf(0);
            } else if (cls == double.class) {
                return (T) Double.valueOf(0);
            } else if (cls == float.class) {
                return (T) Float.valueOf(0);
            }
            // Reached only if isPrimitive accepts a class other than the eight handled above.
            throw PRException.impossible();
        } else if (cls == void.class || cls == Void.class) {
            return null;
        }
        // At most one no-argument constructor is fetched, so there is no fallback if it fails.
        List<Constructor<?>> constructors = AccessibleCacheHelp.constructors(cls, c -> c.getParameterCount() == 0, 1);
        if (!constructors.isEmpty()) {
            try {
                // The caught exceptions are swallowed, and the method ends in null rather than
                // throwing.
                return (T) constructors.get(0).newInstance();
            } catch (InstantiationException | InvocationTargetException | IllegalAccessException ignored) {
            }
        }
        return null;
    }

    /**
     * 获取实例
     *
     * @param cls 类
     * @param <T> 实例类型
     * @return 实例
     * @see #of(ClassLoader, Class)
     * @see #of(Class, Object)
     * @see #of(ClassLoader, Class, Object[])
     * @see #of(Class, Object...)
     */
    public static <T> T of(Class<? extends T> cls) {
        return of(ClassLoaderHelp.get(cls), cls);
    }

    /**
     * 获取实例
     *
     * @param cl 类加载器
     * @param cls 类
     * @param initarg 第一个初始化参数
     * @param <T> 实例类型
     * @return 实例
     * @see Constructor#newInstance(Object...)
     * @see #of(Class, Object)
     * @see #of(ClassLoader, Class, Object[])
     * @see #of(Class, Object...)
     */
    public static <T> T of(ClassLoader cl, Class<? extends T> cls, Object initarg) {
        if (cls == null) {
            return null;
        } else if (Modifier.isAbstract(cls.getModifiers()) || Modifier.isInterface(cls.getModifiers())) {
            return AccessibleHelp.getChildClasses(cl, cls, null, 0, "").stream().map(c -> of(c, initarg)).filter(Objects::nonNull).findFirst().orElse(null);
        }
        // One-argument constructors are tried in the order returned. The first that completes
        // without a caught exception is used.
        for (Constructor<?> constructor : AccessibleCacheHelp.constructors(cls, c -> c.getParameterCount() == 1)) {
            try {
                return (T) constructor.newInstance(initarg);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }
        return null;
    }

    /**
     * 获取实例
     *
     * @param cls 类
     * @param initarg 第一个初始化参数
     * @param <T> 实例类型
     * @return 实例
     * @see Constructor#newInstance(java.lang.Object[])
     * @see #of(ClassLoader, Class)
     * @see #of(Class)
     * @see #of(ClassLoader, Class, Object[])
     * @see #of(Class, Object...)
     */
    public static <T> T of(Class<? extends T> cls, Object initarg) {
        return of(ClassLoaderHelp.get(cls), cls, initarg);
    }

    /**
     * 获取实例
     *
     * @param cl 类加载器
     * @param cls 类
     * @param initargs 初始化参数
     * @param <T> 实例类型
     * @return 实例
     * @see #of(ClassLoader, Class)
     * @see #of(Class)
     * @see #of(Class, Object)
     * @see #of(ClassLoader, Class, Object[])
     * @see #of(Class, Object...)
     */
    public static <T> T of(ClassLoader cl, Class<? extends T> cls, Object... initargs) {
        if (cls == null) {
            return null;
        } else if (Modifier.isAbstract(cls.getModifiers()) || Modifier.isInterface(cls.getModifiers())) {
            return AccessibleHelp.getChildClasses(cl, cls, null, 0, "").stream().map(c -> of(c, initargs)).filter(Objects::nonNull).findFirst().orElse(null);
        }
        // Only constructors whose parameter count equals initargs.length are tried: two arguments
        // try only two-parameter constructors.
        for (Constructor<?> constructor : AccessibleCacheHelp.constructors(cls, c -> c.getParameterCount() == initargs.length)) {
            try {
                return (T) constructor.newInstance(initargs);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }
        return null;
    }

    /**
     * 获取实例
     *
     * @param cls 类
     * @param initargs 初始化参数
     * @param <T> 实例类型
     * @return 实例
     * @see #of(ClassLoader, Class)
     * @see #of(Class)
     * @see #of(Class, Object)
     * @see #of(ClassLoader, Class, Object[])
     * @see #of(Class, Object...)
     */
    public static <T> T of(Class<? extends T> cls, Object... initargs) {
        return of(ClassLoaderHelp.get(cls), cls, initargs);
    }

    /**
     * 复制值
     *
     * @param t 将要被复制内容的实体
     * @param <T> 将要被复制内容的实体类型
     * @return 副本
     * @see #copy(Object, Object)
     */
    public static <T> T copy(T t) {
        // A shallow copy: each field of the new instance receives the value read from t. It
        // returns null when of(Class) cannot instantiate the class.
        if (t == null) {
            return null;
        }
        final Class<T> cls = (Class<T>) t.getClass();
        final T obj = of(cls);
        if (obj == null) {
            return null;
        }
        AccessibleCacheHelp.fields(cls).forEach(f -> AccessibleHelp.setField(f, obj, AccessibleHelp.getField(f, t)));
        return obj;
    }

    /**
     * 通过 {@link Map} 为实例赋值
     *
     * @param t 实例
     * @param map 数据
     * @param keyTrans 键转义
     * @param valueTrans 值转义
     * @param strategy 为属性赋值的策略
     * @param <T> 实例类型
     * @return 实例
     */
    public static <T> T of(T t, Map<String, ?> map, Function<Field, String> keyTrans, Function<Object, Object> valueTrans, SetFieldStrategy strategy) {
        // Returns null rather than t when the map is null or empty.
        if (t == null || NullHelp.isEmpty(map)) {
            return null;
        }
        // A field whose key is absent gets null, which still passes through valueTrans and
        // setField.
        AccessibleCacheHelp.fields(t.getClass()).forEach(f -> setField(f, t, map.get(keyTrans.apply(f)), keyTrans, valueTrans, strategy));
        return t;
    }

    /**
     * 为字段赋值
     *
     * @param field 字段
     * @param t 实体
     * @param value 值
     * @param keyTrans 键转义
     * @param valueTrans 值转义
     * @param strategy 为属性赋值的策略
     * @param <T> 实体类型
     * @see AccessibleCacheHelp#fields(Class)
     */
    public static <T> void setField(Field field, T t, Object value, Function<Field, String> keyTrans, Function<Object, Object> valueTrans, SetFieldStrategy strategy) {
        // valueTrans runs before any type check, so it also sees null for absent keys and can
        // supply a default.
        value = valueTrans.apply(value);
        // A value already assignable to the field is stored as it is, without parsing.
        if (value != null && field.getType().isAssignableFrom(value.getClass())) {
            AccessibleHelp.setField(field, t, value);
            return;
        }
        Object obj;
        // A null parse result without a strategy leaves the field untouched. With a strategy, null
        // falls through to the strategy lookup, just like the unsupported-type marker.
        if ((obj = parse(value, field.getType())) == null && strategy == null) {
            return;
        } else if (obj != null && obj != NullConstant.OBJECT) {
            AccessibleHelp.setField(field, t, obj);
            return;
        } else if (strategy == null) {
            return;
        }
        if (Collection.class.isAssignableFrom(field.getType())) {
            // Collection 类型
            final Type[] types;
            // The field is written only if it declares exactly one type argument that resolves to
            // a class. Otherwise it is left as it is.
            if ((types = AccessibleHelp.getTypes(field)) == null || types.length != 1) {
                return;
            }
            final Class<?> cls;
            if ((cls = AccessibleHelp.typeToClass(types[0])) == null) {
                return;
            }
            final Function<Field, BiFunction<Function<Field, String>, Class<?>, Collection<?>>> supCollection;
            final BiFunction<Function<Field, String>, Class<?>, Collection<?>> supApply;
            // The strategy can opt out at either level by returning null.
            if ((supCollection = strategy.supCollection()) == null || (supApply = supCollection.apply(field)) == null) {
                return;
            }
            final Collection<?> collection;
            // Null or empty results are not written, so any collection already in the field is
            // kept.
            if (NullHelp.nonEmpty(collection = supApply.apply(keyTrans, cls))) {
                AccessibleHelp.setField(field, t, collection);
            }
            return;
        } else if (Map.class.isAssignableFrom(field.getType())) {
            // Map 类型
            final Type[] types;
            // Maps need exactly two type arguments, key and value, and both must resolve to
            // classes.
            if ((types = AccessibleHelp.getTypes(field)) == null || types.length != 2) {
                return;
            }
            final Class<?>[] classes;
            if ((classes = AccessibleHelp.typeToClass(types))[0] == null || classes[1] == null) {
                return;
            }
            final Function<Field, BiFunction<Function<Field, String>, Class<?>[], Map<?, ?>>> supMap;
            final BiFunction<Function<Field, String>, Class<?>[], Map<?, ?>> supApply;
            if ((supMap = strategy.supMap()) == null || (supApply = supMap.apply(field)) == null) {
                return;
            }
            final Map<?, ?> map;
            if (NullHelp.nonEmpty(map = supApply.apply(keyTrans, classes))) {
                AccessibleHelp.setField(field, t, map);
            }
            return;
        }
        // Object 类型
        final Function<Field, BiFunction<Function<Field, String>, Class<?>, Object>> supObject;
        final BiFunction<Function<Field, String>, Class<?>, Object> supApply;
        // Reached both for types parse cannot handle and for values it failed to convert.
        if ((supObject = strategy.supObject()) == null || (supApply = supObject.apply(field)) == null) {
            return;
        }
        if ((obj = supApply.apply(keyTrans, field.getType())) != null) {
            AccessibleHelp.setField(field, t, obj);
        }
    }

    /**
     * 根据目标类型的类, 将值解析为对应的目标类型
     *
     * @param value 值
     * @param cls 目标类型的类
     * @return 目标类型的值, 若无法转换则为 {@code null}, 不支持的类型为 {@link NullConstant#OBJECT}
     * @see TimeHelp#toInstant(Object)
     * @see TimeHelp#toLdt(Object)
     * @see TimeHelp#toZdt(Object)
     * @see TimeHelp#toDate(Object)
     * @see TimeHelp#toLt(Object)
     * @see #cast(Object, Class)
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object parse(Object value, Class<?> cls) {
        // There are three outcomes: the converted value; null when value or cls is null or
        // conversion fails; and NullConstant.OBJECT when cls is not a supported type. Callers tell
        // the last two apart.
        if (value == null || cls == null) {
            return null;
        }
        // Non-time conversions work on toString(), so a StringBuilder holding "12" parses to int
        // 12. Time types receive the original value.
        final String s = value.toString();
        if (Enum.class.isAssignableFrom(cls)) {
            final List<?> enums;
            if ((enums = EnumHelp.enumSet((Class<? extends Enum>) cls)).isEmpty()) {
                return null;
            }
            if (IEnum.class.isAssignableFrom(cls)) {
                final List<IEnum<?, ?>> list = (List<IEnum<?, ?>>) enums;
                IEnum<?, ?> c = null;
                IEnum<?, ?> v = null;
                // A case-insensitive name match returns at once. Otherwise the first code match
                // beats the first value match. Example: if A has value "x" and a later B has code
                // "x", input "x" gives B.
                for (IEnum<?, ?> e : list) {
                    if (s.equalsIgnoreCase(e.name())) {
                        return e;
                    } else if (c == null && s.equals(e.getCode())) {
                        c = e;
                    }
                    if (v == null && s.equals(e.getValue())) {
                        v = e;
                    }
                }
                return c == null ? v : c;
            }
            // Plain enums match only by name, ignoring case.
            return enums.stream().map(e -> (Enum) e).filter(e -> e.name().equalsIgnoreCase(s)).findFirst().orElse(null);
        }
        final String typeName = cls.getTypeName();
        try {
            switch (typeName) {
                case "java.lang.String":
                    return s;
                case "java.lang.Boolean":
                    // Only "0" and "1" are special-cased. Other text goes through Boolean.valueOf,
                    // so "yes" gives FALSE, never null.
                    if (s.equals("0")) {
                        return Boolean.FALSE;
                    } else if (s.equals("1")) {
                        return Boolean.TRUE;
                    }
                    return Boolean.valueOf(s);
                case "boolean":
                    if (s.equals("0")) {
                        return false;
                    } else if (s.equals("1")) {
                        return true;
                    }
                    return Boolean.parseBoolean(s);
                case "java.lang.Byte": {
                    // Malformed or out-of-range numbers throw NumberFormatException, which is
                    // caught below: Byte for "300" gives null.
                    return Byte.valueOf(s);
                }
                case "byte": {
                    return Byte.parseByte(s);
                }
                case "java.lang.Character":
                case "char":
                    // Only the first character is kept: "abc" gives 'a', and an empty string gives
                    // (char) 0.
                    return s.length() > 0 ? s.charAt(0) : (char) 0;
                case "java.lang.Short":
                    return Short.valueOf(s);
                case "short":
                    return Short.parseShort(s);
                case "java.lang.Integer":
                    return Integer.valueOf(s);
                case "int":
                    return Integer.parseInt(s);
                case "java.lang.Long":
                    return Long.valueOf(s);
                case "long":
                    return Long.parseLong(s);
                case "java.lang.Double":
                case "double":
                    return Double.parseDouble(s);
                case "java.lang.Float":
                case "float":
                    return Float.parseFloat(s);
                case "java.math.BigInteger":
                    return new BigInteger(s);
                case "java.math.BigDecimal":
                    return new BigDecimal(s);
                case "java.time.Instant":
                    return TimeHelp.toInstant(value);
                case "java.time.LocalDateTime":
                    return TimeHelp.toLdt(value);
                case "java.time.ZonedDateTime":
                    return TimeHelp.toZdt(value);
                case "java.util.Date":
                    return TimeHelp.toDate(value);
                case "java.time.LocalDate":
                    final LocalDateTime ldt;
                    // Goes through LocalDateTime and drops the time of day.
                    return (ldt = TimeHelp.toLdt(value)) == null ? null : ldt.toLocalDate();
                case "java.time.LocalTime":
                    return TimeHelp.toLt(value);
                default:
                    return NullConstant.OBJECT;
            }
        } catch (Throwable ignored) {
            // Throwable is caught, so any failure in a conversion, including one from TimeHelp,
            // ends as null.
            return null;
        }
    }

    /**
     * 将值转换为对应的目标类型
     *
     * @param value 值
     * @param cls 目标类型的类
     * @return 目标类型的值, 若无法转换则为 {@code null}
     * @see #parse(Object, Class)
     */
    public static <T> T cast(Object value, Class<? extends T> cls) {
        if (cls == null) {
            return null;
        } else if (cls.isInstance(value)) {
            return (T) value;
        }
        final Object o = parse(value, cls);
        // Unlike parse, an unsupported type collapses into null here.
        return o == null || o == NullConstant.OBJECT ? null : (T) o;
    }

    /**
     * 通过 {@link Map} 为实例赋值<br>
     * 使用字段名作为键
     *
     * @param t 实例
     * @param map 数据
     * @param <T> 实例类型
     * @return 实例
     * @see #of(Object, Map, Function, Function, SetFieldStrategy)
     * @see #of(Class, Map)
     * @see #of(Class, Map, Function, Function, SetFieldStrategy)
     */
    public static <T> T of(T t, Map<String, ?> map) {
        return of(t, map, Field::getName, Function.identity(), null);
    }

    /**
     * 通过 {@link Map} 构造实例
     *
     * @param cls 类
     * @param map 数据
     * @param keyTrans 键转义
     * @param valueTrans 值转义
     * @param strategy 为属性赋值的策略
     * @param <T> 实例类型
     * @return 实例
     */
    public static <T> T of(Class<? extends T> cls, Map<String, ?> map, Function<Field, String> keyTrans, Function<Object, Object> valueTrans, SetFieldStrategy strategy) {
        if (cls == null || NullHelp.isEmpty(map)) {
            return null;
        } else if (AccessibleHelp.isCommon(cls)) {
            // For classes isCommon accepts, the first map value in iteration order is parsed and
            // the other entries are ignored. For example, Integer with {"a":"5"} gives 5.
            return (T) parse(map.values().iterator().next(), cls);
        } else if (keyTrans == null || valueTrans == null) {
            // Null translators are rejected only after the common-type branch, which does not use
            // them.
            return null;
        }
        final T t = of(cls);
        if (t == null) {
            return null;
        }
        AccessibleCacheHelp.fields(cls).forEach(f -> setField(f, t, map.get(keyTrans.apply(f)), keyTrans, valueTrans, strategy));
        return t;
    }

    /**
     * 通过 {@link Map} 构造实例<br>
     * 使用字段名作为键
     *
     * @param cls 类
     * @param map 数据
     * @param <T> 实例类型
     * @return 实例
     */
    public static <T> T of(Class<? extends T> cls, Map<String, ?> map) {
        return of(cls, map, Field::getName, Function.identity(), null);
    }

    /**
     * 通过 {@link Map} 构造实例
     *
     * @param cls 类
     * @param maps 数据
     * @param keyTrans 键转义
     * @param valueTrans 值转义
     * @param strategy 为属性赋值的策略
     * @param <T> 实例类型
     * @return 实例
     */
    public static <T> List<T> of(Class<? extends T> cls, List<Map<String, ?>> maps, Function<Field, String> keyTrans, Function<Object, Object> valueTrans, SetFieldStrategy strategy) {
        if (NullHelp.isAnyNull(cls, keyTrans, valueTrans)) {
            return Collections.emptyList();
        } else if (NullHelp.isEmpty(maps)) {
            return Collections.emptyList();
        }
        // There is one call per map, in list order. The call returns null for empty maps and for
        // classes it cannot instantiate.
        return ToList.explicitCollect(maps.stream().map(map -> BeanHelp.of(cls, map, keyTrans, valueTrans, strategy)), maps.size());
    }

    /**
     * 通过 {@link Map} 构造实例
     *
     * @param cls 类
     * @param maps 数据
     * @param <T> 实例类型
     * @return 实例
     */
    public static <T> List<T> of(Class<? extends T> cls, List<Map<String, ?>> maps) {
        return of(cls, maps, Field::getName, Function.identity(), null);
    }

    /**
     * 拷贝对象属性
     *
     * @param src 源实例
     * @param des 目标实例
     * @param predicate 属性名过滤器
     * @param copyStrategy 策略
     * @param <T> 目标实例实体
     * @return 目标实例
     * @see #fieldMap(Class)
     * @see #fieldMap(Class, Predicate)
     * @see #copy(Object, Object)
     * @see #copy(Object, Class, Predicate, CopyStrategy)
     * @see #copy(Object, Class)
     */
    public static <T> T copy(Object src, T des, Predicate<String> predicate, CopyStrategy copyStrategy) {
        // A null destination gives null, and a null source returns des unchanged.
        if (des == null) {
            return null;
        } else if (src == null) {
            return des;
        }
        final Map<String, ?> srcMap;
        if (src instanceof Map) {
            // With neither a predicate nor a strategy, the caller's map is used directly. That
            // path only reads it, so the map is not modified.
            final Map<String, ?> map0 = (Map<String, ?>) src;
            // 有策略时会移除已处理的键, 因此复制一份
            srcMap = predicate == null && copyStrategy == null ? map0 : ToMap.explicitCollect(map0.keySet().stream().filter(predicate == null ? (k -> true) : predicate), Function.identity(), map0::get, map0.size());
        } else {
            final List<Field> fields = AccessibleCacheHelp.fields(src.getClass(), predicate == null ? (f -> true) : f -> predicate.test(f.getName()));
            if (fields.isEmpty()) {
                srcMap = Collections.emptyMap();
            } else {
                srcMap = ToMap.explicitCollect(fields.stream(), Field::getName, f -> AccessibleHelp.getField(f, src), fields.size());
            }
        }
        if (!srcMap.isEmpty()) {
            if (copyStrategy == null) {
                // Only destination fields whose names appear in srcMap are set. The null keyTrans
                // is never called, because keyTrans only reaches strategy suppliers and the
                // strategy here is null.
                fieldMap(des.getClass(), srcMap::containsKey).forEach((k, v) -> setField(v, des, srcMap.get(k), null, Function.identity(), null));
            } else {
                // desMap is the map fieldMap builds on this call, not the cached one, so removing
                // entries below leaves FIELD_MAP_CACHE intact.
                final Map<String, Field> desMap = fieldMap(des.getClass());
                if (!desMap.isEmpty()) {
                    // Loops over copies because srcMap and desMap lose entries inside the loop,
                    // and the usual map types do not allow removal while their own views are being
                    // iterated.
                    for (Map.Entry<String, ?> srcEntry : new LinkedList<>(srcMap.entrySet())) {
                        final String srcKey = srcEntry.getKey();
                        final Object srcVal = srcEntry.getValue();
                        // Keys of the mapping are destination field names and values are field
                        // names inside srcVal. Example: entry "addr" holding an Address with
                        // mapping {"city":"city","zip":"code"} fills des.city from addr.city and
                        // des.zip from addr.code.
                        final Map<String, String> desSrcFieldNameMap = copyStrategy.desSrcFieldNameMap(srcKey, srcVal);
                        if (NullHelp.isEmpty(desSrcFieldNameMap)) {
                            continue;
                        }
                        // The entry is consumed even when its value is null, so the second pass
                        // cannot copy it by name.
                        srcMap.remove(srcKey);
                        if (srcVal == null) {
                            continue;
                        }
                        final Map<String, Field> srcValFieldMap = fieldMap(srcVal.getClass());
                        for (Map.Entry<String, Field> desEntry : new LinkedList<>(desMap.entrySet())) {
                            final String desKey = desEntry.getKey();
                            final String srcValKey = desSrcFieldNameMap.get(desKey);
                            if (srcValKey != null) {
                                setField(desEntry.getValue(), des, AccessibleHelp.getField(srcValFieldMap.get(srcValKey), srcVal), null, Function.identity(), null);
                                // A destination field filled here is removed, so later source
                                // entries and the second pass cannot overwrite it.
                                desMap.remove(desKey);
                            }
                        }
                    }

                    desMap.forEach((k, v) -> {
                        final Map<String, String> desSrcFieldNameMap = copyStrategy.desSrcFieldNameMap(v);
                        if (NullHelp.nonEmpty(desSrcFieldNameMap)) {
                            // A fresh value of the field's type is built and stored on des. Its
                            // own fields are then filled from the remaining srcMap entries,
                            // looking keys up through the mapping from nested field name to source
                            // key.
                            final Object desFieldVal = copyStrategy.desFieldVal(v.getType());
                            setField(v, des, desFieldVal, null, Function.identity(), null);
                            fieldMap(v.getType()).forEach((k1, v1) -> setField(v1, desFieldVal, srcMap.get(desSrcFieldNameMap.get(k1)), null, Function.identity(), null));
                        } else {
                            // Without a mapping, a plain same-name copy is made from what remains
                            // in srcMap.
                            setField(v, des, srcMap.get(k), null, Function.identity(), null);
                        }
                    });
                }
            }
        }
        return des;
    }

    /**
     * 获取字段映射
     *
     * @param cls 类
     * @param predicate 字段名过滤器
     * @return 字段映射
     */
    public static Map<String, Field> fieldMap(Class<?> cls, Predicate<String> predicate) {
        if (cls == null) {
            return Collections.emptyMap();
        }
        // Built once per class and never evicted.
        final Map<String, Field> fieldMap = FIELD_MAP_CACHE.computeIfAbsent(cls, k -> {
            final List<Field> fields = AccessibleCacheHelp.fields(cls);
            if (fields.isEmpty()) {
                return Collections.emptyMap();
            }
            return ToMap.explicitCollect(fields.stream(), Field::getName, Function.identity(), fields.size());
        });
        if (fieldMap.isEmpty()) {
            return Collections.emptyMap();
        }
        Stream<String> stream = fieldMap.keySet().stream();
        if (predicate != null) {
            stream = stream.filter(predicate);
        }
        // The predicate is applied per call on a map built here, so filtering never changes the
        // cache.
        return ToMap.explicitCollect(stream, Function.identity(), fieldMap::get, fieldMap.size());
    }

    /**
     * 获取字段映射
     *
     * @param cls 类
     * @return 字段映射
     */
    public static Map<String, Field> fieldMap(Class<?> cls) {
        return fieldMap(cls, null);
    }

    /**
     * 拷贝对象属性
     *
     * @param src 源实例
     * @param des 目标实例的类
     * @param predicate 属性名过滤器
     * @param copyStrategy 策略
     * @param <T> 目标实例实体
     * @return 目标实例
     * @see #fieldMap(Class)
     * @see #fieldMap(Class, Predicate)
     * @see #copy(Object, Object)
     * @see #copy(Object, Class)
     * @see #copy(Object, Object, Predicate, CopyStrategy)
     */
    public static <T> T copy(Object src, Class<? extends T> des, Predicate<String> predicate, CopyStrategy copyStrategy) {
        // If des cannot be instantiated, copy receives null and returns null.
        return copy(src, BeanHelp.of(des), predicate, copyStrategy);
    }

    /**
     * 拷贝对象属性
     *
     * @param src 源实例
     * @param des 目标实例
     * @param <T> 目标实例实体
     * @return 目标实例
     * @see #fieldMap(Class)
     * @see #fieldMap(Class, Predicate)
     * @see #copy(Object, Class)
     * @see #copy(Object, Object, Predicate, CopyStrategy)
     * @see #copy(Object, Class, Predicate, CopyStrategy)
     */
    public static <T> T copy(Object src, T des) {
        return copy(src, des, null, null);
    }

    /**
     * 拷贝对象属性
     *
     * @param src 源实例
     * @param des 目标实例的类
     * @param <T> 目标实例实体
     * @return 目标实例
     * @see #fieldMap(Class)
     * @see #fieldMap(Class, Predicate)
     * @see #copy(Object, Object)
     * @see #copy(Object, Object, Predicate, CopyStrategy)
     * @see #copy(Object, Class, Predicate, CopyStrategy)
     */
    public static <T> T copy(Object src, Class<? extends T> des) {
        return copy(src, BeanHelp.of(des), null, null);
    }

    /**
     * 合并相同的对象<br>
     * 非集合属性都相同的元素合并为一个, 其集合属性合并, 再对各元素的集合属性递归合并
     *
     * @param collection 集合
     * @param <T> 元素类型
     */
    public static <T> void merge(Collection<T> collection) {
        // Works on a copy and then refills the given collection, so that collection must support
        // clear and addAll. Survivors keep their relative order, and the earliest element of each
        // equal group is the one kept.
        final List<T> list = new LinkedList<>(collection);
        collection.clear();
        int size = list.size();
        for (int i = 1; i < size; i++) {
            for (int j = i - 1; j > -1; j--) {
                final T t1, t2;
                // The i < size guard is needed because a removal can leave i equal to size while
                // the inner loop is still running.
                if (i < size && equals(t1 = list.get(j), t2 = list.get(i))) {
                    // Two nulls count as equal, so repeated nulls are dropped with nothing to
                    // merge.
                    if (t1 != null) {
                        merge0(t1, t2);
                    }
                    // After element i is merged into j and removed, index i holds the next
                    // element, and setting j to i makes the loop's j-- restart the scan at i-1 for
                    // it. Example: in [a, b, a2] with a equal to a2, i=2 and j=0 match, a2's
                    // collections go into a, the list becomes [a, b] with size 2, and the i < size
                    // guard stops further comparisons.
                    list.remove(i);
                    size--;
                    j = i;
                }
            }
        }
        collection.addAll(list);
        // The non-empty collection fields of each kept element are then merged recursively, in
        // parallel across elements, so nested collections are changed in place and must be
        // mutable.
        collection.parallelStream().filter(Objects::nonNull).forEach(t -> AccessibleCacheHelp.fields(t.getClass()).stream().filter(f -> Collection.class.isAssignableFrom(f.getType())).map(f -> (Collection<?>) AccessibleHelp.getField(f, t)).filter(NullHelp::nonEmpty).forEach(BeanHelp::merge));
    }

    /**
     * 比较两对象属性的相似性(集合属性跳过, 按哈希值比较)
     *
     * @param t1 a
     * @param t2 b
     * @return 结果
     */
    private static <T> boolean equals(T t1, T t2) {
        // Fields are read from t1's class and applied to t2, so both are expected to share that
        // class. Collection fields are skipped so they never block a merge, and other fields
        // compare by hashCode alone, so distinct values with equal hash codes count as equal.
        if (t1 == null && t2 == null) {
            return true;
        } else if (t1 == null || t2 == null) {
            return false;
        } else if (AccessibleHelp.isCommon(t1.getClass())) {
            return t1.hashCode() == t2.hashCode();
        }
        final List<Field> fields = AccessibleCacheHelp.fields(t1.getClass());
        for (Field field : fields) {
            if (Collection.class.isAssignableFrom(field.getType())) {
                continue;
            }
            final Object obj1 = AccessibleHelp.getField(field, t1);
            final Object obj2 = AccessibleHelp.getField(field, t2);
            if (obj1 == null && obj2 == null) {
                continue;
            } else if (obj1 == null || obj2 == null) {
                return false;
            } else if (obj1.hashCode() != obj2.hashCode()) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@link #merge(Collection)}<br>
     * 将第二个对象的集合属性并入第一个对象
     *
     * @param t1 a
     * @param t2 b
     */
    private static <T> void merge0(T t1, T t2) {
        final List<Field> fields = AccessibleCacheHelp.fields(t1.getClass());
        for (Field field : fields) {
            if (!Collection.class.isAssignableFrom(field.getType())) {
                continue;
            }
            // Only collection fields are touched. A null in t2 leaves t1 unchanged, and a null in
            // t1 is replaced by t2's collection.
            final Collection<Object> c1 = (Collection<Object>) AccessibleHelp.getField(field, t1);
            final Collection<Object> c2 = (Collection<Object>) AccessibleHelp.getField(field, t2);
            if (c2 == null) {
                continue;
            }
            if (c1 == null) {
                AccessibleHelp.setField(field, t1, c2);
            } else {
                // c1 must accept addAll. Whether duplicates are kept depends on c1's type: a List
                // keeps them and a Set drops them.
                c1.addAll(c2);
            }
        }
    }

}
