/*
 * Hands out one ReentrantLock per key from a map guarded by its own monitor. It creates a lock on
 * first use and removes it when the last holder releases with no thread queued. A null key makes
 * both methods do nothing.
 */
package bravevex.lonicera.util2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 带有key的锁，相同key将使用同一把锁，不同key使用不同的锁，如此可以降低锁的粒度，避免同一对象实例中不必要的锁竞争
 */
public class KeyedLock {
    private final Map<Object, ReentrantLock> locks = new HashMap<>();

    /**
     * 加锁
     *
     * @param key 锁的键
     */
    public final void lock(Object key) {
        if (key == null) {
            return;
        }
        for (;;) {
            ReentrantLock lock;
            synchronized (locks) {
                lock = locks.get(key);
                if (lock == null) {
                    lock = new ReentrantLock();
                    locks.put(key, lock);
                }
            }
            // Waiting happens outside the map monitor, so threads working on other keys are not
            // blocked meanwhile.
            lock.lock();
            synchronized (locks) {
                if (locks.get(key) == lock) {
                    return;
                }
            }
            // The entry was removed or replaced meanwhile; release this stale lock and retry.
            lock.unlock();
        }
    }

    /**
     * 释放锁
     *
     * @param key 锁的键
     */
    public final void unlock(Object key) {
        if (key == null) {
            return;
        }
        synchronized (locks) {
            ReentrantLock lock = locks.get(key);
            if (lock == null || !lock.isHeldByCurrentThread()) {
                return;
            }
            lock.unlock();
            // The second check keeps the entry while a reentrant hold remains; a thread that
            // fetched the lock before removal sees the mismatch in lock and retries with a fresh
            // one.
            if (lock.getQueueLength() == 0 && !lock.isHeldByCurrentThread()) {
                //释放key对应的lock
                locks.remove(key);
            }
        }
    }
}
