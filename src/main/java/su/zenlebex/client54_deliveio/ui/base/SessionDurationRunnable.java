/*
 * Notifies the service that a confirmation is pending, then shows the duration-based session
 * prompt. A failed notification is ignored and the dialog still appears.
 */
package su.zenlebex.client54_deliveio.ui.base;

import android.os.RemoteException;

class SessionDurationRunnable implements Runnable {

    final StatusCallback callback;
    final String name;
    final double price;
    final int minutes;

    SessionDurationRunnable(StatusCallback callback, String name, double price, int minutes) {
        this.callback = callback;
        this.name = name;
        this.price = price;
        this.minutes = minutes;
    }

    @Override
    public void run() {

        try {

            callback.activity.service.onSessionConfirmRequested();

        } catch (RemoteException ignored) {
        }

        callback.activity.showSessionDurationConfirm(name, price, minutes);
    }
}
