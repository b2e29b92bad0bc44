/*
 * Wraps an Android Notification with an integer id and defines equality by that id alone, so a
 * list can find, replace or remove an entry given just the id.
 */
package app.notify2;

import android.app.Notification;

import java.util.Objects;

public class NotificationItem {

    public final Notification notification;

    public final int notificationId;

    /**
     * Builds a lookup key with no notification, used to match a stored item by id.
     */
    public NotificationItem(int notificationId) {
        this.notificationId = notificationId;
        this.notification = null;
    }

    public NotificationItem(int notificationId, Notification notification) {
        this.notificationId = notificationId;
        this.notification = notification;
    }

    public int getNotificationId() {
        return notificationId;
    }

    /**
     * Precondition: the item carries a notification whose extras hold EXTRA_TEXT; otherwise this
     * throws NullPointerException.
     */
    public String getText() {
        return Objects.requireNonNull(this.notification.extras.getCharSequence(Notification.EXTRA_TEXT)).toString();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if(obj instanceof NotificationItem) {
            NotificationItem notificationItem = (NotificationItem) obj;
            if(notificationId == notificationItem.notificationId) {
                result = true;
            }
        }
        return result;
    }
}
