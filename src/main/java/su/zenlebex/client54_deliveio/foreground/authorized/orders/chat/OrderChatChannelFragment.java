/*
 * Shows the chat for one order: a header with the order id, a from→to sub-header, a child
 * MessagesListFragment and a send button. The order id comes from the arguments, or from saved
 * state, and builds the "order" ChatChannel. The service's stored copy of that channel is
 * preferred when it has one. Once the service is ready, the fragment registers an order callback
 * and loads the order. Both a loaded order and a pushed order update pop the screen when the order
 * is null or its status passes isAtLeast90. The chatEnabled flag follows the order's hasChat and
 * gates sending.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.orders.chat;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import app.order.CodePredicates;
import app.util2.AppUtils;
import app.util2.DebouncedClickListener;

import d7.MessagesListFragment;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMessage;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.service.OrderCallback;

public class OrderChatChannelFragment extends BaseFragment {
    /**
     * Created in onCreate by createListener; onServiceReady and onServiceDisconnected register and
     * unregister this same instance.
     */
    OrderCallback.Stub listener;
    ChatChannel channel;
    MessagesListFragment messagesFragment;
    Order order;
    int orderId;
    boolean chatEnabled;
    View rootView;

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        try {
            // The callback is registered before the first load, so status changes after loadOrder
            // are not missed.
            service.registerOrderCallback(listener);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        loadOrder();
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        if (service != null) {
            try {
                service.unregisterOrderCallback(listener);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void createListener() {
        listener = new OrderCallback.Stub() {
            @Override
            public void notifyOrderStatus(int orderId, int status) {
            }

            @Override
            public void notifyOrder(Order order) {
                // Updates that arrive before onCreateView has built the view are dropped.
                if (rootView == null) {
                    return;
                }
                // The callback may run off the main thread, so the check and the navigation are
                // posted to the view's queue.
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Close the chat once this order is finished
                        if (order != null && order.getId().equals(OrderChatChannelFragment.this.orderId) &&
                                CodePredicates.isAtLeast90(order.getStatus())) {
                            OrderChatChannelFragment.this.navController.popBackStack();
                        }
                    }
                });
            }
        };
    }

    /**
     * Without a bound service this does nothing; it is called again from onServiceReady.
     * RemoteException is ignored and leaves the current order as it is.
     */
    protected void loadOrder() {
        if (service == null) {
            return;
        }
        try {
            setOrder(service.getOrder(orderId));
        } catch (RemoteException ignored) {
        }
    }

    /**
     * Worked cases: from "A" and to "B" give "A → B". When only one address is non-blank, that one
     * is returned alone. With no order, or both addresses blank, the result is empty.
     */
    protected String buildSubHeader() {
        if (order == null) {
            return "";
        }
        String fromAddress = "";
        if (order.hasFrom()) {
            fromAddress = order.getFrom().formatAddress(requireContext());
        }
        String toAddress = "";
        if (order.hasDestination()) {
            toAddress = order.getDestination().formatAddress(requireContext());
        }
        if (AppUtils.isBlank(fromAddress)) {
            return toAddress;
        }
        if (AppUtils.isBlank(toAddress)) {
            return fromAddress;
        }
        return fromAddress + " \u2192 " + toAddress;
    }

    /**
     * Runs after setOrderId has already used the arguments, so a saved id replaces it. A bundle
     * without the key switches to order 0.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        setOrderId(savedInstanceState.getInt("orderId", 0));
    }

    /**
     * Sending needs chatEnabled and non-blank text; otherwise a toast explains why and nothing is
     * sent.
     */
    public void sendMessage(String text) {
        if (!chatEnabled) {
            Toast.makeText(requireContext(), getResources().getText(R.string.chat_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        if (AppUtils.isBlank(text)) {
            Toast.makeText(requireContext(), getResources().getText(R.string.enter_message), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // A RemoteException from the send only shows the chat-unavailable toast; the message
            // is not retried.
            ChatMessage message = new ChatMessage(channel, text);
            service.sendChatMessage(channel, message, false);
        } catch (RemoteException ex) {
            ex.printStackTrace();
            Toast.makeText(requireContext(), getResources().getText(R.string.chat_unavailable), Toast.LENGTH_SHORT).show();
        }
    }

    protected void switchChannel(ChatChannel chatChannel) {
        // The key is compared before channel is replaced. With no previous channel it is compared
        // to "".
        boolean sameChannel = chatChannel.getKey().equals(channel != null ? channel.getKey() : "");
        channel = chatChannel;
        if (service != null) {
            try {
                // Prefer the service's existing channel object for this key over the freshly built
                // one.
                ChatChannel existingChannel = service.findChannel((String) channel.getKey());
                if (existingChannel != null) {
                    channel = existingChannel;
                }
            } catch (RemoteException ignored) {
            }
        }
        loadOrder();
        // The messages list reloads only when the key is unchanged. During onCreate the list
        // fragment does not exist yet, so nothing reloads there.
        if (sameChannel && messagesFragment != null) {
            messagesFragment.loadMessages();
        }
    }

    /**
     * The flag is kept even without a view, so onCreateView can apply it to the button later.
     */
    public void setChatEnabled(boolean chatEnabled) {
        this.chatEnabled = chatEnabled;
        if (rootView == null) {
            return;
        }
        rootView.<Button>findViewById(R.id.sendMessageButton).setEnabled(chatEnabled);
    }

    public void setOrder(Order order) {
        this.order = order;
        if (rootView != null) {
            rootView.<TextView>findViewById(R.id.chatOrderSubHeader).setText(buildSubHeader());
            // An order that is not loaded yet counts as chat-enabled; a loaded order enables chat
            // only if hasChat is true.
            setChatEnabled(this.order == null || this.order.hasChat());
            // Checked only when the view exists, so an order set before onCreateView does not
            // navigate.
            if (order == null || CodePredicates.isAtLeast90(order.getStatus())) {
                navController.popBackStack();
            }
        }
    }

    protected void setOrderId(int orderId) {
        this.orderId = orderId;
        switchChannel(new ChatChannel(String.valueOf(orderId), "order"));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Arguments are read before super.onCreate. A missing "orderId" gives 0.
        Bundle arguments = requireArguments();
        setOrderId(arguments.getInt("orderId", 0));
        // The listener must exist before onServiceReady can register it.
        createListener();
        super.onCreate(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_chat_channel, container, false);

        TextView chatHeader = rootView.findViewById(R.id.chatOrderHeader);
        // The header shows the order id that the arguments or saved state chose in onCreate.
        chatHeader.setText(getString(R.string.chat_order_header, orderId));

        Button btnSendMessage = rootView.findViewById(R.id.sendMessageButton);
        // Clicks go through shouldHandleClick on the debouncing listener. The input is cleared
        // even when sendMessage refused the text.
        btnSendMessage.setOnClickListener(new DebouncedClickListener(1000L) {
            @Override
            public boolean shouldHandleClick(View v) {
                EditText messageEditText = OrderChatChannelFragment.this.rootView.findViewById(R.id.messageEditText);
                OrderChatChannelFragment.this.sendMessage(messageEditText.getText().toString());
                messageEditText.setText("");
                return true;
            }
        });

        // After recreation the child manager already holds the list fragment under this tag, so it
        // is reused rather than added twice.
        messagesFragment = (MessagesListFragment) getChildFragmentManager().findFragmentByTag("MessagesListFragment");
        if (messagesFragment == null) {
            messagesFragment = MessagesListFragment.newInstance(channel);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.messagesListFragment, messagesFragment, "MessagesListFragment");
            transaction.commit();
        }
        // Applies a chatEnabled value that setOrder may have stored while the view did not exist.
        setChatEnabled(chatEnabled);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Read back by restoreState on recreation.
        outState.putInt("orderId", orderId);
        super.onSaveInstanceState(outState);
    }
}
