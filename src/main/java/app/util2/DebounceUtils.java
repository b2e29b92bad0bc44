/*
 * Wraps a Runnable so that a burst of calls becomes one run of the action, made once no call has
 * arrived for the given delay in milliseconds. The first caller's thread sleeps until the
 * deadline, while later calls only move the deadline forward and return, so run blocks the thread
 * that starts the wait.
 */
package app.util2;

public abstract class DebounceUtils {
    public static Runnable debounce(final Runnable run, final long delay) {
        return new Runnable() {
            private boolean running   = false;
            private Runnable action   = run;
            private volatile long deadline;
            private long    interval  = delay;

            @Override
            public void run() {
                long time;
                // The lock makes checking and setting running one step, so only one thread enters
                // the wait loop.
                synchronized (this) {
                    deadline = (time = System.currentTimeMillis()) + interval;
                    if (running)
                        return;

                    running = true;
                }

                try {
                    // Sleeps again while the deadline keeps moving: with a 300 ms delay, calls at
                    // 0 ms and 150 ms run the action once at about 450 ms.
                    while (time < deadline) {
                        Thread.sleep(deadline - time);
                        time = System.currentTimeMillis();
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                finally {
                    // Even after an interrupt the action still runs, and running is cleared first
                    // so a call during the action starts a new wait.
                    running = false;
                    action.run();
                }
            }
        };
    }
}
