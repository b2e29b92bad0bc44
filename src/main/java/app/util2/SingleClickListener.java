/*
 * Calls the callback's onConfirmed on each onTick of a RepeatingTask, and cancels the task when no
 * callback is set.
 */
package app.util2;

import app.ticker.RepeatingTask;

public class SingleClickListener extends RepeatingTask {
    ClickCallback callback;

    public interface ClickCallback {
        void onConfirmed();
    }

    public SingleClickListener(ClickCallback callback) {
        super(false, 1000L);
        this.callback = callback;
    }

    @Override
    public void onTick() {
        if (callback == null) {
            cancel();
        } else {
            callback.onConfirmed();
        }
    }
}
