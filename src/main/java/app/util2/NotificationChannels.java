package app.util2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import compat.NotificationChannelFactory;

public abstract class NotificationChannels {

    public static void createChannel(Context context,
                                             String channelId,
                                             CharSequence name,
                                             String description,
                                             int importance) {
        createChannelWithSound(context, channelId, name, description, importance, null);
    }

    public static void createChannelWithSound(Context context,
                                             String channelId,
                                             CharSequence name,
                                             String description,
                                             int importance,
                                             Uri sound) {
        createChannelFull(context, channelId, name, description, importance, sound, false);
    }

    public static void createChannelFull(Context context,
                                               String channelId,
                                               CharSequence name,
                                               String description,
                                               int importance,
                                               Uri sound,
                                               boolean showBadge) {
        if (Build.VERSION.SDK_INT >= 26) {

            NotificationChannel channel = NotificationChannelFactory.create(channelId, name, importance);
            channel.setDescription(description);

            channel.setShowBadge(showBadge);

            if (sound != null) {
                channel.setSound(sound,
                        new AudioAttributes.Builder()
                                .setContentType(4)  // AudioAttributes.CONTENT_TYPE_SONIFICATION
                                .setUsage(5) // AudioAttributes.USAGE_NOTIFICATION
                                .build());
            } else {
                channel.setSound(null, null);
            }

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
