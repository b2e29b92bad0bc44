/*
 * Sets the top panel's text directly on topStatusPanel, on the main thread.
 */
package su.zenlebex.client54_deliveio.ui.base;

class TopPanelTextRunnable implements Runnable {

    final StatusCallback callback;
    final String text;

    TopPanelTextRunnable(StatusCallback callback, String text) {
        this.callback = callback;
        this.text = text;
    }

    @Override
    public void run() {
        callback.activity.topStatusPanel.setText(text);
    }
}
