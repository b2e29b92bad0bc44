/*
 * Tells the service that a confirmation is being requested, then parses the ISO date string with
 * Joda-Time and opens the billing-date prompt. A RemoteException from the notification does not
 * stop the dialog.
 */
package su.zenlebex.client54_deliveio.ui.base;

import android.os.RemoteException;

import org.joda.time.DateTime;

class SessionDateRunnable implements Runnable {

    final StatusCallback callback;
    final String name;
    final double price;
    final String date;

    SessionDateRunnable(StatusCallback callback, String name, double price, String date) {
        this.callback = callback;
        this.name = name;
        this.price = price;
        this.date = date;
    }

    @Override
    public void run() {

        try {

            callback.activity.service.onSessionConfirmRequested();

        } catch (RemoteException ignored) {
        }

        callback.activity.showSessionDateConfirm(name, price, new DateTime(date).toDate());
    }
}
