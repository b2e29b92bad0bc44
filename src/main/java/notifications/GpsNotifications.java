package notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import app.notify.NotificationHelper;
import su.zenlebex.client54_deliveio.R;

/**
 * Tells the driver that GPS is off; a tap opens the location settings.
 */
public abstract class GpsNotifications {
    static final int ID = NotificationHelper.getNotificationId("1003", 0);

    public static void show(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            NotificationManagerCompat.from(context).notify(ID, NotificationHelper.newChannelBuilder(context, "ALERT")
                    .setContentTitle(context.getString(R.string.gps_required))
                    .setContentIntent(PendingIntent.getActivity(context, ID, intent, PendingIntent.FLAG_IMMUTABLE))
                    .build());
        } catch (SecurityException e) {
            // no permission to post notifications
        }
    }

    public static void cancel(Context context) {
        NotificationManagerCompat.from(context).cancel(ID);
    }
}
