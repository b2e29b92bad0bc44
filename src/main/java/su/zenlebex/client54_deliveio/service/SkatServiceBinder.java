package su.zenlebex.client54_deliveio.service;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.ResultReceiver;
import java.util.List;
import su.zenlebex.client54_deliveio.model.Article;
import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMessage;
import su.zenlebex.client54_deliveio.model.GlobalExtra;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.PendingOrder;
import su.zenlebex.client54_deliveio.model.Profile;
import su.zenlebex.client54_deliveio.model.Rate;
import su.zenlebex.client54_deliveio.model.Region;
import su.zenlebex.client54_deliveio.model.Server;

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
     * The status panel's callback: connection, GPS, session, counters and order offers.
     */
    void registerStatusCallback(StatusCallback callback) throws RemoteException;

    void unregisterStatusCallback(StatusCallback callback) throws RemoteException;

    /**
     * The taximeter's callback: meter data, results and rate changes.
     */
    void registerTaximeterListener(TaximeterCallback callback) throws RemoteException;

    void unregisterTaximeterListener(TaximeterCallback callback) throws RemoteException;

    /**
     * Sends a raw "$..." command line to the server.
     */
    void sendCommand(String command) throws RemoteException;

    /**
     * Connects with this login and password.
     */
    void login(String login, String password) throws RemoteException;

    /**
     * Whether a screen of the app is in front.
     */
    void setUiVisible(boolean visible) throws RemoteException;

    /**
     * The active order, or null.
     */
    Order getCurrentOrder() throws RemoteException;

    /**
     * The first order offer still waiting for an answer, or null; it is taken off the list.
     */
    PendingOrder getCurrentPendingOrder() throws RemoteException;

    /**
     * The number of orders assigned to the driver, the active one included.
     */
    int getAssignedOrdersCount() throws RemoteException;

    /**
     * Asks the server for the orders assigned to the driver.
     */
    void requestAssignedOrders() throws RemoteException;

    /**
     * The status listeners get the order counts again.
     */
    void refreshState() throws RemoteException;

    /**
     * The profile state goes to the screens again, with a profile proposal where one fits.
     */
    void broadcastProfile() throws RemoteException;

    List<Profile> getProfiles() throws RemoteException;

    void selectProfile(int profileId) throws RemoteException;

    /**
     * The session offer is being shown to the driver, so the service drops its copy.
     */
    void onSessionConfirmRequested() throws RemoteException;

    /**
     * The taximeter rates.
     */
    List<Rate> getRates() throws RemoteException;

    /**
     * Starts a trip of the driver's own with this rate; false when that is blocked.
     */
    boolean startDirectOrder(int rateId) throws RemoteException;

    /**
     * Starts the taximeter for the active order.
     */
    void startOrderTaximeter(int orderId) throws RemoteException;

    /**
     * The driver declined to start the taximeter: the ask stops until the car slows down again.
     */
    void suppressTaximeterAsk() throws RemoteException;

    void setBusy(boolean busy) throws RemoteException;

    /**
     * Sends the driver's alert to the dispatcher.
     */
    void sendAlert() throws RemoteException;

    /**
     * Removes an in-app notification.
     */
    void removeNotification(int notificationId) throws RemoteException;

    /**
     * Order lists (assigned, stored and free orders) go to this callback until it is unregistered.
     */
    void registerOrdersCallback(OrdersCallback callback) throws RemoteException;

    void unregisterOrdersCallback(OrdersCallback callback) throws RemoteException;

    /**
     * Sends the stored orders, pre-orders among them, to the orders callbacks (notifyOrdersPending).
     */
    void refreshReservedOrders() throws RemoteException;

    /**
     * The message templates the server sent for the chat.
     */
    List<String> getChatTemplates() throws RemoteException;

    /**
     * The stored messages of the channel.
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

    /**
     * The login and the password the connection uses, in that order.
     */
    List<String> getCredentials() throws RemoteException;

    /**
     * The dispatch server the connection uses.
     */
    Server getServer() throws RemoteException;

    /**
     * The app is closing: tells the server and stops the service's work.
     */
    void shutdown() throws RemoteException;

    /**
     * Order changes and status moves go to this callback until it is unregistered.
     */
    void registerOrderCallback(OrderCallback callback) throws RemoteException;
    void unregisterOrderCallback(OrderCallback callback) throws RemoteException;
    /**
     * Fiscal receipt results go to this callback until it is unregistered.
     */
    void registerFiscalCallback(FiscalCallback callback) throws RemoteException;
    void unregisterFiscalCallback(FiscalCallback callback) throws RemoteException;
    /**
     * Takes the order's offer off the waiting list (it is being shown) and returns it, or null.
     */
    PendingOrder removePendingOrder(int orderId) throws RemoteException;
    /**
     * The stored order with this id, or null.
     */
    Order getOrder(int orderId) throws RemoteException;
    /**
     * The last position the service got, or null.
     */
    Location getLastLocation() throws RemoteException;
    /**
     * Accepts the offered order: the driver will be there in this many minutes ($CFRM).
     */
    void acceptPendingOrder(int minutes) throws RemoteException;
    /**
     * Accepts the order offered on the run (after the current one) with the minutes it needs ($BINDORD).
     */
    void acceptOrderWithTime(int orderId, int minutes) throws RemoteException;
    /**
     * Takes a preliminary order offered in the list.
     */
    void acceptPreOrder(int orderId) throws RemoteException;
    /**
     * Confirms the preliminary order the server asked about (CFRMRESORD).
     */
    void confirmPreOrder(int orderId) throws RemoteException;
    /**
     * Gives an assigned order back: it is removed here and the server is asked to unbind it.
     */
    void unbindOrder(int orderId) throws RemoteException;
    /**
     * The driver is at the pick-up point ($ONPLACE).
     */
    void arriveOnPlace(int orderId) throws RemoteException;
    /**
     * The client does not come out: waiting starts with the taximeter.
     */
    void clientNotOut() throws RemoteException;
    /**
     * Pauses the taximeter of the order, or resumes it.
     */
    void pauseOrder(int orderId) throws RemoteException;
    /**
     * Switches the taximeter to standing.
     */
    void activateStand() throws RemoteException;
    /**
     * Changes the rate of the active order.
     */
    void changeRate(int rateId) throws RemoteException;
    /**
     * Stops the order's taximeter; the fare it counted is the result.
     */
    void stopOrderTaximeter(int orderId) throws RemoteException;
    /**
     * Stops the taximeter of the active order with the price the driver entered.
     */
    void stopOrderTaximeterWithPrice(double price) throws RemoteException;
    /**
     * The id of the next confirmed order after this one, or 0.
     */
    int getNextOrderId(int orderId) throws RemoteException;
    /**
     * The driver took the payment in cash; returns the id of the next order, or 0.
     */
    int confirmCashAccepted(int orderId) throws RemoteException;
    /**
     * Asks for the fiscal receipt of the order, paid in cash or not.
     */
    void requestReceipt(int orderId, boolean noncash) throws RemoteException;
    /**
     * The bill of the taximeter's order as JSON.
     */
    String getBill() throws RemoteException;
    /**
     * The extras the server offers.
     */
    List<GlobalExtra> getGlobalExtras() throws RemoteException;
    /**
     * Gives the active order these extras; the taximeter counts them and returns the order's list.
     */
    List updateOrderExtras(List extras) throws RemoteException;
    /**
     * Asks the server to connect the driver with the order's client by phone.
     */
    void callClient(int orderId) throws RemoteException;

    /**
     * District lists, counts and the driver's place in the queue go to this callback until it is
     * unregistered; it gets the current list and place at once.
     */
    void registerRegionsCallback(RegionsCallback callback) throws RemoteException;

    void unregisterRegionsCallback(RegionsCallback callback) throws RemoteException;

    /**
     * The cars standing in a district go to this callback until it is unregistered.
     */
    void registerRegionCarsCallback(RegionCarsCallback callback) throws RemoteException;

    void unregisterRegionCarsCallback(RegionCarsCallback callback) throws RemoteException;

    /**
     * Location fixes, GPS status and satellites go to this callback until it is unregistered; it
     * gets the current GPS status and satellites at once.
     */
    void registerGpsListener(LocationCallback callback) throws RemoteException;

    void unregisterGpsListener(LocationCallback callback) throws RemoteException;

    /**
     * Registers the driver in the queue of this district.
     */
    void registerInRegion(int regionId) throws RemoteException;

    /**
     * Asks the server for the cars standing in this district.
     */
    void requestRegionCars(int regionId) throws RemoteException;

    /**
     * Checks the position against the district polygons now; manual skips the wait between checks.
     */
    void refreshAutoreg(boolean manual) throws RemoteException;

    /**
     * Asks the server for this free order.
     */
    void takeFreeOrder(int freeOrderId) throws RemoteException;

    /**
     * The stored chat channel with this key, or null.
     */
    ChatChannel findChannel(String channelId) throws RemoteException;

    /**
     * The article list and single articles go to this callback until it is unregistered.
     */
    void registerArticleCallback(ArticlesCallback callback) throws RemoteException;

    void unregisterArticleCallback(ArticlesCallback callback) throws RemoteException;

    /**
     * Asks the server for the article list; it reaches the article callbacks (onArticlesLoaded).
     */
    void loadArticles() throws RemoteException;

    /**
     * The stored article, or null; the server is asked for its current text, which reaches the
     * article callbacks (onArticleReceived).
     */
    Article getArticle(int articleId) throws RemoteException;

    /**
     * The server's answers about promised payments go to this callback until it is unregistered.
     */
    void registerPromisedPaymentsCallback(PromisedPaymentsCallback callback) throws RemoteException;

    void unregisterPromisedPaymentsCallback(PromisedPaymentsCallback callback) throws RemoteException;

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
