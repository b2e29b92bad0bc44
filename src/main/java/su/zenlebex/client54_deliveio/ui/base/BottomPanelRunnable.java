/*
 * Carries one bottom-panel update from StatusCallback to the main thread, then passes the two ids,
 * the flag and the text to updateBottomPanel in constructor order.
 */
package su.zenlebex.client54_deliveio.ui.base;

class BottomPanelRunnable implements Runnable {

    final StatusCallback callback;
    final int primary;
    final int secondary;
    final boolean visible;
    final String text;

    BottomPanelRunnable(StatusCallback callback, int leftId, int st, boolean che, String txt) {
        this.callback = callback;
        this.primary = leftId;
        this.secondary = st;
        this.visible = che;
        this.text = txt;
    }

    @Override
    public void run() {
        callback.activity.updateBottomPanel(primary, secondary, visible, text);
    }
}
