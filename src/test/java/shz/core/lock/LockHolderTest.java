/*
 * Tests ReadWriteLockHolder and StampedLockHolder by running a non-atomic counter from four
 * threads through their write methods. It also checks that a stamped read racing a write is
 * retried and returns a consistent pair.
 */
package shz.core.lock;

import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.junit.Test;

public class LockHolderTest {
    static class RwCounter extends ReadWriteLockHolder {
        int n;

        /**
         * inc reads n, yields, then stores x + 1, so two threads inside at once would lose an
         * increment; the count stays exact only if writes are exclusive.
         */
        int inc() {
            int x = n;
            Thread.yield();// widens the race window
            return n = x + 1;
        }
    }

    static class StCounter extends StampedLockHolder {
        int n;

        int inc() {
            int x = n;
            Thread.yield();// widens the race window
            return n = x + 1;
        }
    }

    // 4 threads started together, each running r 1000 times
    private static void run4(Runnable r) throws InterruptedException {
        // The latch holds every thread until all four have started, so their loops overlap.
        CountDownLatch go = new CountDownLatch(1);
        Thread[] ts = new Thread[4];
        for (int i = 0; i < ts.length; i++) {
            ts[i] = new Thread(() -> {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    return;
                }
                for (int j = 0; j < 1000; j++) r.run();
            });
            ts[i].start();
        }
        go.countDown();
        for (Thread t : ts) t.join();
    }

    private static void count(Runnable accept, Supplier<Integer> apply, Supplier<Integer> read) throws InterruptedException {
        run4(accept);
        assertEquals(4000, (int) read.get());
        Set<Integer> returned = ConcurrentHashMap.newKeySet();
        // applyWrite returns the value inc produced, so 4000 distinct results (4001 to 8000) show
        // that no two writers saw the same n.
        run4(() -> returned.add(apply.get()));
        assertEquals(4000, returned.size());
        assertEquals(8000, (int) read.get());
    }

    @Test
    public void readWriteLockHolder() throws InterruptedException {
        RwCounter c = new RwCounter();
        count(() -> c.acceptWrite(v -> c.inc()), () -> c.applyWrite(c::inc), () -> c.applyRead(() -> c.n));
        int[] seen = {0};
        c.acceptRead(v -> seen[0] = c.n);
        assertEquals(8000, seen[0]);
    }

    @Test
    public void stampedLockHolder() throws InterruptedException {
        StCounter c = new StCounter();
        count(() -> c.acceptWrite(v -> c.inc()), () -> c.applyWrite(c::inc), () -> c.applyRead(() -> c.n));
        int[] seen = {0};
        c.acceptRead(v -> seen[0] = c.n);
        assertEquals(8000, seen[0]);
    }

    static class StPair extends StampedLockHolder {
        int a, b;

        // 首次调用时在另一线程中完成一次写入, 读取期间有写入
        String read(int[] calls) {
            int x = a;
            if (calls[0]++ == 0) {
                // The write lands between reading a and reading b, so without a retry this read
                // would return 0,1. Because the reader joins the writer thread, the write must be
                // able to finish while the read is in progress.
                Thread t = new Thread(() -> acceptWrite(v -> a = b = 1));
                t.start();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return x + "," + b;
        }
    }

    @Test
    public void stampedReadSeesNoTornWrite() {
        StPair p = new StPair();
        int[] calls = {0};
        // "1,1" means the torn first attempt was discarded and the read ran again after the write.
        assertEquals("1,1", p.applyRead(() -> p.read(calls)));
        StPair q = new StPair();
        String[] seen = {null};
        // calls is reset so that q's first read also triggers a write.
        calls[0] = 0;
        q.acceptRead(v -> seen[0] = q.read(calls));
        assertEquals("1,1", seen[0]);
    }
}
