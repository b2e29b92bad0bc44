/*
 * Callback contract for chat events: a message under a topic, a message removed by id, a channel
 * joined.
 */
package app.chat.listener;

import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMessage;

public interface ChatListener {
    void onMessage(String topic, ChatMessage message);
    void onMessageRemoved(String topic, String id);
    void onChannelJoined(ChatChannel channel);
}
