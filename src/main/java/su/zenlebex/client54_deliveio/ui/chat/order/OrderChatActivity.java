/*
 * Shows one order's chat and lets the user post to it while chatting is allowed. The order id
 * comes from the "orderId" intent extra, at creation and through onNewIntent, and setChannel turns
 * it into the held channel, preferring the service's copy when a service is bound. When the
 * service connects, the activity registers its chat listener and loads the order and the messages.
 * Both setOrder and channel updates write isActive, which enables the send button and gates
 * sendMessage. The channel and the active flag are saved and restored with the instance state.
 */
package su.zenlebex.client54_deliveio.ui.chat.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Objects;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMessage;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.service.ChatCallback;
import su.zenlebex.client54_deliveio.ui.adapter.ChatMessageAdapter;
import su.zenlebex.client54_deliveio.ui.base.BaseStatusPanelActivity;
import su.zenlebex.client54_deliveio.util.DebouncedClickListener;
import su.zenlebex.client54_deliveio.util.StringUtils;

public class OrderChatActivity extends BaseStatusPanelActivity {
    Handler handler;
    ChatCallback.ChatListener chatListener;

    /**
     * Written by setOrder from the order's chat availability and by channel updates from the
     * channel's own flag, so whichever came last decides. setActive keeps the send button's
     * enabled state equal to it.
     */
    boolean isActive  = false; // Флаг что канал работает в данный момент времени
    ChatMessageAdapter messageAdapter;
    ChatChannel channel;
    /**
     * Null until loadOrder gets a result. While null, the parent intent carries no order id and
     * setOrder has left the chat inactive.
     */
    Order order     = null;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_order_chat;
    }

    @Override
    protected void onServiceConnected2() {
        super.onServiceConnected2();

        try {
            // Registered before the loads below, so channel events that arrive after this point
            // are not missed.
            service.addChatListener(chatListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        loadOrder();
        loadMessages();
    }

    @Override
    protected void onServiceDisconnected2() {
        super.onServiceDisconnected2();

        if (service == null) return;

        try {
            service.removeChatListener(chatListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean shouldUpRecreateTask(Intent targetIntent) {
        // Returning true makes the framework's Up navigation build a fresh task stack from the
        // parent intent instead of returning into the current task.
        return true;
    }

    // Интент возврата в родительскую активность, добавляем к нему идентификатор заказа
    @Override
    public Intent getParentActivityIntent() {
        Intent parentIntent = super.getParentActivityIntent();

        // The id is added only once an order is loaded, so the parent can open that same order.
        if (parentIntent != null && order != null) {
            parentIntent.putExtra("orderId", order.getOrderId());
        }

        return parentIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler(getApplicationContext().getMainLooper());

        // Sending message adapter
        messageAdapter      = new ChatMessageAdapter(this);

        ListView messageList = (ListView) findViewById(R.id.chatMessagesList);
        messageList.setEmptyView(findViewById(R.id.emptyList));
        messageList.setAdapter(messageAdapter);
        registerForContextMenu(messageList);

        // Send button click
        Button sendButton = (Button) findViewById(R.id.sendMessageButton);
        sendButton.setOnClickListener(new DebouncedClickListener(1000L) {
            @Override
            public boolean onDebouncedClick(View view) {
                // Sending message to pool
                EditText messageText = (EditText) findViewById(R.id.messageEditText);
                // sendMessage runs before the field is cleared. On a remote failure it posts a
                // runnable that puts the text back, and that runnable runs after this setText("")
                // so the typed text survives.
                sendMessage(messageText.getText().toString());
                messageText.setText("");

                return true;
            }
        });

        // Создаем листенер изменения данных чата
        initChatListener();

        // The launching intent takes the same path as later intents, so the channel is opened from
        // its extra whether the activity is new or reused.
        onNewIntent(getIntent());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId()==R.id.chatMessagesList) {
            // Пункт повтора только для сообщений со статусом 3
            AdapterView.AdapterContextMenuInfo tmpInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The cast relies on the ListView supplying AdapterContextMenuInfo for its rows. The
            // position picks the pressed message from the adapter.
            ChatMessage message = (ChatMessage) messageAdapter.getItem(tmpInfo.position);

            if (message.getStatus()==3) {
                menu.add(0, 1, 0, getText(R.string.chat_menu_repeat));
            }
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) return;
        // Any intent with extras opens an order chat. If "orderId" itself is absent, getInt yields
        // 0 and the chat for order 0 is opened.
        if (intent.getExtras()!=null) {
            openOrderChat(intent.getExtras().getInt("orderId"));
        }
    }

    // Восстанавливаем значения при возврате из того состояния, когда активность нужно было выгрузить из памяти
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        ChatChannel channel = savedInstanceState.getParcelable("channel");
        // A restored state without a saved channel throws NullPointerException here instead of
        // leaving the activity with no channel.
        Objects.requireNonNull(channel);

        setChannel(channel);
        // setActive re-applies the send button state along with the restored flag.
        setActive(savedInstanceState.getBoolean("isActive"));
    }

    // Сохраняем значения, которые необходимо восстановить
    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putParcelable("channel", channel);
        state.putBoolean("isActive", isActive);

        super.onSaveInstanceState(state);
    }

    public void initChatListener() {
        chatListener = new ChatCallback.ChatListener() {
            @Override
            public void onNewMessage(ChatMessage message) {
                // Events are matched by exact channel id, and adapter changes are posted to the
                // main-looper handler.
                if (!message.getChannelId().equals(channel.getId())) return;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (messageAdapter==null) return;
                        messageAdapter.addMessage(message);
                        markChannelRead();
                    }
                });
            }

            // Обновление данных чата, таких как поле активности
            @Override
            public void onChannelUpdated(ChatChannel updatedChannel) {
                if (!updatedChannel.getId().equals(channel.getId())) return;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the update's data is copied into the held channel object, and
                        // isActive then follows that channel's new flag.
                        channel.setData(updatedChannel.getData());
                        setActive(channel.isActive());
                    }
                });
            }

            @Override
            public void onMessageDigest(String channelId, String digest) {
                if (!channelId.equals(channel.getId())) return;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (messageAdapter==null) return;
                        messageAdapter.applyDigest(digest);
                    }
                });
            }
        };
    }

    public void loadMessages() {
        if (service == null) return;
        if (channel == null) return;

        try {
            // Replaces the adapter's list with the service's messages. A RemoteException leaves
            // the list unchanged and the channel unread.
            List<ChatMessage> channels = service.getChatMessages(channel);
            messageAdapter.setMessages(channels);

            // Отмечаем канал как прочитанный
            markChannelRead();
        } catch (RemoteException ignore) {}
    }

    protected void loadOrder() {
        if (service == null) return;

        try {
            // The channel's object id must parse as an int, or Integer.parseInt throws
            // NumberFormatException. A RemoteException keeps the current order.
            setOrder(service.getOrder(Integer.parseInt(channel.getObjectId())));
        } catch (RemoteException ignore) {}
    }

    public void markChannelRead() {
        if (service == null) return;

        try {
            service.markChannelRead(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void sendMessage(String messageText) {
        // Проверяем можем ли отправлять сообщение в этот момент времени
        if (!isActive || service == null) {
            Toast.makeText(this, getResources().getText(R.string.chat_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }

        // Проверяем не пустое ли содержимое
        if (StringUtils.isEmpty(messageText)) {
            Toast.makeText(this, getResources().getText(R.string.enter_message), Toast.LENGTH_SHORT).show();
            return;
        }

        ChatMessage message = new ChatMessage(channel, messageText);
        try {
            service.sendChatMessage(channel, message, false);
        } catch (RemoteException e) {
            // A failed send shows the same message as an inactive channel and restores the text
            // into the field.
            Toast.makeText(this, getResources().getText(R.string.chat_unavailable), Toast.LENGTH_SHORT).show();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((EditText) findViewById(R.id.messageEditText)).setText(messageText);
                }
            });
        }
    }

    // Устанавливаем канал, по возможности берем его актуальную версию из сервиса
    protected void setChannel(ChatChannel aChannel) {
        // The new id is compared with the current one, or with "" when no channel is held yet.
        boolean isSameChannel = aChannel.getId().equals(channel != null ? channel.getId() : "");

        channel = aChannel;

        if (service != null) {
            try {
                // When a service is bound, its copy of the channel replaces the one passed in. A
                // null result or RemoteException keeps the passed-in channel.
                ChatChannel tmpChannel = service.getChatChannel((String) aChannel.getId());
                if (tmpChannel != null) channel = tmpChannel;
            } catch (RemoteException ignore) {}
        }

        loadOrder();

        // Messages are reloaded here only when the id matches the previously held channel's.
        if (isSameChannel) {
            loadMessages();
        }
    }

    // Нельзя вносить сообщения в неактивный канал
    public void setActive(boolean isActive) {
        this.isActive = isActive;
        Button sendButton = (Button) findViewById(R.id.sendMessageButton);
        sendButton.setEnabled(isActive);
    }


    public void setOrder(Order order) {
        this.order = order;

        TextView statusText = (TextView) findViewById(R.id.chatOrderSubHeader);
        // A null order gives an empty status line and an inactive chat. Otherwise the status title
        // is shown and sending is allowed only when isChatAvailable is true.
        statusText.setText(this.order !=null ? this.order.getStatus().getTitle(this) : "");

        setActive(this.order !=null && this.order.isChatAvailable());
    }

    protected void openOrderChat(Integer orderId) {
        // The order id's decimal text and the type "order" form the channel handed to setChannel.
        setChannel(new ChatChannel(orderId.toString(), "order"));
    }
}
