/*
 * Defines classes from bytes supplied by a name-to-bytes function, but only after normal
 * parent-first delegation fails. loadClass goes through ClassLoader's standard lookup, which asks
 * the parent and calls findClass only when the parent cannot resolve the name. The static of
 * factories build the byte function from a name-to-InputStream function, optionally passing the
 * bytes through modifiers, or from a classpath directory through getLocalClassIs.
 */
package shz.core.cl;

import java.io.File;
import java.io.InputStream;
import java.util.function.Function;

import shz.core.FileHelp;
import shz.core.IOHelp;
import shz.core.NullHelp;

/**
 * 自定义类加载器
 * <p>
 * 类加载器appClassLoader->若该类中含有这个类, 则由此类加载器加载这个类
 */
public class CustomClassLoader extends ClassLoader {
    /** 由类名得到类的字节的函数 */
    protected final Function<String, byte[]> classByteFunc;

    /**
     * The parent comes from ClassLoaderHelp.get for this class, and a null classByteFunc is
     * accepted, in which case findClass always defers to ClassLoader.
     */
    public CustomClassLoader(Function<String, byte[]> classByteFunc) {
        //应使其父加载器为appClassLoader, 因此不能传null
        super(ClassLoaderHelp.get(CustomClassLoader.class));
        this.classByteFunc = classByteFunc;
    }

    public CustomClassLoader() {
        this(null);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        if (NullHelp.nonBlank(name))
            return super.loadClass(name, true);

        // A blank name skips delegation: the function is asked for bytes with a null name and a
        // class is defined from them, or null is returned when there is no function.
        return classByteFunc == null ? null : loadClass(classByteFunc.apply(null));
    }

    /** 加载类的字节, 得到类, 注意: 若要加载多个类, 不能用这个方法(因为不知道类名) */
    public Class<?> loadClass(byte[] bytes) {
        if (NullHelp.isEmpty(bytes))
            return null;
        // With a null name, defineClass takes the class name from the bytes; defining a name this
        // loader has already defined throws LinkageError.
        return defineClass(null, bytes, 0, bytes.length);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes;
        // bytes is assigned inside the condition; null or empty bytes fall back to
        // ClassLoader.findClass, which throws ClassNotFoundException.
        return classByteFunc != null && NullHelp.nonEmpty(bytes = classByteFunc.apply(name))
                ? defineClass(name, bytes, 0, bytes.length)
                : super.findClass(name);
    }

    /**
     * 由类名得到类的{@link InputStream}的函数得到此类加载器, 加载时, 查找会调用classIs.apply().read(), <br>
     * 若没有此类的class文件的{@link InputStream}, 则由应用类加载器加载
     */
    public static CustomClassLoader of(Function<String, InputStream> classIs) {
        // A null classIs yields no loader rather than an exception.
        return classIs == null ? null : new CustomClassLoader(name -> IOHelp.read(classIs.apply(name)));
    }

    /**
     * <pre>
     * 由类名得到类的{@link InputStream}的函数得到此类加载器, 并传入一个对类的字节的修改器, 加载时, 查找会调用classIs.apply().read(), modifier.apply(class字节数组), <br>
     * 若没有此类的class文件的{@link InputStream}, 则由应用类加载器加载
     */
    public static CustomClassLoader of(Function<String, InputStream> classIs, Function<byte[], byte[]> modifier) {
        return classIs == null ? null : new CustomClassLoader(name -> modifier.apply(IOHelp.read(classIs.apply(name))));
    }

    /**
     * <pre>
     * 由类名得到类的{@link InputStream}的函数得到此类加载器, 并传入一个{@link Function}作为对类的字节的修改器, 加载时, 查找会调用classIs.apply().read(), modifiers.apply(class字节数组), <br>
     * 若没有此类的class文件的{@link InputStream}, 则由应用类加载器加载
     */
    @SafeVarargs
    public static CustomClassLoader of(Function<String, InputStream> classIs, Function<byte[], byte[]>... modifiers) {
        return classIs == null ? null : new CustomClassLoader(name -> {
            Function<byte[], byte[]> modifier = Function.identity();
            // The chain is rebuilt on every lookup and runs in array order: for modifiers [a, b]
            // the result is b(a(bytes)); an empty array leaves the bytes unchanged.
            for (int i = 0; i < modifiers.length; i++)
                modifier = modifier.andThen(modifiers[i]);
            return modifier.apply(IOHelp.read(classIs.apply(name)));
        });
    }

    /** 该类的{@code classpath}(相对路径或绝对路径)的自定义类加载器 */
    public static CustomClassLoader of(String classpath) {
        return of(name -> getLocalClassIs(classpath, name));
    }

    /**
     * 返回 {@code classpath}(相对路径或绝对路径)下的类的{@link InputStream}
     */
    public static InputStream getLocalClassIs(String classpath, String name) {
        if (NullHelp.isBlank(name))
            return null;

        // Package dots become directories, so a.b.C maps to a/b/C.class.
        String path = name.replace('.', '/') + ".class";

        // 在classpath下直接找名为 'path' 的文件
        File file = FileHelp.findFile("**/" + path);
        // A match from the pattern search wins over the classpath argument.
        if (file != null)
            return IOHelp.getBis(file);

        try {
            // A blank classpath resolves path against the root resource location of
            // ClassLoaderHelp.get(); otherwise path is joined to classpath.
            return IOHelp.getBis(NullHelp.isBlank(classpath)
                    ? new File(FileHelp.fromUrl(ClassLoaderHelp.get().getResource("")), path)
                    : new File(classpath, path));
        } catch (Throwable t) {
            // Any failure above falls back to IOHelp.getIsFromURL, and a second failure gives
            // null.
            try {
                return IOHelp.getIsFromURL(path);
            } catch (Throwable t0) {
                return null;
            }
        }
    }

    public static CustomClassLoader of(String classpath, Function<byte[], byte[]> modifier) {
        return of(name -> getLocalClassIs(classpath, name), modifier);
    }

    @SafeVarargs
    public static CustomClassLoader of(String classpath, Function<byte[], byte[]>... modifiers) {
        return of(name -> getLocalClassIs(classpath, name), modifiers);
    }
}
