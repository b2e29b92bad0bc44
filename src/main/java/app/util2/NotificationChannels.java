/*
 * Registers the app's Android notification channels on API 26 and later and does nothing on older
 * versions. createChannel and createChannelWithSound pass defaults of no sound and no badge down
 * to createChannelFull, which builds the channel and hands it to NotificationManager.
 * createNotificationChannels first deletes every channel id listed in Topics.TOPICS and then
 * creates eight channels. For the six channels with sounds, the sound key comes from channelSounds
 * and is resolved through SoundPlayer.getSoundUri and then parseSoundUri.
 */
package app.util2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

import app.order.Topics;
import compat.NotificationChannelFactory;
import currency.SoundPlayer;
import su.zenlebex.client54_deliveio.R;

public abstract class NotificationChannels {

    /**
     * Creates a silent channel with no badge, so these channels make no sound even when their
     * importance would normally allow one.
     */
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
        // Badge is fixed to false here, so only callers of createChannelFull can show a badge.
        createChannelFull(context, channelId, name, description, importance, sound, false);
    }

    public static void createChannelFull(Context context,
                                               String channelId,
                                               CharSequence name,
                                               String description,
                                               int importance,
                                               Uri sound,
                                               boolean showBadge) {
        // NotificationChannel exists only from API 26, so on older versions the call does nothing
        // and notifications use their own per-notification settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = NotificationChannelFactory.create(channelId, name, importance);
            channel.setDescription(description);

            // Set explicitly because channels show a badge by default, so passing false really
            // turns it off.
            channel.setShowBadge(showBadge);

            if (sound != null) {
                // Sonification content with notification usage makes the sound play on the
                // notification audio stream.
                channel.setSound(sound,
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build());
            } else {
                // Clearing the sound explicitly makes the channel silent instead of leaving the
                // system's default notification sound.
                channel.setSound(null, null);
            }

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Android keeps a channel's sound once the channel exists, so calling this again with
            // the same id does not change the sound already stored.
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Maps each channel id to the sound key given to SoundPlayer.getSoundUri; the map is raw, so
     * callers cast values to String.
     */
    public static Map channelSounds;

    static {
        // An anonymous HashMap subclass whose instance initializer fills in the six entries; each
        // key must match a channel id created below.
        channelSounds = new HashMap() {
            {
                this.put("ADS", "sound:channel:articles");
                this.put("IMPORTANT.CHAT_ORDER", "sound:channel:chat:order");
                this.put("PUSH", "sound:channel:push");
                this.put("IMPORTANT.PRE_ORDER", "sound:channel:preorder");
                this.put("IMPORTANT.POWER_SAVE", "sound:channel:power_save");
                this.put("INCOMING_ORDERS", "sound:channel:incoming_order");
            }
        };
    }

    /**
     * Null, the "no sound" answer of SoundPlayer.getSoundUri, stays null.
     */
    public static Uri parseSoundUri(String uri) {
        return uri == null ? null : Uri.parse(uri);
    }

    /**
     * Создание каналов уведомлений
     */
    public static boolean createNotificationChannels(Context context, FragmentManager manager) {
        // Returns true on every path, including older versions where no channels are created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return true;

        final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        // Removes the channels named by Topics.TOPICS before the current set is created.
        for (String topic : Topics.TOPICS) {
            notificationManager.deleteNotificationChannel(topic);
        }

        // SKAT and ALERT take no sound lookup and are created silent, SKAT at minimum importance.
        NotificationChannels.createChannel(context, "SKAT", context.getString(R.string.channel_skat_name), context.getString(R.string.channel_skat_description), NotificationManager.IMPORTANCE_MIN);
        NotificationChannels.createChannel(context, "ALERT", context.getString(R.string.channel_notice), context.getString(R.string.channel_notice_description), NotificationManager.IMPORTANCE_DEFAULT);

        // For example, "ADS" maps to "sound:channel:articles", which SoundPlayer.getSoundUri
        // resolves; a null result yields a silent channel. The variable is reused for each
        // following channel.
        Uri ordersSoundUri = parseSoundUri(SoundPlayer.getSoundUri(context, (String) channelSounds.get("ADS")));
        NotificationChannels.createChannelWithSound(context, "ADS", context.getString(R.string.channel_ads_name), context.getString(R.string.channel_ads_description), NotificationManager.IMPORTANCE_DEFAULT, ordersSoundUri);
        // The remaining channels use high importance, so they can make a sound and show as
        // heads-up notifications.
        ordersSoundUri = parseSoundUri(SoundPlayer.getSoundUri(context, (String) channelSounds.get("IMPORTANT.POWER_SAVE")));
        NotificationChannels.createChannelWithSound(context, "IMPORTANT.POWER_SAVE", context.getString(R.string.channel_power_save), context.getString(R.string.channel_power_save_description), NotificationManager.IMPORTANCE_HIGH, ordersSoundUri);

        ordersSoundUri = parseSoundUri(SoundPlayer.getSoundUri(context, (String) channelSounds.get("IMPORTANT.CHAT_ORDER")));
        // The chat-order channel is the only one created with a badge shown.
        NotificationChannels.createChannelFull(context, "IMPORTANT.CHAT_ORDER", context.getString(R.string.channel_chat_order_name), context.getString(R.string.channel_chat_order_description), NotificationManager.IMPORTANCE_HIGH, ordersSoundUri, true);

        ordersSoundUri = parseSoundUri(SoundPlayer.getSoundUri(context, (String) channelSounds.get("PUSH")));
        NotificationChannels.createChannelWithSound(context, "PUSH", context.getString(R.string.channel_push), context.getString(R.string.channel_push_description), NotificationManager.IMPORTANCE_HIGH, ordersSoundUri);

        ordersSoundUri = parseSoundUri(SoundPlayer.getSoundUri(context, (String) channelSounds.get("IMPORTANT.PRE_ORDER")));
        NotificationChannels.createChannelWithSound(context, "IMPORTANT.PRE_ORDER", context.getString(R.string.channel_pre_order), context.getString(R.string.channel_pre_order_description), NotificationManager.IMPORTANCE_HIGH, ordersSoundUri);

        ordersSoundUri = parseSoundUri(SoundPlayer.getSoundUri(context, (String) channelSounds.get("INCOMING_ORDERS")));
        NotificationChannels.createChannelWithSound(context, "INCOMING_ORDERS", context.getString(R.string.channel_orders), context.getString(R.string.channel_orders_description), NotificationManager.IMPORTANCE_HIGH, ordersSoundUri);

        return true;
    }
}
