/*
 * Updates the drawer's profile button text and enabled state on the main thread. setProfileButton
 * skips the update when the button is absent.
 */
package su.zenlebex.client54_deliveio.ui.base;

class ProfileButtonRunnable implements Runnable {

    final StatusCallback callback;
    final String text;
    final boolean enabled;

    ProfileButtonRunnable(StatusCallback callback, String text, boolean enabled) {
        this.callback = callback;
        this.text = text;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        callback.activity.setProfileButton(text, enabled);
    }
}
