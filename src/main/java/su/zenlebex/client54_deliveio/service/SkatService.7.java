package su.zenlebex.client54_deliveio.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.SparseArray;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONException;
import org.json.JSONObject;
import app.util2.AppUtils;
import app.util2.GpsSource;
import app.util2.LogUtils;
import app.db.entity.Contact;
import app.order.CodePredicates;
import app.storage.AppStorage;
import currency.SoundPlayer;
import events.EventManager;
import location.GpsStatusMonitor;
import location.LocationProvider;
import persistence.Taxometr;
import overlay.OverlayUtils;
import topics.PushTopics;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.Article;
import su.zenlebex.client54_deliveio.model.BonusAccount;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.PendingOrder;
import su.zenlebex.client54_deliveio.model.User;
import su.zenlebex.client54_deliveio.push.FCMessagingService;

public class SkatService extends Service implements LocationProvider.Listener, GpsStatusMonitor.StatusListener, GpsSource.GpsSourceListener
{
    public int connectionState = 1;
    private boolean isRunning = false;

    private int lastStatus = -1;
    public final SkatBroadcaster connectionListeners = new SkatBroadcaster();
    public final SkatBroadcaster bonusListeners = new SkatBroadcaster();
    public final SkatBroadcaster tariffCallbacks = new SkatBroadcaster();
    public final SkatBroadcaster articleListeners = new SkatBroadcaster();
    public List smsTemplates = new ArrayList();
    private AtomicBoolean busy = new AtomicBoolean(false);
    public boolean balanceReceived = false;
    private BonusAccount bonusAccount = null;
    public List features = new ArrayList();
    public Integer currentOrderId = null;
    public final Map regionMap = new LinkedHashMap();
    public Integer bonusPoints = null;
    private Geocoder geocoder;
    public Integer lastOrderId = null;
    public int freeTimeout = 10;

    public User currentUser = null;
    private LocationProvider apiClient;

    public SharedPreferences prefs;
    protected boolean active;
    public SparseArray ordersById = new SparseArray();
    public Location lastLocation;


    /**
     * Replays the last balance message to connection listeners. The cached profile's "type" picks
     * the callback: "postpay" adds "billing_time", "prepay" adds "duration", and any other type,
     * or no profile, falls back to onBalanceChanged.
     */
    public void dispatchProfile()
    {
        // With no message received yet there is nothing to replay, so listeners are not called at
        // all.
        if (lastMessage == null) {
            return;
        }
        if (cachedProfile == null) {
            // Each snapshotListeners call is paired with endBroadcast below. An exception from one
            // listener is caught so the remaining listeners still receive the update.
            for(final StatusCallback cb : (ArrayList<StatusCallback>) connectionListeners.snapshotListeners())
            {
                try
                {
                    cb.onBalanceChanged(lastMessage, cachedDistance);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            connectionListeners.endBroadcast();
        }
        else
        {
            try
            {
                // A profile without "type", or a "postpay" one without "billing_time", throws
                // JSONException, which is only logged.
                switch (cachedProfile.getString("type"))
                {
                    case "postpay":
                        for(StatusCallback cb : (ArrayList<StatusCallback>) connectionListeners.snapshotListeners())
                        {
                            try
                            {
                                cb.onPaymentRecorded(lastMessage, cachedDistance, cachedProfile.getString("billing_time"));
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        connectionListeners.endBroadcast();
                        break;
                    case "prepay":
                        // Read before the loop, so a prepay profile without "duration" reaches the
                        // catch and no listener is notified.
                        int duration = cachedProfile.getInt("duration");
                        for(StatusCallback cb : (ArrayList<StatusCallback>) connectionListeners.snapshotListeners())
                        {
                            try
                            {
                                cb.onFareUpdated(lastMessage, cachedDistance, duration);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        connectionListeners.endBroadcast();
                        break;
                    default:
                        for(StatusCallback cb : (ArrayList<StatusCallback>) connectionListeners.snapshotListeners())
                        {
                            try
                            {
                                cb.onBalanceChanged(lastMessage, cachedDistance);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        connectionListeners.endBroadcast();
                        break;
                }
            }
            catch (JSONException e)
            {
                LogUtils.logError("skat", "Unable to retrieve profile data");
            }
        }
    }


    public void notifyOrderList(List tariffs)
    {
        for(final OrdersCallback cb : (ArrayList<OrdersCallback>) tariffCallbacks.snapshotListeners())
        {
            try
            {
                cb.notifyOrdersPending(tariffs);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        tariffCallbacks.endBroadcast();
    }

    /**
     * Periodic position report. The command has the form "$GPS;lon;lat;speed;bearing", e.g.
     * "$GPS;30.500000;50.400000;0.000000;0.000000".
     */
    private class GpsTrackingTask extends TimerTask
    {

        @Override
        public void run()
        {
            Order testOrder = orderHolder.currentOrder;
            if (lastLocation != null && isSuspended())
            {
                String gpsCommand;
                // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale is,
                // because ';' and ',' must not mix in the command.
                gpsCommand = String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f",
                lastLocation.getLongitude(),
                lastLocation.getLatitude(),
                lastLocation.getSpeed(),
                lastLocation.getBearing());
                sendCommand(gpsCommand);
                // A track is sent only for an existing order, and only while the taximeter runs or
                // the "tracks.by_type" feature is enabled.
                if(testOrder != null && (taximeter.isActive() || features.contains("tracks.by_type"))){
                    sendTrack(testOrder);
                }
            }
            else
            {
                LogUtils.logDebug("skat","нет координаты GPS");
                if(getPreviousLocation(SkatService.this) != null){
                    String gpsCommand = String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f",
                            getPreviousLocation(SkatService.this).getLongitude(),
                            getPreviousLocation(SkatService.this).getLatitude(),
                            getPreviousLocation(SkatService.this).getSpeed(),
                            getPreviousLocation(SkatService.this).getBearing());
                    sendCommand(gpsCommand);
                }else{
                    // With no position at all, a two-field command with zero coordinates is still
                    // sent.
                    sendCommand("$GPS;0;0");
                }
                // On this path a track is sent only if a current location exists, even though the
                // report above used the previous location.
                if(lastLocation != null && (taximeter.isActive() || features.contains("tracks.by_type"))){
                    if(testOrder != null){
                        sendTrack(testOrder);
                    }
                }
            }
        }
    }
    private Double cachedDistance;
    public EventManager stateBroadcaster;
    public AppStorage orderRepository;
    private String lastMessage;
    private JSONObject cachedProfile;
    private OrderApi.RemoteOrderApi orderHandler;
    public boolean busy2;
    public OrderStateController orderHolder;
    public OverlayUtils networkStatus;
    public SoundPlayer soundPlayer;
    public Taxometr taximeter;
    public CompletedOrderStore eventLog;

    public void setStatus(Integer status)
    {
        applyStatus(status, false);
    }

    public void updateOrder(Integer orderId, boolean removePending, Integer status)
    {
        updateOrderStatus(orderId, removePending, status, false);
    }

    private String lastTag;
    protected Integer currentOrderStatus;

    /**
     * Resolves the device location to "countryCode, adminArea, locality", stores it in preferences
     * and resends the push token when it changes. The result passed to showAddress is always an
     * empty string.
     */
    private static class LocationAddressTask extends AsyncTask<Location, Void, String>
    {
        private final Geocoder geocoder;
        public LocationAddressTask()
        {
            // The English locale keeps stored address names independent of the device language.
            geocoder = new Geocoder(App.getAppContext(), Locale.ENGLISH);
        }

        @Override
        protected String doInBackground(Location... params)
        {
            return resolveAddress(params);
        }

        protected void showAddress(String address)
        {

        }

        protected String resolveAddress(Location... params)
        {
            Location location = params[0];
            SharedPreferences prefs = App.getDefaultPreferences();
            int timestamp = prefs.getInt("last_location_date", 0);
            Date lastLocDate = null;
            if(timestamp != 0){
                lastLocDate = new Date();
                lastLocDate.setTime(timestamp);
            }

            // The address is looked up at most once a day
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -1);
            // No stored date counts as overdue, so the first run always performs a lookup.
            if(lastLocDate == null || !lastLocDate.after(calendar.getTime())) {
                try {
                    List<Address> addresses = geocoder.getFromLocation(
                            location.getLatitude(), location.getLongitude(), 1);
                    if (addresses.size() > 0) {
                        Address address = addresses.get(0);
                        String locality = address.getLocality();
                        String adminArea = address.getAdminArea();
                        if (adminArea != null) {
                            locality = adminArea + ", " + locality;
                        }
                        String fullAddress = address.getCountryCode() + ", " + locality;
                        Date oldIc = new Date();

                        String oldLoc = prefs.getString("location_address", "");
                        // A changed address is committed synchronously before sendToken runs. An
                        // unchanged one only refreshes the date, asynchronously.
                        if (AppUtils.isBlank(oldLoc) || !fullAddress.equals(oldLoc)) {
                            try {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("location_address", fullAddress);
                                editor.putInt("last_location_date", (int) oldIc.getTime());
                                editor.commit();
                                FCMessagingService.sendToken();

                            } catch (Exception e1) {

                                LogUtils.logDebug("skat", "Ошибка установки местоположения в настройки: " + e1.getLocalizedMessage());
                            }
                        } else {
                            try {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("last_location_date", (int) oldIc.getTime());
                                editor.apply();
                            } catch (Exception e1) {
                                LogUtils.logDebug("skat", "Ошибка установки даты местоположения в настройки: " + e1.getLocalizedMessage());
                            }
                        }
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            } else {
                return "";
            }
            return "";
        }

        @Override
        protected void onPostExecute(String address)
        {
            showAddress(address);
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
         // Returning true makes the system call onRebind when clients bind again after all have
         // unbound.
         return true;
    }

    /**
     * Merges a server profile into the current user, moves push-topic subscriptions, stores the
     * user JSON and broadcasts the state. A null profile clears the user and stores null under
     * "user".
     */
    public void updateUser(JSONObject profile)
    {
        User user = getUser();
        if (user == null) {
            user = new User();
        }
        if (profile != null) {
            try {
                // The old topic is unsubscribed before the new one is subscribed. A new id of 0 or
                // less only unsubscribes, leaving the user in no topic of that kind.
                if (profile.has(User.KEY_CITY)) {
                    int cityId = profile.getInt(User.KEY_CITY);
                    if (user.getCityId() != null) {
                        PushTopics.unsubscribe("city", user.getCityId().toString());
                    }
                    if (cityId > 0) {
                        PushTopics.subscribe("city", Integer.toString(cityId));
                    }
                }
                if (profile.has(User.KEY_SERVICE)) {
                    int serviceId = profile.getInt(User.KEY_SERVICE);
                    if (user.getServiceId() != null) {
                        PushTopics.unsubscribe("service", user.getServiceId().toString());
                    }
                    if (serviceId > 0) {
                        PushTopics.subscribe("service", Integer.toString(serviceId));
                    }
                }
                if (profile.has(User.KEY_QUEUE)) {
                    int queueId = profile.getInt(User.KEY_QUEUE);
                    if (user.getQueueId() != null) {
                        PushTopics.unsubscribe("queue", user.getQueueId().toString());
                    }
                    if (queueId > 0) {
                        PushTopics.subscribe("queue", Integer.toString(queueId));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String userJson = null;
        if (profile != null) {
            if (profile.has(User.KEY_PHOTO)) {
                try {
                    String photoName = profile.getString(User.KEY_PHOTO);
                    if (!photoName.startsWith("http")) {
                        String server = prefs.getString("mainServer", null);
                        if (server != null) {
                            String baseUrl = String.format("http://%s:%s", server, prefs.getString("webport", "80"));
                            profile.put(User.KEY_PHOTO, String.format("%s%s", baseUrl, photoName));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A profile of another login replaces the stored user
            try {
                if (profile.has(User.KEY_LOGIN) && !profile.getString(User.KEY_LOGIN).equals(user.getLogin())) {
                    user = new User();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            user.fromJson(profile);
            currentUser = user;
        } else {
            currentUser = null;
        }
        User newUser = currentUser;
        if (newUser != null) {
            userJson = newUser.toJson().toString();
        }
        // Skips the preference write when the stored JSON is already identical.
        if (userJson == null || !userJson.equals(prefs.getString("user", ""))) {
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("user", userJson);
                editor.apply();
            } catch (Exception e) {
                LogUtils.logDebug("SkatService", "Ошибка установки пользователя: " + e.getLocalizedMessage());
            }
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("user", currentUser);
        stateBroadcaster.emit("SkatServiceState", 9, bundle, true);
        try {
            FCMessagingService.sendToken();
        } catch (NullPointerException e) {
            LogUtils.logError("SkatService", "Fcm push token is not sent");
        }
    }


    /**
     * Replaces the stored article set with the given list. Stored ids missing from the list are
     * deleted. Listeners receive the list sorted by Article.ordering, and only after the lock is
     * released.
     */
    public void syncArticles(List articles){
        List arts = new ArrayList();
        // The same lock as updateArticle, so a single update cannot interleave with a full sync.
        synchronized (AppStorage.class){
            List artIds = new ArrayList();
            for(Contact article: (List<Contact>) orderRepository.articles.getAll()){
                artIds.add(article.getId());
            }
            // For an already stored article, the incoming JSON is applied on top of the stored
            // row, so fields the server omits keep their stored values.
            for(Article article: (List<Article>) articles){
                artIds.remove(article.getId2());
                Contact rowArt = (Contact) orderRepository.articles.get(article.getId2());
                if(rowArt != null)
                {
                    Article artInstance = new Article(rowArt);
                    artInstance.fromJson(article.toJson());
                    article = artInstance;
                }
                orderRepository.articles.save(article.entity);
                arts.add(article);
            }
            for(Integer id: (List<Integer>) artIds){
                orderRepository.articles.delete(id);
            }
        }
        Collections.sort(arts, Article.ordering);
        for(ArticlesCallback ac: (ArrayList<ArticlesCallback>) articleListeners.snapshotListeners()){
            try{
                ac.onArticlesLoaded(arts);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        articleListeners.endBroadcast();
    }

    public void updateArticle(Article article){
        synchronized (AppStorage.class)
        {
            Contact existingArticle = (Contact) orderRepository.articles.get(article.getId2());
            if (existingArticle != null)
            {
                Article artInstance = new Article(existingArticle);
                artInstance.fromJson(article.toJson());
                article = artInstance;
            }
            orderRepository.articles.save(article.entity);
        }
        LogUtils.logDebug("SkatService", String.format(Locale.US, "Article #%d updated: %s", article.getId2(), article.toJson().toString()));
        for(ArticlesCallback ac: (ArrayList<ArticlesCallback>) articleListeners.snapshotListeners()){
            try{
                ac.onArticleReceived(article);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        articleListeners.endBroadcast();
    }

    public void dropOrder(Integer orderId, boolean clearActive, Integer restatus)
    {
       removeOrder(orderId, clearActive, restatus, false);
    }

    /**
     * Removes an order from the event log and, when it is the active one, clears it and resets the
     * taximeter. Then the status is applied and, unless autoNextDisabled, the next stored order is
     * activated, or auto-registration is checked when there is none. A null id does nothing.
     */
    public synchronized void removeOrder(Integer orderId, boolean clearActive, Integer eventStatus, boolean autoNextDisabled)
    {
        if(orderId == null)
            return;
        synchronized (orderHolder) {
            eventLog.removeOrder(orderId.toString());
            boolean isActive = orderHolder.currentOrder != null && orderId.equals(orderHolder.currentOrder.getId());
            if (isActive) {
                orderHolder.clearOrder();
                orderHolder.dropOrder();
                orderHolder.saveState();
                taximeter.reset();
            }
            // Read before the possible delete below, so the order's data is still available for
            // handleOrder.
            Order dbOrder = orderRepository.generalStorage.getOrder(orderId);
            // Only statuses accepted by isHighNonHundred remove the order from storage. For those,
            // handleOrder is told not to keep it.
            if (CodePredicates.isHighNonHundred(eventStatus)) {
                orderRepository.generalStorage.deleteOrder(orderId);
            }
            if (taximeter.isActive() && taximeter.getOrder() != null && orderId.equals(taximeter.getOrder().getId())) {
                taximeter.finishOrder(null);
            }
            if (clearActive && currentOrderId != null && currentOrderId.equals(orderId)) {
                currentOrderId = null;
            }
            if (dbOrder != null) {
                dbOrder.setStatus(eventStatus);
                handleOrder(dbOrder, !CodePredicates.isHighNonHundred(eventStatus));
            } else {
                // An order unknown to storage is still reported, as a placeholder carrying only id
                // and status.
                Order newOrder = new Order();
                newOrder.setId(orderId);
                newOrder.setStatus(eventStatus);
                handleOrder(newOrder, false);
            }
            if (isActive && !autoNextDisabled) {
                Order nextOrder = orderRepository.generalStorage.getNextOrder();
                if (nextOrder != null) {
                    setActiveOrder(nextOrder, true);
                } else {
                    checkAutoReg(true);
                }
            }
        }
    }

    /**
     * When isEmpty is set and no pending order existed for the id, the driver is told the order
     * was cancelled and a sound is played even if sounds are muted.
     */
    public void updateOrderStatus(Integer orderId, boolean clearActive, Integer restatus, boolean isEmpty)
    {
        PendingOrder state = removePendingOrder(orderId);
        if (isEmpty && state ==  null) {
            String msg = getString(R.string.order_cancelled);
            // Looked up before dropOrder, which may delete the stored order.
            Order order = orderRepository.generalStorage.getOrder(orderId);
            if (order != null) {
                msg = msg + "\n" + order.toString();
            }
            sendSkatMessage(102, msg);
            soundPlayer.playSoundForced("sound:order:canceled", true);
        }
        dropOrder(orderId, clearActive, restatus);
    }

    public void applyStatus(Integer status, boolean isSync)
    {
        boolean reloadOrder = false;
        // Status 4 that did not come from a sync and differs from the previous status triggers a
        // reload of the current order from the server after the status is advanced.
        if (!isSync && status == 4) {
            if(currentOrderStatus == null || !currentOrderStatus.equals(status)) {
                reloadOrder = true;
            }
        }
        currentOrderStatus = status;
        orderHolder.advanceOrderStatus(status);
        finishOrder(orderHolder.currentOrder);
        if(reloadOrder)
        {
            try
            {
                orderHandler.requestOrder(orderHolder.currentOrder.getId());
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

}
