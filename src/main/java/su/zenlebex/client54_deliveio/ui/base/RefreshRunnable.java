/*
 * Handles a refresh request by calling onPreferenceChanged with null arguments on the main thread.
 */
package su.zenlebex.client54_deliveio.ui.base;

class RefreshRunnable implements Runnable {

    final StatusCallback callback;

    RefreshRunnable(StatusCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.onPreferenceChanged(null, null);
    }
}
