/*
 * Hosts the global chat as two fragments that take turns in one container: a message list and a
 * compose form. When the service connects, the activity registers a chat listener, loads the
 * global channel's messages into the list and marks the channel read. Listener events whose
 * channel id starts with "global|" are replayed on the main looper into the list fragment. Sending
 * builds a message for the global channel, narrowed to one recipient when the compose form reports
 * target type 1, and passes it to the service.
 */
package su.zenlebex.client54_deliveio.ui.chat.global;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMessage;
import su.zenlebex.client54_deliveio.prefs.PrefKeys2;
import su.zenlebex.client54_deliveio.service.ChatCallback;
import su.zenlebex.client54_deliveio.ui.base.BaseStatusPanelActivity;

public class GlobalChatActivity extends BaseStatusPanelActivity {
    /**
     * Both fragments are created once in onCreate and reused on every switch, so listener
     * callbacks reach the same list fragment instance.
     */
    GlobalChatFragment chatFragment;
    GlobalChatInputFragment inputFragment;

    boolean globalChatEnabled = false;

    Handler handler;
    ChatCallback.ChatListener chatListener;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_global_chat;
    }

    @Override
    protected void onServiceConnected2() {
        super.onServiceConnected2();

        try {
            // The listener is registered before the first load, so messages the service reports
            // from this point on also reach the list.
            service.addChatListener(chatListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        loadMessages();
    }

    @Override
    protected void onServiceDisconnected2() {
        super.onServiceDisconnected2();

        // Without a service reference there is nothing to unregister from, so the removal is
        // skipped.
        if (service == null) return;

        try {
            service.removeChatListener(chatListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // Переключаемся на фрагмент ввода сообщения
    public void handleOpenWrite(View view) {
        FragmentTransaction transaction = getSupportFragmentManager().m();
        transaction.p(R.id.fragmentContainer, inputFragment);
        transaction.f(null);
        transaction.h();
    }

    // Диалог выбора шаблона
    public void handleSelectTemplateDialog(View view) {
        // Ends with no dialog when checkServiceRunning returns false. A failed remote call or a
        // null list also leaves templates null and ends below.
        if (!checkServiceRunning()) return;

        List<String> templates = null;
        try {
            templates = service.getMessageTemplates();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (templates == null) return;

        // The cast requires the service to return an ArrayList; any other List implementation
        // would throw ClassCastException here.
        TemplateDialogFragment dialogFragment = TemplateDialogFragment.newInstance((ArrayList<String>)templates);
        dialogFragment.show(getSupportFragmentManager(), "templates");
    }

    // Обработка нажатия кнопки отправки сообщения
    public void handleSend(View view) {
        if (!checkServiceRunning()) return;

        int targetType      = inputFragment.getTargetType();
        String recipient    = inputFragment.getRecipient();

        sendMessage(inputFragment.getMessageText(), targetType, recipient);

        // The form is cleared and the list shown again after sendMessage returns, including when
        // it returned early with no service bound.
        inputFragment.clear();
        showChatFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // True only when the preference holds the string "1". A missing value defaults to "0" and
        // reads as false.
        globalChatEnabled = Objects.equals(prefs.getString(PrefKeys2.GLOBAL_CHAT_ENABLED,"0"),"1");
        handler = new Handler(getApplicationContext().getMainLooper());

        // Создаем листенер изменения данных чата
        initChatListener();

        // Создаем фрагменты просмотра и ввода нового сообщения
        chatFragment    = GlobalChatFragment.newInstance(globalChatEnabled);
        inputFragment   = GlobalChatInputFragment.newInstance();

        showChatFragment();
    }

    public void initChatListener() {
        chatListener = new ChatCallback.ChatListener() {
            @Override
            public void onNewMessage(ChatMessage message) {
                // Each accepted message is appended on the main thread and the channel is marked
                // read again, so a message that arrives while this screen is open does not stay
                // unread.
                if (!message.getChannelId().startsWith("global|")) return;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        chatFragment.addMessage(message);
                        markChannelRead();
                    }
                });
            }

            @Override
            public void onMessageDigest(String channelId, String digest) {
                if (!channelId.startsWith("global|")) return;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        chatFragment.applyDigest(digest);
                    }
                });
            }

            @Override
            public void onChannelUpdated(ChatChannel chatChannel) {}
        };
    }

    public void loadMessages() {
        if (service == null) return;

        try {
            // Replaces the fragment's whole list with the service's messages. On RemoteException
            // the list stays as it was and the channel is not marked read.
            List<ChatMessage> channels = service.getChatMessages(ChatChannel.createGlobal());
            chatFragment.setMessages(channels);

            // Отмечаем канал как прочитанный
            markChannelRead();
        } catch (RemoteException ignore) {
            return;
        }
    }

    public void markChannelRead() {
        if (service == null) return;

        try {
            service.markChannelRead(ChatChannel.createGlobal());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void sendDraft(String messageText) {
        try {
            inputFragment.setMessageText(messageText);
        } catch (IllegalStateException e) {
            // If the compose fragment throws IllegalStateException, the text is sent at once as a
            // plain global message (target type 0, no recipient) instead of being put in the form.
            sendMessage(messageText, 0, null);
        }
    }

    // Переключаемся на фрагмент с чатом
    public void showChatFragment() {
        getSupportFragmentManager().W0();

        FragmentTransaction transaction = getSupportFragmentManager().m();
        transaction.p(R.id.fragmentContainer, chatFragment);
        transaction.h();
    }

    public void sendMessage(String messageText, int targetType, String recipient) {
        if (service == null) return;

        ChatChannel channel = ChatChannel.createGlobal();

        // Only type 1 narrows the channel to a recipient. Every other value, including the 0 from
        // sendDraft, posts to the whole global channel.
        if (targetType == 1) {
            channel.setRecipient(recipient);
        }

        ChatMessage message = new ChatMessage(channel, messageText);

        try {
            // Send failures are logged and reported to the user.
            service.sendChatMessage(channel, message, false);
        } catch (RemoteException e) {
            e.printStackTrace();
            Toast.makeText(this, "Не удалось отправить сообщение", Toast.LENGTH_LONG).show();
        }
    }
}
