package app.pool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SynchronizedObjectPoolTest {

    @Test
    public void releaseRefusesWhenFull() {
        SynchronizedObjectPool pool = new SynchronizedObjectPool(1);
        pool.release("a");
        assertFalse(pool.release("b"));
    }

    @Test
    public void acquireHandsBackTheReleasedInstanceOnce() {
        SynchronizedObjectPool pool = new SynchronizedObjectPool(1);
        Object a = new Object();
        pool.release(a);
        assertSame(a, pool.acquire());
        assertNull(pool.acquire());
    }
}
