/*
 * Runs callbacks under a StampedLock: writes take the exclusive write lock, and reads first try an
 * optimistic read with no lock, rerunning under a real read lock only if a write intervened. The
 * lock is not reentrant, so calling applyWrite or acceptWrite from inside a write callback of the
 * same holder blocks forever.
 */
package shz.core.lock;

import java.util.concurrent.locks.StampedLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * <b>不支持重入的</b>读/写锁容器, 不可重写
 */
public abstract class StampedLockHolder {
    protected final StampedLock sl = new StampedLock();

    protected StampedLockHolder() {
    }

    public final <T> T applyRead(Supplier<T> supplier) {
        long stamp = sl.tryOptimisticRead();// 尝试获取乐观读锁
        // The supplier may run twice and its first run can see a write in progress, so it must
        // have no side effects; its first result is returned only when validate confirms no write
        // happened.
        T t = supplier.get();
        if (sl.validate(stamp)) {// 校验读取期间是否有人写锁定
            return t;
        }

        // 若有人写锁定, 则转为悲观读锁重新读取
        stamp = sl.readLock();
        try {
            return supplier.get();
        } finally {
            sl.unlockRead(stamp);// 释放读锁
        }
    }

    public final void acceptRead(Consumer<Void> consumer) {
        long stamp = sl.tryOptimisticRead();// 尝试获取乐观读锁
        // Likewise the consumer may run twice, the first time without holding any lock.
        consumer.accept(null);
        if (sl.validate(stamp)) {// 校验读取期间是否有人写锁定
            return;
        }

        // 若有人写锁定, 则转为悲观读锁重新读取
        stamp = sl.readLock();
        try {
            consumer.accept(null);
        } finally {
            sl.unlockRead(stamp);// 释放读锁
        }
    }

    public final <T> T applyWrite(Supplier<T> supplier) {
        long stamp = sl.writeLock();
        try {
            return supplier.get();
        } finally {
            sl.unlockWrite(stamp);
        }
    }

    public final void acceptWrite(Consumer<Void> consumer) {
        long stamp = sl.writeLock();
        try {
            consumer.accept(null);
        } finally {
            sl.unlockWrite(stamp);
        }
    }
}
