/*
 * Centralises notification ids, the shared builder setup and two ready-made notifications.
 * getNotificationId turns a group key plus a number into a final id through ID_MAPPERS: fixed
 * groups always yield one id, and range groups fold any number into their own band.
 * newChannelBuilder gives each notification the same icon, priority and visibility plus a
 * channel-specific sound. buildAlert, showPush, ArticleNotifier and ChatNotifications all build on
 * it.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import app.util2.ContextHelper;
import app.util2.NotificationChannels;
import currency.SoundPlayer;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.service.SkatService;

public abstract class NotificationHelper {
    /**
     * Raw map from group key to IdMapper. The ranges are disjoint from one another and from the
     * fixed ids 1 and 3.
     */
    private static Map ID_MAPPERS = new HashMap() {{
        put("0", new FixedIdMapper(1));
        put("1003", new FixedIdMapper(3));
        // ads & articles
        put("1", new RangeIdMapper(1000, 1999));
        put("2", new RangeIdMapper(1000000, 1999999));
        put("1002", new RangeIdMapper(2000000, 2999999));
        put("3", new RangeIdMapper(3000000, 4999999));
        put("1004", new RangeIdMapper(5000000, 6999999));
        put("1000", new RangeIdMapper(100, 199));
    }};

    public static int getSmallIconRes()
    {
        return R.drawable.ic_notification;
    }

    /**
     * Unknown groups return 0, including null, since HashMap allows looking up a null key. For
     * group "1000", id 250 gives 250 % 100 + 100 = 150.
     */
    public static int getNotificationId(@NonNull String group, int id) {
        if (ID_MAPPERS.containsKey(group)) {
            return ((IdMapper) ID_MAPPERS.get(group)).mapId(id);
        }
        else {
            return 0;
        }
    }

    public static Notification buildAlert(@NonNull Context ctx, int id, @NonNull String text) {
        // Dismissing the alert starts SkatService with action notify.hide and this id. The id is
        // also the request code, so each alert id keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        Intent replyIntent = new Intent(ctx, SkatService.class);
        replyIntent.setAction("notify.hide");
        replyIntent.putExtra("notify.id", id);

        PendingIntent replyPendingIntent = null;
        // API 31 requires an explicit mutability flag on every PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            replyPendingIntent =
                    PendingIntent.getService(
                            ctx,
                            id,
                            replyIntent,
                            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            replyPendingIntent =
                    PendingIntent.getService(
                            ctx,
                            id,
                            replyIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return NotificationHelper.newChannelBuilder(ctx, "ALERT")
                .setDeleteIntent(replyPendingIntent)
                .setAutoCancel(true)
                .setContentTitle(ContextHelper.getThemeColor(ctx))
                .setContentText(text)
                .build();
    }

    public static NotificationCompat.Builder newChannelBuilder(@NonNull Context context, @NonNull String channelId) {
        Uri soundRef;
        // The channel id selects a sound key from NotificationChannels.channelSounds; a null URI
        // string leaves the builder without a sound.
        String soundUri = SoundPlayer.getSoundUri(context, (String) NotificationChannels.channelSounds.get(channelId));
        if (soundUri != null) {
            soundRef = Uri.parse(soundUri);
        }
        else {
            soundRef = null;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(NotificationHelper.getSmallIconRes())
                .setPriority(2)
                .setVisibility(1)
                .setSound(soundRef);

        // With a custom sound the category becomes alarm. DEFAULT_SOUND is masked out so the
        // default sound does not replace the chosen one, while vibration and lights stay on.
        if (soundRef != null) {
            builder.setCategory("alarm");
            builder.setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND);
        }

        return builder;
    }

    public static void showPush(Context context, @NonNull RemoteMessage remoteMessage) {

        // Data-only messages carry no notification payload and are ignored here.
        if (remoteMessage.getNotification() == null) return;

        NotificationCompat.Builder notificationBuilder = NotificationHelper.newChannelBuilder(context, "PUSH")
                .setSmallIcon(NotificationHelper.getSmallIconRes())
                .setColor(ContextCompat.getColor(context, R.color.mainButtonPrimaryBackground))
                .setAutoCancel(true)
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setTicker(remoteMessage.getNotification().getBody());

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the send time in milliseconds truncated to an int, so separate pushes normally
        // get separate ids and stack instead of replacing one another.
        notificationManager.notify((int) remoteMessage.getSentTime(), notificationBuilder.build());
    }

    private interface IdMapper {
        int mapId(int id);
    }

    /**
     * Ignores the number, so each new notification in its group replaces the previous one.
     */
    private static class FixedIdMapper implements IdMapper {
        int fixedId;
        FixedIdMapper(int fixedId) {
            this.fixedId = fixedId;
        }

        @Override
        public int mapId(int id) {
            return this.fixedId;
        }
    }

    private static class RangeIdMapper implements IdMapper {
        int min;
        int max;
        RangeIdMapper(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public int mapId(int id) {
            // Folds the absolute value into max - min + 1 slots starting at min; for 1000 to 1999,
            // id 123456 gives 456 + 1000 = 1456.
            return (Math.abs(id) % (max - min + 1)) + min;
        }
    }
}
