/*
 * Object pool wrapping androidx Pools.SimplePool so acquire and release both run under one private
 * lock, letting several threads share an instance.
 */
package app.pool;

import androidx.core.util.Pools;

public class SynchronizedObjectPool extends Pools.SimplePool {

    private final Object lock = new Object();

    public SynchronizedObjectPool(int maxSize) {
        super(maxSize);
    }

    /**
     * Returns false when the pool is already full.
     */
    @Override
    public boolean release(Object instance) {
        boolean released;

        synchronized (lock) {
            released = super.release(instance);
        }

        return released;
    }

    /**
     * Returns null when the pool is empty.
     */
    @Override
    public Object acquire() {
        Object ret;
        synchronized(lock) {
            ret = super.acquire();
        }
        return ret;
    }

}
