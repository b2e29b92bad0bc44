/*
 * Persists chat events into AppStorage.chatMessages: an incoming message goes through
 * replaceMessage with its topic, a removal deletes by id, and channel joins store nothing.
 */
package app.chat.listener;

import app.storage.AppStorage;
import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMessage;

public class ChatListenerSave implements ChatListener {

    private AppStorage store;

    public ChatListenerSave(AppStorage store) {
        this.store = store;
    }

    @Override
    public void onMessage(String topic, ChatMessage message) {
        LogUtils.logInfo("ChatListenerSave", "Message: " + message.getKey());
        // topic names the stored entry this message replaces; the message is stored under its own
        // key.
        store.chatMessages.replaceMessage(topic, message);
    }

    @Override
    public void onMessageRemoved(String topic, String id) {
        LogUtils.logInfo("ChatListenerSave", "Message removed: " + id);
        // Deletes by the message id, not by the topic, which only names the channel here.
        store.chatMessages.remove(id);
    }

    /**
     * Left empty because joining a channel has nothing to persist.
     */
    @Override
    public void onChannelJoined(ChatChannel channel) {

    }
}
