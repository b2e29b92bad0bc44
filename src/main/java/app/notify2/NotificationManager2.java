/*
 * Keeps an ordered list of shown notifications keyed by id and, after each change, publishes the
 * whole list through the EventManager as a Bundle of two parallel lists: ids and Notification
 * objects. show replaces any entry with the same id and plays an alert sound, while cancel and
 * hide remove by id. Every access to the list locks on the list itself.
 */
package app.notify2;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import currency.SoundPlayer;

import events.EventManager;

import java.util.ArrayList;
import java.util.List;

import app.util2.LogUtils;

public class NotificationManager2 {

    private static final String TAG = "NotifyManager";

    /**
     * Guarded by its own monitor; two items with the same id never coexist, because show removes
     * before it adds.
     */
    final List<NotificationItem> notifications = new ArrayList<>();

    Context context;

    EventManager messenger;

    SoundPlayer soundPlayer;

    boolean enabled = true;

    public NotificationManager2(Context context, EventManager messenger, SoundPlayer soundPlayer) {
        this.context = context;
        this.messenger = messenger;
        this.soundPlayer = soundPlayer;
    }

    public void cancel(final int notificationId) {
        synchronized (notifications) {
            // A key item with the same id matches the stored one through NotificationItem.equals;
            // state is still sent when nothing was removed.
            notifications.remove(new NotificationItem(notificationId));
            onNotificationRemoved(notificationId);
        }
    }

    /**
     * Same as cancel; SkatService calls it for the notify.hide intent.
     */
    public void hide(final int notificationId) {
        cancel(notificationId);
    }

    private void onNotificationRemoved(int notificationId) {
        sendState();
    }

    /**
     * Re-entering the list's monitor from callers that already hold it is allowed, since Java
     * locks are reentrant; index i of notificationsIds pairs with index i of notifications.
     */
    private void sendState() {
        synchronized (notifications) {
            Bundle bundle = new Bundle();
            ArrayList<Integer> notificationsIds = new ArrayList<>(notifications.size());
            ArrayList<Notification> notificationList = new ArrayList<>(notifications.size());

            for (NotificationItem notification : notifications) {
                notificationsIds.add(notification.notificationId);
                notificationList.add(notification.notification);
            }
            bundle.putIntegerArrayList("notificationsIds", notificationsIds);
            bundle.putParcelableArrayList("notifications", notificationList);
            messenger.emitSticky(TAG, EVENT_STATE, bundle, true);
        }
    }

    private void onNotificationUpdated(int notificationId, Notification notification) {
        sendState();
    }

    /**
     * Emits the state once per stored item, so three items produce three identical events and an
     * empty list produces none.
     */
    public void refreshAll() {
        synchronized (notifications) {
            for (NotificationItem item : notifications) {
                onNotificationUpdated(item.notificationId, item.notification);
            }
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        refreshAll();
    }

    public int show(final int notificationId, final Notification notification) {
        synchronized (notifications) {
            LogUtils.logInfo(TAG, "show: " + notificationId);
            NotificationItem notificationItem = new NotificationItem(notificationId, notification);
            // Removing first moves a re-shown id to the end of the list instead of adding a
            // duplicate.
            notifications.remove(notificationItem);
            notifications.add(notificationItem);
            onNotificationUpdated(notificationId, notification);
            soundPlayer.playSound("sound:alert");
            return notificationId;
        }
    }

    private static final int EVENT_STATE = 1;
}
