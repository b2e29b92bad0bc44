/*
 * Click listener that lets a click through only when no reset message is pending on a main-thread
 * Handler. A click that shouldHandleClick accepts posts a delayed message, and clicks inside that
 * delayMillis window go to onRapidClick instead.
 */
package app.util2;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {
    private long delayMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public abstract boolean shouldHandleClick(View view);

    public DebouncedClickListener(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public boolean isPending() {
        // Message code 0 is the only marker; while it is queued the window is still open.
        return handler.hasMessages(0);
    }

    public void onRapidClick() {
    }

    public void scheduleReset() {
        handler.sendEmptyMessageDelayed(0, delayMillis);
    }

    @Override
    public void onClick(View v) {
        if (isPending()) {
            onRapidClick();
        }
        else if (shouldHandleClick(v)) {
            scheduleReset();
        }
        // else ignore the click
    }
}
