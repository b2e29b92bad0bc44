/*
 * Applies a combined top-panel update on the main thread. The constructor's third and fourth
 * arguments become the counter and mode of setPanelState.
 */
package su.zenlebex.client54_deliveio.ui.base;

class PanelStateRunnable implements Runnable {

    final StatusCallback callback;
    final boolean visible;
    final int counter;
    final int type;

    PanelStateRunnable(StatusCallback callback, boolean isVisible, int value, int value2) {

        this.callback = callback;
        this.visible = isVisible;
        this.counter = value;
        this.type = value2;
    }

    @Override
    public void run() {

        callback.activity.setPanelState(visible, counter, type);
    }
}
