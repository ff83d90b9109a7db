package shz.core.cl;

/**
 * 类加载器辅助类
 */
public final class ClassLoaderHelp {
    private ClassLoaderHelp() {
        throw new IllegalStateException();
    }

    /** 加载该类的类加载器, 为 {@code null}(启动类加载器)时取 {@link #get()} */
    public static ClassLoader get(Class<?> cls) {
        // A null class is accepted. Classes from the bootstrap loader have a null loader, so both
        // cases fall back to get().
        final ClassLoader cl = cls == null ? null : cls.getClassLoader();
        return cl == null ? get() : cl;
    }

    /** 当前线程的上下文类加载器, 为 {@code null} 时取系统类加载器 */
    public static ClassLoader get() {
        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The context loader can be null on threads where it was cleared.
        return cl == null ? ClassLoader.getSystemClassLoader() : cl;
    }
}
