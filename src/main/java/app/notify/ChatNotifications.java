/*
 * Shows and cancels one status bar notification per chat channel, for channels whose group is
 * "order" or "global". show and showWithTitle pick the channel's tag and number, then build the
 * notification: a platform MessagingStyle one on API 28 and above, or a NotificationCompat one
 * below. They post it under the id NotificationHelper derives from tag and number, and hide
 * cancels that same id. Both builders attach a tap intent that deep-links into the channel's
 * screen. They also attach a reply action that delivers its RemoteInput result to SkatService with
 * action "chat.reply" and the channel key.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavDeepLinkBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import app.util2.AppUtils;
import app.util2.LogUtils;
import app.util2.NotificationChannels;

import currency.SoundPlayer;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMessage;
import su.zenlebex.client54_deliveio.service.SkatService;

public abstract class ChatNotifications {

    // returns numeric identifier of given channel
    public static int getChannelNumber(@NonNull ChatChannel channel) {
       // Order channels use their id parsed as a decimal integer, which throws
       // NumberFormatException for any other text. A null group throws NullPointerException in
       // this switch.
       switch(channel.getGroup()) {
           case "order":
               return Integer.parseInt(channel.getId());
           case "global":
               if (AppUtils.isBlank(channel.getId())) {
                   return 0;
               }
               else {
                   // crc32 of the string
                   CRC32 crc32 = new CRC32();
                   // getBytes uses the platform default charset. getValue is an unsigned 32-bit
                   // value held in a long, so the int cast can be negative; RangeIdMapper later
                   // folds it with Math.abs.
                   crc32.update(channel.getId().getBytes());
                   return (int) crc32.getValue();
               }
       }

       // invalid
       return 0;
    }

    /**
     * Builds the API 28+ notification, shown from the operator's point of view, with one cached
     * Person per sender. Messages with no sender or an empty sender id are left out of the style,
     * while setNumber still counts the whole list.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    @NonNull
    private static Notification buildNotification(@NonNull Context context, @NonNull ChatChannel chatChannel, @NonNull List<ChatMessage> messages, @Nullable String title) {
        int id;
        boolean isGroup = false;
        Person operator;
        // Caches one Person per sender id, so repeated messages from the same sender reuse one
        // name and icon.
        Map<String, Person>aboutMessages = new HashMap<>();
        Notification.MessagingStyle messagingStyle = null;

        // The channel's own notification id, so each channel uses its own request code for its
        // reply intent.
        id = NotificationHelper.getNotificationId(getChannelTag(chatChannel), getChannelNumber(chatChannel));
        switch (chatChannel.getGroup()) {
            case "order":
            {
                // Order chats are always group conversations; a blank caller title is replaced by
                // the order chat name.
                isGroup = true;
                if (AppUtils.isBlank(title))
                    title = context.getResources().getString(R.string.channel_chat_order_name);
                break;
            }
            case "global":
            {
                if (AppUtils.isBlank(title))
                    title = context.getResources().getString(R.string.navigation_chat);

                // Only the global channel with id "0" is flagged as a group conversation; getId
                // must not be null here, or equals throws.
                if (chatChannel.getId().equals("0"))
                    isGroup = true;
                break;
            }
            default:
            {
                // Other groups drop any caller title and get no tap action, since
                // buildContentIntent returns null for them.
                title = null;
                isGroup = true;
                break;
            }
        }

        // to launch
        PendingIntent pendingIntent = buildContentIntent(context, chatChannel);

        // the user on whose behalf replies are sent
        operator = PersonBuilders.newPersonBuilder()
                .setIcon(Icon.createWithResource(context, R.drawable.icon_fa_car))
                .setName(context.getResources().getText(R.string.chat_reply_name))
                .build();

        // extended messaging notify
        messagingStyle = MessagingStyles.newMessagingStyle(operator);
        messagingStyle.setConversationTitle(title);
        messagingStyle.setGroupConversation(isGroup);
        for (ChatMessage msg: messages) {

            if (msg.getSender() == null) {
                continue;
            }

            // The sender id is cast to String, so a non-String id throws ClassCastException and a
            // null id throws NullPointerException at isEmpty.
            String senderId = (String) msg.getSender().getId();
            if (senderId.isEmpty()) {
                continue;
            }

            // one person per sender
            if (!aboutMessages.containsKey(senderId)) {
                Person.Builder personBuilder = PersonBuilders.newPersonBuilder()
                        .setName(msg.getSender().getDisplayName());

                // The icon is chosen only when a sender is first seen: driver gets the car,
                // operator the headset, and anyone else the user icon. A null group throws in this
                // switch.
                switch (msg.getSender().getGroup()) {
                    case "driver":
                        personBuilder.setIcon(Icon.createWithResource(context, R.drawable.icon_fa_car));
                        break;
                    case "operator":
                        personBuilder.setIcon(Icon.createWithResource(context, R.drawable.icon_fa_headset));
                        break;
                    default:
                        personBuilder.setIcon(Icon.createWithResource(context, R.drawable.icon_fa_user));
                        break;
                }

                // create
                aboutMessages.put(senderId, personBuilder.build());
            }

            Person sender = aboutMessages.get(senderId);
            // Each message keeps its own timestamp and the cached Person for its sender.
            Notification.MessagingStyle.Message notifyMsg = MessagingMessages.newMessage(msg.getText(), msg.getTimestamp(), sender);
            messagingStyle.addMessage(notifyMsg);
        }

        // reply action
        RemoteInput replyInput = new RemoteInput.Builder("chat.input.reply")
                .setLabel(context.getResources().getString(R.string.chat_reply_placeholder))
                .build();

        // The reply goes to SkatService. The chat.id extra carries the channel key alongside the
        // RemoteInput text stored under chat.input.reply.
        Intent replyIntent = new Intent(context, SkatService.class);
        replyIntent.setAction("chat.reply");
        replyIntent.putExtra("chat.id", (String) chatChannel.getKey());

        PendingIntent replyPendingIntent = null;
        // From API 31 a PendingIntent must declare its mutability, and a reply intent must be
        // mutable so the system can add the typed text to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // With a per-channel request code, FLAG_UPDATE_CURRENT only refreshes this channel's
            // reply intent. FLAG_ONE_SHOT allows a single send.
            replyPendingIntent =
                    PendingIntent.getService(
                            context,
                            id,
                            replyIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            replyPendingIntent =
                    PendingIntent.getService(
                            context,
                            id,
                            replyIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification.Action action =
                ActionBuilders.newAction(
                    Icon.createWithResource(context, android.R.drawable.ic_menu_send),
                    context.getResources().getString(R.string.chat_reply),
                    replyPendingIntent)
                .addRemoteInput(replyInput)
                .build();

        // The chat sound is looked up under the key sound:channel:chat:order for every group,
        // global included.
        Uri soundRef = NotificationChannels.parseSoundUri(SoundPlayer.getSoundUri(context, "sound:channel:chat:order"));

        // Posted on the IMPORTANT.CHAT_ORDER channel for every chat group; auto-cancel removes it
        // once tapped.
        return NotificationBuilders
                .newBuilder(context, "IMPORTANT.CHAT_ORDER")
                .setSmallIcon(NotificationHelper.getSmallIconRes())
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setSmallIcon(NotificationHelper.getSmallIconRes())
                .setColor(getBackgroundColor(context))
                .setContentIntent(pendingIntent)
                .setStyle(messagingStyle)
                .setNumber(messages.size())
                .setSound(soundRef)
                .setAutoCancel(true)
                .addAction(action)
                .build();
    }

    private static int getBackgroundColor(@NonNull Context context) {
        return ContextCompat.getColor(context, R.color.mainBackground);
    }

    /**
     * Returns a deep link into the order chat screen, with orderId, for order channels, and into
     * the global chat screen for global channels. Any other group gets null, which leaves the
     * notification without a tap action.
     */
    @Nullable
    private static PendingIntent buildContentIntent(@NonNull Context context, @NonNull ChatChannel chatChannel) {
        PendingIntent pendingIntent = null;
        switch (chatChannel.getGroup()) {
            case "order":
            {
                // to open related order
                Bundle arguments = new Bundle();
                // Throws NumberFormatException if the order channel id is not a decimal integer,
                // the same as getChannelNumber.
                arguments.putInt("orderId", Integer.parseInt(chatChannel.getId()));

                pendingIntent = new NavDeepLinkBuilder(context)
                        .setGraph(R.navigation.main)
                        .setDestination(R.id.orderChatChannelFragment)
                        .setArguments(arguments)
                        .createPendingIntent();

                break;
            }
            case "global":
            {
                // to open global chat
                pendingIntent = new NavDeepLinkBuilder(context)
                        .setGraph(R.navigation.main)
                        .setDestination(R.id.globalChatChannelFragment)
                        .createPendingIntent();

                break;
            }
        }
        return pendingIntent;
    }

    /**
     * Builds the pre-API 28 notification with NotificationCompat. The title is always the
     * formatted order number, and every message is added by sender name without filtering. The
     * collapsed view shows the last message's sender and text.
     */
    @Nullable
    private static Notification buildLegacyNotification(@NonNull Context context, @NonNull ChatChannel chatChannel, @NonNull List<ChatMessage> messages) {
        // Uses the same id as the API 28 path, so the reply intent's request code matches the
        // posted notification id.
        int id = NotificationHelper.getNotificationId(getChannelTag(chatChannel), getChannelNumber(chatChannel));
        // Formats the channel's target id.
        String title = String.format(context.getResources().getString(R.string.order_number), chatChannel.getId());

        PendingIntent pendingIntent = buildContentIntent(context, chatChannel);

        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(context.getResources().getText(R.string.chat_reply_name));
        messagingStyle.setConversationTitle(title);
        messagingStyle.setGroupConversation(true);

        for (ChatMessage msg: messages) {
            messagingStyle.addMessage(new NotificationCompat.MessagingStyle.Message(msg.getText(), msg.getTimestamp(), msg.getSenderName()));
        }

        // reply action remote input
        androidx.core.app.RemoteInput replyInput = new androidx.core.app.RemoteInput.Builder("chat.input.reply")
                .setLabel(context.getResources().getString(R.string.chat_reply_placeholder))
                .build();

        // reply action
        Intent replyIntent = new Intent(context, SkatService.class);
        replyIntent.setAction("chat.reply");
        replyIntent.putExtra("chat.id", (String) chatChannel.getKey());

        PendingIntent replyPendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            replyPendingIntent =
                    PendingIntent.getService(
                            context,
                            id,
                            replyIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            replyPendingIntent =
                    PendingIntent.getService(
                            context,
                            id,
                            replyIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Action actionLegacy = new NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_send,
                context.getResources().getString(R.string.chat_reply),
                replyPendingIntent)
                .addRemoteInput(replyInput)
                .build();

        // The last message in the list becomes the title, text and ticker; an empty list would
        // throw IndexOutOfBoundsException here, which showWithTitle prevents.
        ChatMessage numbered = messages.get(messages.size() - 1);
        // newChannelBuilder sets the alarm category when the channel has a sound; this chain then
        // overrides it with CATEGORY_MESSAGE.
        return NotificationHelper
                .newChannelBuilder(context, "IMPORTANT.CHAT_ORDER")
                .setColor(getBackgroundColor(context))
                .setContentIntent(pendingIntent)
                .setContentInfo("#" + chatChannel.getId())
                .setStyle(messagingStyle)
                .setNumber(messages.size())
                .setAutoCancel(true)
                .addAction(actionLegacy)
                .setContentTitle(numbered.getSenderName())
                .setContentText(numbered.getText())
                .setTicker(numbered.getText())
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .build();
    }

    /**
     * Maps a channel group to its NotificationHelper id group: order to "2" (ids 1000000 to
     * 1999999) and global to "1002" (ids 2000000 to 2999999). Any other group maps to null, which
     * show and hide treat as nothing to do.
     */
    @Nullable
    private static String getChannelTag(@NonNull ChatChannel chatChannel) {
        String tag = null;
        // based on group ID specify one-per ID
        switch (chatChannel.getGroup()) {
            case "order":
                tag = "2";
                break;
            case "global":
                tag = "1002";
                break;
        }
        return tag;
    }

    // hides StatusBar notification
    public static void hide(@Nullable Context context, @Nullable ChatChannel chatChannel) {
        if (context == null || chatChannel == null) return;
        String tag = getChannelTag(chatChannel);
        if (tag != null) {
            // The id is computed exactly as in showWithTitle, from the same tag and channel
            // number, so cancel hits the notification that was posted.
            int id = getChannelNumber(chatChannel);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NotificationHelper.getNotificationId(tag, id));

            LogUtils.logWarning("ChatNotifications", chatChannel.getGroup() + " hide");
        }
    }

    public static void show(@Nullable Context context, @NonNull ChatChannel chatChannel, @Nullable List<ChatMessage> messages) {
        showWithTitle(context, chatChannel, messages, null);
    }

    public static void showWithTitle(@Nullable Context context, @NonNull ChatChannel chatChannel, @Nullable List<ChatMessage> messages, @Nullable String title) {
        // A null or empty list posts nothing and leaves any existing notification for the channel
        // in place.
        if (messages == null || messages.size() == 0) return;

        String tag = getChannelTag(chatChannel);
        // Groups without a tag are skipped, with no posting and no log.
        if (tag != null) {
            int id = getChannelNumber(chatChannel);

            Notification notification;
            // Platform Person and MessagingStyle need API 28, so older devices get the
            // NotificationCompat version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) // PIE
                notification = buildNotification(context, chatChannel, messages, title);
            else
                notification = buildLegacyNotification(context, chatChannel, messages);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under an id already in use replaces that channel's previous notification
            // rather than adding a second one. The list passed in is therefore everything the
            // notification shows.
            notificationManager.notify(NotificationHelper.getNotificationId(tag, id), notification);

            LogUtils.logWarning("ChatNotifications", chatChannel.getGroup() + " show");
        }
    }
}
