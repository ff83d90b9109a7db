/*
 * Reflection helpers. They get and set fields with IllegalAccessException wrapped in PRException,
 * classify value-like types, and extract generic type arguments and raw classes. getChildClasses
 * scans the class path for concrete subtypes. It first gathers resource names from directory and
 * jar URLs into a sorted set, then loads each ".class" name without initializing it and keeps the
 * ones assignable to the requested type.
 */
package shz.core;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

/**
 * 反射访问辅助类
 */
public final class AccessibleHelp {
    private AccessibleHelp() {
        throw new IllegalStateException();
    }

    /** {@link BeanHelp#parse(Object, Class)} 可转换的非基本类型(枚举除外) */
    private static final Set<Class<?>> COMMON = new HashSet<>(Arrays.asList(
            Boolean.class, Byte.class, Character.class, Short.class, Integer.class, Long.class, Float.class, Double.class,
            String.class, BigInteger.class, BigDecimal.class, Date.class,
            Instant.class, LocalDateTime.class, ZonedDateTime.class, LocalDate.class, LocalTime.class));

    /**
     * Only IllegalAccessException is wrapped. An obj of the wrong type raises
     * IllegalArgumentException unchanged, and an instance field needs a non-null obj.
     */
    public static Object getField(Field field, Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw PRException.of(e);
        }
    }

    /**
     * A value that does not fit the field's type raises IllegalArgumentException, which passes
     * through without wrapping.
     */
    public static void setField(Field field, Object obj, Object value) {
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw PRException.of(e);
        }
    }

    public static boolean isPrimitive(Class<?> cls) {
        return cls.isPrimitive();
    }

    /** 是否为值类型: 基本类型及其包装类, 字符串, 大数, 日期时间, 枚举 */
    public static boolean isCommon(Class<?> cls) {
        // The enum test uses isAssignableFrom, so it also matches constants with bodies, whose
        // classes are anonymous subclasses. Other classes must be exactly in COMMON, so
        // java.sql.Timestamp, a subclass of Date, is not common.
        return cls.isPrimitive() || Enum.class.isAssignableFrom(cls) || COMMON.contains(cls);
    }

    /** 字段泛型类型的类型参数, 非泛型时为 {@code null} */
    public static Type[] getTypes(Field field) {
        final Type type = field.getGenericType();
        // A List<String> field gives [String.class], while a raw List or a plain String field
        // gives null, so callers must check before indexing.
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
    }

    /** 类型对应的原始类, 没有时为 {@code null} */
    public static Class<?> typeToClass(Type type) {
        // Wildcards, type variables and generic array types fall through to null. For Map<String,
        // List<Integer>> the raw class Map is returned.
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return typeToClass(((ParameterizedType) type).getRawType());
        return null;
    }

    public static Class<?>[] typeToClass(Type[] types) {
        final Class<?>[] classes = new Class<?>[types.length];
        // Null results stay in place so indexes line up with the input; an empty array gives an
        // empty array.
        for (int i = 0; i < types.length; i++) classes[i] = typeToClass(types[i]);
        return classes;
    }

    /**
     * 在类加载器的资源(目录及jar文件)中查找继承或实现该类的具体类, 按类名排序
     *
     * @param cl          类加载器
     * @param cls         父类或接口
     * @param filter      过滤器, {@code null} 表示不过滤
     * @param limit       最多个数, 不大于0表示不限
     * @param packageName 包名, 空串表示全部
     * @return 子类
     */
    @SuppressWarnings("unchecked")
    public static <T> List<Class<? extends T>> getChildClasses(ClassLoader cl, Class<T> cls, Predicate<Class<? extends T>> filter, int limit, String packageName) {
        // The empty package name maps to the resource root, and then every jar entry passes the
        // prefix test. A null packageName throws NullPointerException.
        final String path = packageName.replace('.', '/');
        // The TreeSet drops names found under several roots and gives the sorted order in which
        // the limit is applied.
        final Set<String> names = new TreeSet<>();
        try {
            for (URL url : Collections.list(cl.getResources(path))) {
                if ("file".equals(url.getProtocol())) {
                    // Directory names and non-class files are recorded too and removed later by
                    // the ".class" check. Prepending the package path makes both branches yield
                    // names such as "a/b/C.class".
                    final Path root = FileHelp.fromUrl(url).toPath();
                    try (Stream<Path> paths = Files.walk(root)) {
                        paths.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                                .forEach(n -> names.add(path.isEmpty() ? n : path + "/" + n));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    ((JarURLConnection) url.openConnection()).getJarFile().stream().map(ZipEntry::getName)
                            .filter(n -> n.startsWith(path)).forEach(names::add);
                }
            }
        } catch (IOException e) {
            throw PRException.of(e);
        }
        final List<Class<? extends T>> classes = new ArrayList<>();
        for (String name : names) {
            // The limit is checked before each name, so at most limit classes are kept; a value of
            // 0 or less never stops the loop.
            if (limit > 0 && classes.size() >= limit) break;
            if (!name.endsWith(".class")) continue;
            final Class<?> c;
            try {
                // Dropping the six-character ".class" suffix and turning slashes into dots maps
                // "a/b/C.class" to "a.b.C". Passing false loads the class without running static
                // initializers, and any Throwable, such as NoClassDefFoundError, just skips the
                // name.
                c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, cl);
            } catch (Throwable t) {
                continue;
            }
            // Interfaces and abstract classes are dropped, and cls itself is kept when it is
            // concrete. The unchecked cast for the filter is only reached after isAssignableFrom
            // has passed.
            if (cls.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())
                    && (filter == null || filter.test((Class<? extends T>) c)))
                classes.add(c.asSubclass(cls));
        }
        return classes;
    }
}
