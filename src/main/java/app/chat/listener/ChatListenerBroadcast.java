/*
 * Fans each chat event out twice: first to the ChatCallback list taken from the SkatBroadcaster
 * via snapshotListeners, then as a Bundle emitted on the "ChatEventStream" of the EventManager.
 * Every handler loops over the snapshot, catches and prints any exception a callback throws so
 * later callbacks still run, and calls endBroadcast before emitting. Event code 1 carries a joined
 * "channel", 2 a new "message", and 3 a "channelId"/"messageId" pair for a removed or superseded
 * message.
 */
package app.chat.listener;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Locale;

import app.storage.AppStorage;
import app.util2.LogUtils;
import events.EventManager;

import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMessage;
import su.zenlebex.client54_deliveio.service.ChatCallback;
import su.zenlebex.client54_deliveio.service.SkatBroadcaster;

public class ChatListenerBroadcast implements ChatListener {

    private AppStorage store;
    private EventManager eventStream;
    private SkatBroadcaster service;

    public ChatListenerBroadcast(AppStorage store, EventManager eventStream, SkatBroadcaster service) {
        this.store = store;
        this.eventStream = eventStream;
        this.service = service;
    }

    @Override
    public void onMessage(String topic, ChatMessage chatMessage) {
        // Messages whose channel id begins with "order|" are also logged with topic, key, delivery
        // status, sender id (or "null" when there is no sender) and text; dispatch happens for
        // every message either way.
        if(chatMessage.getChannelId().startsWith("order|")) {
            LogUtils.logInfo("ChatListenerBroadcast", String.format(Locale.US,
                    "Order message id: %s -> %s\n%d-[%s]: %s",
                    topic, chatMessage.getKey(), chatMessage.getDeliveryStatus(),
                    chatMessage.getSender() != null ? chatMessage.getSender().getId() : "null",
                    chatMessage.getText()));
        }

        dispatchMessage(topic, chatMessage);
    }

    @Override
    public void onMessageRemoved(String topic, String id) {
        // Removal is reported through onStatus(topic, id), the same callback dispatchMessage uses
        // for a superseded message, so callbacks see both through one path.
        final ArrayList<ChatCallback> l = service.snapshotListeners();
        for(ChatCallback callback: l) {
            try {
                callback.onStatus(topic,id);
            } catch (Exception e) {e.printStackTrace();}
        }
        // endBroadcast runs once after the whole loop, outside the per-callback try, so it is
        // reached even when callbacks throw.
        service.endBroadcast();

        final Bundle b = new Bundle();
        b.putString("channelId", topic);
        b.putString("messageId", id);
        eventStream.emit("ChatEventStream", 3, b);
    }

    @Override
    public void onChannelJoined(ChatChannel channel) {
        LogUtils.logInfo("ChatListenerBroadcast", "Joined #" + channel.getId() + " channel");

        final ArrayList<ChatCallback> l = service.snapshotListeners();
        for(ChatCallback callback: l) {
            try {
                callback.onChannel(channel);
            } catch (Exception re) {re.printStackTrace();}
        }
        // Every snapshot is closed by endBroadcast after its callbacks, so the next broadcast can
        // begin.
        service.endBroadcast();

        final Bundle b = new Bundle();
        b.putParcelable("channel", channel);
        eventStream.emit("ChatEventStream", 1, b);
    }

    /**
     * Topic is compared with the message key; when they differ, topic is the older id this message
     * supersedes. For topic "tmp1" and key "m42", each callback gets onMessage and then
     * onStatus(channelId, "tmp1"), and event 3 with messageId "tmp1" is emitted before event 2.
     * When topic equals the key, only onMessage and event 2 happen.
     */
    public void dispatchMessage(String topic, ChatMessage chatMessage) {
        final ArrayList<ChatCallback> l = service.snapshotListeners();
        for(ChatCallback callback: l) {
            try {
                callback.onMessage(chatMessage);

                if(!chatMessage.getKey().equals(topic))
                    callback.onStatus(chatMessage.getChannelId(), topic);

            } catch (Exception e) {e.printStackTrace();}
        }
        service.endBroadcast();

        // Уведомляем всех подписчиков о получении сообщения
        if(!chatMessage.getKey().equals(topic)) {
            final Bundle b = new Bundle();
            b.putString("channelId", chatMessage.getChannelId());
            b.putString("messageId", topic);
            eventStream.emit("ChatEventStream", 3, b);
        }

        // Event 2 is emitted for every message and always after any event 3.
        final Bundle b = new Bundle();
        b.putParcelable("message", chatMessage);
        eventStream.emit("ChatEventStream", 2, b);
    }

}
