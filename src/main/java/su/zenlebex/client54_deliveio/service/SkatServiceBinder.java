package su.zenlebex.client54_deliveio.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.ResultReceiver;

import java.util.List;

import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMessage;
import su.zenlebex.client54_deliveio.model.Region;

/**
 * What the screens ask of SkatService. The service serves it in-process, so the Stub is a local
 * Binder and calls are plain method calls.
 */
public interface SkatServiceBinder extends IInterface {
    /**
     * Subscribes to the events of one hub ("SkatServiceState", "ChatEventStream" or
     * "NotifyManager") and returns the subscription's id.
     */
    long listen(String eventName, int code, ResultReceiver receiver) throws RemoteException;

    void stopListen(String eventName, int code, long id) throws RemoteException;

    /**
     * The districts with their car and free-order counts.
     */
    List<Region> getRegions() throws RemoteException;

    /**
     * A new session has started: the order lists go to the screens again.
     */
    void onSessionStarted() throws RemoteException;

    /**
     * The driver turned the offered order down.
     */
    void rejectOrder(int orderId) throws RemoteException;

    /**
     * Asks the server for the order's state.
     */
    void requestOrderStatus(int orderId) throws RemoteException;

    /**
     * Order lists (assigned, stored and free orders) go to this callback until it is unregistered.
     */
    void registerOrdersCallback(OrdersCallback callback) throws RemoteException;

    void unregisterOrdersCallback(OrdersCallback callback) throws RemoteException;

    /**
     * Sends the assigned orders to the orders callbacks (notifyOrdersReady).
     */
    void requestAssignedOrders() throws RemoteException;

    /**
     * Sends the stored orders, pre-orders among them, to the orders callbacks (notifyOrdersPending).
     */
    void refreshReservedOrders() throws RemoteException;

    /**
     * The message templates the server sent for the chat.
     */
    List<String> getChatTemplates() throws RemoteException;

    /**
     * The stored messages of the channel's group.
     */
    List<ChatMessage> getChannelMessages(ChatChannel channel) throws RemoteException;

    /**
     * Hides the channel's notification and acknowledges its messages.
     */
    void markChannelRead(ChatChannel channel) throws RemoteException;

    /**
     * Sends a message to the channel; forceSubscribe joins the channel first even if it is joined.
     */
    void sendChatMessage(ChatChannel channel, ChatMessage message, boolean forceSubscribe) throws RemoteException;

    abstract class Stub extends Binder implements SkatServiceBinder {
        private static final String DESCRIPTOR = "su.zenlebex.client54_deliveio.service.SkatServiceBinder";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SkatServiceBinder asInterface(IBinder binder) {
            return binder == null ? null : (SkatServiceBinder) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
