/*
 * Handles denied permissions on the main thread by calling stopServiceAndExit with the
 * insufficient-permissions string.
 */
package su.zenlebex.client54_deliveio.ui.base;

import su.zenlebex.client54_deliveio.R;

class PermissionWarningRunnable implements Runnable {

    final StatusCallback callback;

    PermissionWarningRunnable(StatusCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.stopServiceAndExit(callback.activity.getString(R.string.insufficient_permissions));
    }
}
