/*
 * Handles the chat commands the service delivers as SkatCommand objects, and drives the chat's
 * outgoing side. onCommand dispatches by command name to a handler that parses the JSON in the
 * first parameter, stores channels and messages through AppStorage, sets a delivery status and
 * passes the message to every registered ChatListener. Outgoing messages go through
 * sendChatMessage, which uses SMS for the global channel, CHATSEND for channels with a stored
 * entity, or otherwise CHATINIT plus a stored pending message that onSubscribed later resends.
 * openChannel and onReceived share receivedIds and confirmedIds, so a message already acknowledged
 * or still awaiting acknowledgement is not sent CHATRCV again.
 */
package su.zenlebex.client54_deliveio.service;

import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.listener.ChatListener;
import app.chat.listener.ChatListenerBroadcast;
import app.chat.listener.ChatListenerSave;
import app.db.entity.ChannelEntity;
import app.db.entity.ChatEntity;
import app.notify.ChatNotifications;
import app.storage.AppStorage;
import app.util2.AppUtils;
import app.util2.MessageSender;
import app.skat.net.SkatClient;
import util.DateUtils;

import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMember;
import su.zenlebex.client54_deliveio.model.ChatMessage;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.SkatCommand;
import su.zenlebex.client54_deliveio.model.User;

/**
 * Extends the binder stub, so this object is itself a CommandCallback that the service can
 * register and invoke.
 */
public class ChatCallbackHandler extends CommandCallback.CommandCallbackStub {
    private final SkatService service;
    private final AppStorage dataSource;
    /**
     * Every event is passed to these listeners in registration order; each call is wrapped in
     * try/catch so a failing listener does not stop the rest.
     */
    private final List<ChatListener> listeners;
    /**
     * Maps the request number of each outstanding CHATRCV to the key of the message it
     * acknowledges; openChannel fills it and onReceived drains it.
     */
    private final Map<String, String> receivedIds;
    /**
     * Maps a request number to the local message awaiting its CHATSEND result; onSendResult
     * removes the entry when the answer arrives.
     */
    private final Map<String, ChatMessage> pendingSends;
    /**
     * Holds the keys of messages whose CHATRCV was answered; openChannel skips them, and nothing
     * in this class removes entries.
     */
    private final Set<String> confirmedIds;

    public ChatCallbackHandler(final SkatService service, final AppStorage dataSource) {
        this.listeners = new ArrayList<>();
        this.pendingSends = new HashMap<>();
        this.receivedIds = new HashMap<>();
        this.confirmedIds = new HashSet<>();

        this.service = service;
        this.dataSource = dataSource;
        // Listeners are called in this order, so the save listener handles each event before the
        // broadcast listener does.
        addListener(new ChatListenerSave(dataSource));
        addListener(new ChatListenerBroadcast(dataSource, service.stateBroadcaster, service.alarmCallbacks2));

        // Registration comes after both listeners exist, so a command arriving right after
        // registration already reaches them.
        service.commandCallbacks.register(this);
    }

    private ChatChannel parseChannel(JSONObject jsonObject) {
        return parseChannelWithSender(jsonObject, null);
    }

    /**
     * The optional jsonSender becomes the channel's sender before saving. The method returns what
     * saveChannel returns, not the parsed object, so callers keep working with the stored channel.
     */
    private ChatChannel parseChannelWithSender(JSONObject jsonObject, JSONObject jsonSender) {
        ChatChannel channel = new ChatChannel(jsonObject);
        if (jsonSender != null) {
            channel.setSender(new ChatMember(jsonSender));
        }
        return storeChannel(channel);
    }

    private ChatChannel storeChannel(ChatChannel channel) {
        return dataSource.chatChannels.saveChannel(channel);
    }

    /**
     * Builds the message, links it to the channel's key, replaces any stored copy under the
     * message's key, and returns the result of mergeMessage, which callers then modify and
     * broadcast.
     */
    private ChatMessage parseMessage(ChatChannel channel, JSONObject jsonMessage, JSONObject jsonSender) {
        ChatMessage message = new ChatMessage(jsonMessage);
        if (jsonSender != null) {
            message.setSender(new ChatMember(jsonSender));
        }
        message.setChannelId((String) channel.getKey());
        dataSource.chatMessages.replaceMessage((String) message.getKey(), message);
        return dataSource.chatMessages.mergeMessage(message);
    }

    /**
     * CHATDELIVERED
     */
    private void onDelivered(SkatCommand skatCommand) throws JSONException {
        // Parameter 0 holds a JSON object with channel, message and sender entries; getJSONObject
        // throws JSONException if any is missing, which ends the handler inside onCommand's catch.
        JSONObject json = new JSONObject((String) skatCommand.getParams().get(0));
        ChatChannel channel = parseChannel(json.getJSONObject("channel"));
        ChatMessage message = parseMessage(channel, json.getJSONObject("message"), json.getJSONObject("sender"));
        // Status 2 is applied after the storage calls in parseMessage have run; listeners receive
        // the message carrying it.
        message.setDeliveryStatus(2);

        for (ChatListener listener : listeners) {
            try {
				listener.onMessage(message.getChannelId(), message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onHistory(SkatCommand skatCommand) throws JSONException {

        // The parameters are positional: 0 is the channel group, 1 its id, and 2 a JSON array
        // string whose entries each hold a message and a sender object.
        ChatChannel chatChannel = new ChatChannel();
        chatChannel.setGroup((String) skatCommand.getParams().get(0));
        chatChannel.setId((String) skatCommand.getParams().get(1));

        chatChannel = storeChannel(chatChannel);

        JSONArray messages = new JSONArray((String) skatCommand.getParams().get(2));
        for (int i = 0; i < messages.length(); i++) {
            JSONObject json = messages.getJSONObject(i);

            // Unlike parseMessage, this path writes no history entry to storage itself; each entry
            // only goes to the listeners.
            ChatMessage message = new ChatMessage(json.getJSONObject("message"));
            message.setSender(new ChatMember(json.getJSONObject("sender")));
            message.setChannelId((String) chatChannel.getKey());

            for (ChatListener listener : listeners) {
                try {
                    listener.onMessage(message.getChannelId(), message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // One notification is shown for the whole batch, even when the array is empty.
        showNotification(chatChannel);
    }

    private void onInit(SkatCommand skatCommand) {
        /* noop */
    }

    private void onChatMessage(final SkatCommand skatCommand) throws JSONException {
        JSONObject json = new JSONObject((String) skatCommand.getParams().get(0));
        ChatChannel chatChannel = parseChannel(json.getJSONObject("channel"));

        // Если получатель отличается от участника канала, обновляем канал
        if (json.has("recipient") && !json.isNull("recipient")) {
            ChatMember recipient = new ChatMember(json.getJSONObject("recipient"));

            // chatChannel.getSender() must be non-null here, or the comparison throws
            // NullPointerException, which onCommand does not catch.
            if (!chatChannel.getSender().getKey().equals(recipient.getKey())) {
                chatChannel.setSender(recipient);
                dataSource.chatChannels.save(chatChannel.data);
            }
        }

        ChatMessage message = parseMessage(chatChannel, json.getJSONObject("message"), json.getJSONObject("sender"));

        // Incoming messages get status 1, the same value a successful CHATSEND answer sets.
        message.setDeliveryStatus(1);

        for (ChatListener listener : listeners) {
            try {
                listener.onMessage(message.getChannelId(), message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A notification appears only when the message's sender differs from the channel's sender,
        // which after the recipient check matches the recipient whenever one is present.
        if (!message.getSender().equals(chatChannel.getSender())) {
            showNotification(chatChannel);
        }
    }

    /**
     * CHATRCV
     */
    private void onReceived(SkatCommand skatCommand) {
        // Only request numbers recorded by openChannel are acted on. For example, if openChannel
        // stored R7 for m1, a CHATRCV with request number R7 removes that entry, adds m1 to
        // confirmedIds and announces m1 again with status 2.
        if (this.receivedIds.containsKey(skatCommand.getRequestNumber())) {
            String id = this.receivedIds.remove(skatCommand.getRequestNumber());
            if (id != null) {
                this.confirmedIds.add(id);
                // A key with no stored entity is still added to confirmedIds, but no listener
                // hears about it.
                ChatEntity messageEntity = (ChatEntity) this.dataSource.chatMessages.get(id);
                if (messageEntity != null) {
                    ChatMessage message = new ChatMessage(messageEntity);
                    message.setDeliveryStatus(2);
                    for (ChatListener listener : listeners) {
                        try {
                            listener.onMessage(message.getChannelId(), message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * CHATSEND
     */
    private void onSendResult(SkatCommand skatCommand) throws JSONException {
        JSONObject json = new JSONObject((String) skatCommand.getParams().get(0));
        ChatMessage resultMessage = new ChatMessage(json.getJSONObject("message"));

        // A reply whose request number was never stored in pendingSends is parsed and then
        // dropped.
        if (this.pendingSends.containsKey(skatCommand.getRequestNumber())) {
            ChatMessage message = (this.pendingSends.remove(skatCommand.getRequestNumber()));
            if (message != null) {
                // The channel id is captured before fromJson overwrites the message's fields from
                // the server's copy, so listeners get the id held before the merge.
                String cId = message.getChannelId();
                message.fromJson(resultMessage.toJson());
                message.setDeliveryStatus(1);

                for (ChatListener listener : listeners) {
                    try {
                        listener.onMessage(cId, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * CHATSENDFAIL
     */
    private void onSendFailed(SkatCommand skatCommand) throws JSONException {
        JSONObject json = new JSONObject((String) skatCommand.getParams().get(0));
        // The channel is parsed and saved first; the error branch only changes its closed flag and
        // tells the listeners.
        ChatChannel channel = parseChannel(json.getJSONObject("channel"));
        if (json.has("error")) {
            JSONObject error = json.getJSONObject("error");
            // A missing type throws JSONException, which onCommand catches, and the failed message
            // below is then never reported.
            if (error.getString("type").equals("ChannelDoesNotExist")) {
                // Канал не существует на сервере - сбрасываем признак подписки
                channel.setClosed(false);

                for (ChatListener listener : listeners) {
                    try {
                        listener.onChannelJoined(channel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // With a null sender, parseMessage leaves the sender as the ChatMessage constructor set
        // it.
        ChatMessage message = parseMessage(channel, json.getJSONObject("message"), null);

        // Status 3 is the same value the CHATSEND callback sets for an error or an unreadable
        // answer.
        message.setDeliveryStatus(3);

        for (ChatListener listener : listeners) {
            try {
                listener.onMessage(message.getChannelId(), message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * CHATSUBSCR
     */
    private void onSubscribed(SkatCommand skatCommand) throws JSONException {
        JSONObject json = new JSONObject((String) skatCommand.getParams().get(0));
        ChatChannel channel = parseChannelWithSender(json.getJSONObject("channel"), json.getJSONObject("sender"));

        // Subscribing sets closed to true and unsubscribing sets it to false; listeners learn of
        // both through onChannelJoined.
        channel.setClosed(true);
        // Without a key, neither the listener calls nor the pending-message resend run.
        if (channel.getKey() != null) {
            for (ChatListener listener : listeners) {
                try {
                    listener.onChannelJoined(channel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String key = ((String) channel.getKey());
            // findUnsent yields a single message, so each CHATSUBSCR resends at most one pending
            // message, through sendChatMessage without forcing a subscription.
            ChatMessage pendingMessage = dataSource.chatMessages.findUnsent(key);

            if (pendingMessage != null) {
                sendMessageToChannel(channel, pendingMessage);
            }
        }
    }

    /**
     * CHATUNSUBSCR
     */
    private void onUnsubscribed(SkatCommand skatCommand) throws JSONException {
        JSONObject json = new JSONObject((String) skatCommand.getParams().get(0));
        // The sender is optional here, unlike in onSubscribed, where a missing sender throws
        // JSONException.
        ChatChannel channel = parseChannelWithSender(json.getJSONObject("channel"), json.has("sender") ? json.getJSONObject("sender") : null);

        channel.setClosed(false);

        for (ChatListener listener : listeners) {
            try {
                listener.onChannelJoined(channel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Основной обработчик команд чата
     */
    @Override
    public synchronized void onCommand(SkatCommand skatCommand) {
        // onCommand and openChannel lock the same monitor, so their updates to receivedIds and
        // confirmedIds never interleave. Each name is tested in a separate if, and only
        // JSONException is caught, so other runtime exceptions reach the caller.
        try {
            if (skatCommand.matchesName("CHATSENDFAIL")) {
                onSendFailed(skatCommand);
            }
            if (skatCommand.matchesName("CHATRCV")) {
                onReceived(skatCommand);
            }
            if (skatCommand.matchesName("CHATSEND")) {
                onSendResult(skatCommand);
            }
            if (skatCommand.matchesName("CHATDELIVERED")) {
                onDelivered(skatCommand);
            }
            if (skatCommand.matchesName("CHATMSG")) {
                onChatMessage(skatCommand);
            }
            if (skatCommand.matchesName("CHATINIT")) {
                onInit(skatCommand);
            }
            if (skatCommand.matchesName("CHATUNSUBSCR")) {
                onUnsubscribed(skatCommand);
            }
            if (skatCommand.matchesName("CHATSUBSCR")) {
                onSubscribed(skatCommand);
            }
            if (skatCommand.matchesName("CHATHISTORY")) {
                onHistory(skatCommand);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addListener(ChatListener listener) {
        // Duplicates are detected by equals, so adding an equal listener a second time leaves a
        // single entry.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * Passes the status string to each listener's onMessageRemoved, with the same per-listener
     * exception guard.
     */
    public void notifyStatus(String channelId, String status) {
        for (ChatListener listener : listeners) {
            try {
                listener.onMessageRemoved(channelId, status);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void notifyMessage(String channelId, ChatMessage chatMessage) {
        for (ChatListener listener : listeners) {
            try {
				listener.onMessage(channelId, chatMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void handleReply(Intent intent) {
        // The method returns quietly when the intent carries no RemoteInput results, no channel
        // id, null or blank reply text, or the id of an unknown channel.
        Bundle data = RemoteInput.getResultsFromIntent(intent);
        if (data == null) {
            return;
        }
        final String channelId = intent.getStringExtra("chat.id");
        if (AppUtils.isBlank(channelId)) {
            return;
        }

        final CharSequence text = data.getCharSequence("chat.input.reply");
        if (text == null) {
            return;
        }
        final String message = text.toString();
        if (AppUtils.isBlank(message)) {
            return;
        }

        ChatChannel channel = this.dataSource.chatChannels.getChannel(channelId);
        if (channel == null) {
            return;
        }
        // Opening the channel first hides its notification and acknowledges its messages; the
        // reply is then sent with forceSubscribe false.
        openChannel(channel);
        ChatMessage chatMessage = new ChatMessage(channel, message);
        sendChatMessage(channel, chatMessage, false);
    }

    public void sendMessageToChannel(ChatChannel channel, ChatMessage chatMessage) {
        sendChatMessage(channel, chatMessage, false);
    }

    public void sendChatMessage(ChatChannel channel, final ChatMessage chatMessage, boolean forceSubscribe) {
        // The timestamp, channel key and channel sender are set before the branch, so the SMS path
        // overwrites the last two.
        chatMessage.setTimestamp(DateUtils.toLocalTimestamp(new Date().getTime()));
        chatMessage.setChannelId((String) channel.getKey());
        chatMessage.setSender(channel.getSender());

        if (channel.getGroup().equals("global")) {
            // Обработка SMS, у нее особый канал
            String orderId = channel.getId();

            // orderId was read before setGlobalId, and the message's channel id is assigned again
            // afterwards, so it reflects the key as it stands after that call.
            channel.setGlobalId(ChatChannel.getGlobalChannelId());
            chatMessage.setChannelId((String) channel.getKey());

            User user = this.service.getCurrentUser();

            ChatMember sender = new ChatMember();
            sender.setName(user != null ? user.getCode() : null);
            sender.setGroup("driver");
            sender.setId(sender.getDisplayName());

            chatMessage.setSender(sender);
            // The message id is the string form of the timestamp just set.
            chatMessage.setId(chatMessage.getTimestamp().toString());
            chatMessage.setDeliveryStatus(2);
            
            // Listeners hear the message before the SMS command; the command is sent only when the
            // service has a connection.
            notifyMessage(chatMessage.getChannelId(), chatMessage);
            
            if (this.service.connection != null) {
                SkatClient connection = this.service.connection;
                connection.sendCommand("SMS", orderId, chatMessage.getText());
            }
            return;
        }
        String key = ((String) channel.getKey());
        ChannelEntity dbChannel = (ChannelEntity) dataSource.chatChannels.get(key);

        // A stored entity with a non-null channel counts as subscribed; forceSubscribe true always
        // takes the CHATINIT path instead.
        if (!forceSubscribe && (dbChannel != null && dbChannel.channel != null)) {

            try {
                // Канал уже подписан - посылаем команду нового сообщения CHATSEND
                JSONObject json = new JSONObject();
                json.put("channel", channel.toJsonPartial(true));
                json.put("message", chatMessage.toJsonPartial(true));

                // The channel id is captured as a final local so the asynchronous callback below
                // can address listeners with it.
                final String id = chatMessage.getChannelId();

                this.service.requestJson("CHATSEND", json, new MessageSender() {
                    @Override
                    public void sendWithRecipients(String answer, String error, List recipients) {
                        // With no error, the server's copy of the message is merged in and the
                        // status set to 1. An unparsable answer or any error sets 3. Listeners are
                        // told in every case.
                        if (error == null) {
                            try {
                                JSONObject json = new JSONObject(answer);
                                ChatMessage message = new ChatMessage(json.getJSONObject("message"));
                                chatMessage.fromJson(message.toJson());
                                chatMessage.setDeliveryStatus(1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                chatMessage.setDeliveryStatus(3);
                            }
                        } else {
                            chatMessage.setDeliveryStatus(3);
                        }

                        for (ChatListener listener : listeners) {
                            try {
                                listener.onMessage(id, chatMessage);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                // These listener calls carry the message as it stands when the request is made;
                // the callback makes its own, separate announcement with the outcome.
                for (ChatListener listener : listeners) {
                    try {
                        listener.onMessage(id, chatMessage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Канал еще не подписан - посылаем CHATINIT с данными канала
            JSONObject json = new JSONObject();
            try {
                json.put("channel", channel.toJsonPartial(true));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // CHATINIT carries only the channel; the message waits in storage, added only if
            // absent, until onSubscribed finds it with findUnsent.
            this.service.sendRawCommand("CHATINIT", json.toString(), false);
            // Сохраняем сообщение в ожидании
            this.dataSource.chatMessages.addIfAbsent(chatMessage);
        }
    }

    public void showNotification(ChatChannel channel) {
        // capiotn is passed to ChatNotifications as the title and stays null for any group other
        // than "order".
        String capiotn = null;
        // For "order" channels, the id must be a decimal integer, or parseInt throws
        // NumberFormatException. If no order is found, the title stays null.
        if ("order".equals(channel.getGroup())) {
            Order order = this.dataSource.generalStorage.findOrderById(Integer.parseInt(channel.getId()));
            if (order != null) {
                capiotn = order.toString();
            }
        }

        // The notification receives the full list of stored messages for the channel.
        ChatNotifications.showWithTitle(
                this.service.getApplicationContext(),
                channel,
                this.dataSource.chatMessages.getMessagesOfChannel(channel),
                capiotn
        );
    }

    public synchronized void openChannel(ChatChannel channel) {

        if (channel == null) {
            return;
        }
        // 1. Обновляем канал
        ChatChannel updatedChannel = parseChannel(channel.toJson());
        // 2. Скрываем уведомление канала
        ChatNotifications.hide(this.service, updatedChannel);

        // The SMS channel is detected by comparing with a freshly created global channel's key;
        // its messages never get CHATRCV.
        if (ChatChannel.createGlobal().getKey().equals(updatedChannel.getKey())) {
            // Канал СМС
            List<ChatMessage> messages = dataSource.chatMessages.getUnreadMessages(updatedChannel);
            if (messages == null || messages.size() == 0) {
                return;
            }
            // обновляем статус сообщений
            for (ChatMessage message : messages) {
                // Each unread SMS message gets status 2 and is announced to every listener.
                message.setDeliveryStatus(2);
                for (ChatListener listener : listeners) {
                    try {
                        listener.onMessage(message.getChannelId(), message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return;
        }

        // 3. в остальных случаях посылаем CHATRCV для сообщений канала

        List<ChatMessage> messages = dataSource.chatMessages.getMessagesOfChannel(updatedChannel);
        if (messages == null || messages.size() == 0) {
            return;
        }

        for (ChatMessage message : messages) {
            // для всех сообщений, для которых не было CHATRCV
            if (!this.receivedIds.containsValue((String) message.getKey())
                    && !this.confirmedIds.contains((String) message.getKey())) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("channel", updatedChannel.toJsonPartial(true));
                    jsonObject.put("message", message.toJsonPartial(true));
                    // JSONObject.put with a null value removes the key, so a message without a
                    // sender sends no sender field.
                    jsonObject.put("sender", message.getSender() != null ? message.getSender().toJsonPartial(true) : null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The returned request number is what onReceived later looks up. For example,
                // unacknowledged m1 and m2 yield two commands whose numbers, say R1 and R2, are
                // stored as R1 to m1 and R2 to m2.
                String requestNumber = this.service.sendCommandWithAck("CHATRCV", jsonObject.toString());
                this.receivedIds.put(requestNumber, (String) message.getKey());
            }
        }
    }

}
