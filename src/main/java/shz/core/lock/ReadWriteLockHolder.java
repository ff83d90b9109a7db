/*
 * Lets subclasses run a supplier or consumer while holding the read or write lock of one
 * ReentrantReadWriteLock, so reads can run together while a write runs alone. Each method locks
 * before the callback and unlocks in finally, so an exception from the callback still releases the
 * lock.
 */
package shz.core.lock;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * 读/写锁容器, 不可重写
 */
public abstract class ReadWriteLockHolder {
    protected final Lock readLock;
    protected final Lock writeLock;

    protected ReadWriteLockHolder() {
        // Both locks come from one instance, which is what makes them exclude each other.
        ReadWriteLock lock = new ReentrantReadWriteLock();
        this.readLock = lock.readLock();
        this.writeLock = lock.writeLock();
    }

    public final <T> T applyRead(Supplier<T> supplier) {
        readLock.lock();
        try {
            return supplier.get();
        } finally {
            readLock.unlock();
        }
    }

    public final void acceptRead(Consumer<Void> consumer) {
        readLock.lock();
        try {
            // The consumer always receives null; it is run only for its effects.
            consumer.accept(null);
        } finally {
            readLock.unlock();
        }
    }

    public final <T> T applyWrite(Supplier<T> supplier) {
        writeLock.lock();
        try {
            return supplier.get();
        } finally {
            writeLock.unlock();
        }
    }

    public final void acceptWrite(Consumer<Void> consumer) {
        writeLock.lock();
        try {
            consumer.accept(null);
        } finally {
            writeLock.unlock();
        }
    }
}
