/*
 * Finds a class's instance fields and declared constructors by reflection, makes each one
 * accessible, and caches the lists per class in two concurrent maps so later calls skip the scan.
 * Members that setAccessible refuses are left out of the cached lists instead of failing the call.
 * fields(Class) hands out the cached unmodifiable list itself. The filtering overloads and
 * constructors build a new list from the cached one on every call, so different predicates can be
 * used for the same class.
 */
package shz.core;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * 带缓存的可访问成员辅助类
 */
public final class AccessibleCacheHelp {
    private AccessibleCacheHelp() {
        throw new IllegalStateException();
    }

    /**
     * Values are unmodifiable, so every caller of fields(Class) shares one list and cannot change
     * it.
     */
    private static final Map<Class<?>, List<Field>> FIELD_CACHE = new ConcurrentHashMap<>(128);
    private static final Map<Class<?>, List<Constructor<?>>> CONSTRUCTOR_CACHE = new ConcurrentHashMap<>(128);

    /**
     * 获取类及其父类的实例字段(不含静态及合成字段), 已设为可访问
     *
     * @param cls 类
     * @return 字段, 父类的在前
     */
    public static List<Field> fields(Class<?> cls) {
        // The walk stops before Object, and each level's fields are inserted at index 0 so
        // superclass fields come first. For C extends B, C's field c is added first as [c], then
        // B's field b goes in front, giving [b, c].
        return FIELD_CACHE.computeIfAbsent(cls, k -> {
            final List<Field> fields = new ArrayList<>();
            for (Class<?> c = k; c != null && c != Object.class; c = c.getSuperclass()) {
                final List<Field> declared = new ArrayList<>();
                for (Field f : c.getDeclaredFields())
                    if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic() && accessible(f)) declared.add(f);
                fields.addAll(0, declared);
            }
            return Collections.unmodifiableList(fields);
        });
    }

    /**
     * 获取通过过滤器的字段
     *
     * @see #fields(Class)
     */
    public static List<Field> fields(Class<?> cls, Predicate<Field> predicate) {
        return fields(cls).stream().filter(predicate).collect(Collectors.toList());
    }

    /**
     * 获取通过过滤器的构造器, 已设为可访问
     *
     * @param cls       类
     * @param predicate 过滤器
     * @param limit     最多个数
     * @return 构造器
     */
    public static List<Constructor<?>> constructors(Class<?> cls, Predicate<Constructor<?>> predicate, int limit) {
        // The cache keeps every accessible constructor with no filter; predicate and limit are
        // applied afterwards. A limit of 0 gives an empty list, and a negative limit makes
        // Stream.limit throw IllegalArgumentException.
        return CONSTRUCTOR_CACHE.computeIfAbsent(cls, k -> {
            final List<Constructor<?>> constructors = new ArrayList<>();
            for (Constructor<?> c : k.getDeclaredConstructors())
                if (accessible(c)) constructors.add(c);
            return Collections.unmodifiableList(constructors);
        }).stream().filter(predicate).limit(limit).collect(Collectors.toList());
    }

    /**
     * 获取通过过滤器的全部构造器
     *
     * @see #constructors(Class, Predicate, int)
     */
    public static List<Constructor<?>> constructors(Class<?> cls, Predicate<Constructor<?>> predicate) {
        return constructors(cls, predicate, Integer.MAX_VALUE);
    }

    /** 设为可访问, 模块未开放(如 Java 9+ 的 JDK 类)时返回 {@code false} */
    private static boolean accessible(AccessibleObject ao) {
        try {
            // Besides reporting success, this call leaves the member accessible, so the cached
            // fields and constructors can be used directly. It may throw SecurityException or
            // InaccessibleObjectException, and both are caught below.
            ao.setAccessible(true);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
