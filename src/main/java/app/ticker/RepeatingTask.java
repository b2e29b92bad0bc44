/*
 * Runs onTick repeatedly on a Handler's looper and keeps the ticks on a fixed one-second grid
 * instead of letting them drift with delayMillis. start2 begins the cycle, each run posts itself
 * again, and cancel stops it by flag.
 */
package app.ticker;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

abstract public class RepeatingTask implements Runnable {

    private final Handler handler;
    /**
     * Length of one grid step; it is fixed at one second and is separate from how often run is
     * posted.
     */
    private final long intervalNanos = TimeUnit.SECONDS.toNanos(1);
    private boolean catchUp;
    /**
     * Grid origin; it only moves by whole intervals, so a partial second carries over to the next
     * run.
     */
    private long lastNanos;
    private boolean started = false;
    private boolean cancelled = false;
    private long delayMillis;

    public RepeatingTask(long delayMillis) {
        this(true, delayMillis, Looper.getMainLooper());
    }

    public RepeatingTask(boolean catchUp, long delayMillis) {
        this(catchUp, delayMillis, Looper.getMainLooper());
    }

    public RepeatingTask(boolean catchUp, long delay, Looper looper) {
        delayMillis = delay;
        this.catchUp = catchUp;
        handler = new Handler(looper);
    }

    abstract public void onTick();

    public void start2(boolean now) {
        this.cancelled = false;
        // Calling start2 while already running only clears the cancel flag and schedules nothing
        // more.
        if ((!this.started)) {
            if (now) {
                this.run();
            } else {
                handler.postDelayed(this, delayMillis);
            }
        }
    }

    public void cancel() {
        this.cancelled = true;
        // A pending post then returns early, and clearing started makes the next start2 restart
        // the grid from the current time.
        this.started = false;
    }

    @Override
    public void run() {

        long delay;
        if (this.cancelled) {
            return;
        }
        delay = delayMillis;
        if (!started) {
            lastNanos = System.nanoTime();
            started = true;
            try {
                // Exceptions from onTick are printed and swallowed so that one failing tick does
                // not stop the rescheduling.
                onTick();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

        } else {

            long now = System.nanoTime();
            // Example: delayMillis 1000 and 2.3 s since lastNanos give fires 2, so lastNanos moves
            // 2 s ahead and delay becomes 700 ms.
            long fires = (now - lastNanos) / intervalNanos;
            lastNanos += fires * intervalNanos;
            delay -= TimeUnit.NANOSECONDS.toMillis(now - lastNanos);

            if (catchUp) {
                // catch-up
                for (; fires > 0; fires--) {
                    try {
                        onTick();
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
            } else {
                // skip
                if (fires > 0) {
                    try {
                        onTick();
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
            }

        }
        if (!this.cancelled)
            handler.postDelayed(this, delay);

    }
}
