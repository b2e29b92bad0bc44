package su.zenlebex.client54_deliveio.service;

import android.app.Service;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import app.db.entity.OrderEntity;
import events.EventManager;
import fare.Taximeter;
import handlers.MessageHandler;
import location.GpsStatusMonitor;
import location.LocationProvider;
import monitor.ServiceMonitor;
import app.skat.net.ConnectionListener;
import app.skat.net.SkatClient;
import app.skat.net.SkatClientImpl;
import settings.SettingsChangeHandler;
import currency.SoundPlayer;
import app.notify.ServiceInit;
import app.storage.AppStorage;
import app.util2.GpsSource;
import app.util2.LocaleUtils;
import app.util2.LogUtils;
import app.util2.SpeechHelper;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.OrderExtra;
import su.zenlebex.client54_deliveio.model.TaximeterData;
import su.zenlebex.client54_deliveio.taxometr.TaxometrResult;

/**
 * Android service that owns the server connection, satellite status, taximeter data and order
 * state, and fans changes out to several SkatBroadcaster listener groups and to stateBroadcaster.
 */
public class SkatService extends Service implements GpsStatusMonitor.Listener, LocationProvider.Listener, GpsSource.Listener {

    public AppStorage orderRepository;
    public SharedPreferences prefs;
    private Geocoder geocoder;
    public OrderHolder orderHolder;
    private String lastStatusText;
    private Toast syncToast;
    public ServiceStatus serviceStatus;
    protected Integer selectedStatus;
    private String lastServerMessage;
    private Double lastServerValue;
    private JSONObject pendingObject;
    private Thread connectionThread;
    public SkatClient connection;
    private GpsStatusMonitor gpsMonitor;
    private LocationProvider locationProvider;
    public Location globalLocation;
    private Location lastLocation;
    private PowerManager.WakeLock wakeLock;
    private RemoteOrderApi.Stub orderHandler;
    private long lastFixTime;
    public ServiceMonitor serviceMonitor;
    public MessageHandler messageHandler;
    private Timer timer;
    public EventManager stateBroadcaster;
    public TaximeterNotStartedNotificator notificator;
    public Taximeter taximeter;
    public SoundPlayer soundPlayer;
    public SpeechHelper notificationHelper;
    public int connectionState = 1;
    private int usedSatelliteCount = -1;
    private int satelliteCount = -1;
    private List satelliteList = Collections.EMPTY_LIST;
    public final SkatBroadcaster connectionListeners = new SkatBroadcaster();
    public final SkatBroadcaster profiles = new SkatBroadcaster();
    public final SkatBroadcaster tariffs = new SkatBroadcaster();
    public final SkatBroadcaster articles = new SkatBroadcaster();
    public final SkatBroadcaster gpsCallbacks = new SkatBroadcaster();
    public final SkatBroadcaster orders1 = new SkatBroadcaster();
    public final SkatBroadcaster orders = new SkatBroadcaster();
    public final SkatBroadcaster shifts1 = new SkatBroadcaster();
    public final SkatBroadcaster orders2 = new SkatBroadcaster();
    public final SkatBroadcaster orders3 = new SkatBroadcaster();
    public final SkatBroadcaster shifts2 = new SkatBroadcaster();
    public Handler handler = new Handler();
    protected boolean firstLaunch = true;
    protected int restartCount = 0;
    private AtomicBoolean busy = new AtomicBoolean(false);
    public AtomicBoolean reconnectRequested = new AtomicBoolean(false);
    /**
     * Read as the reconnect delay in seconds by connectionFailed and getReconnectDelaySeconds. It
     * starts at 5 and connectionFailed caps it at 600.
     */
    private int maxRetries = 5;
    public int counter = 0;
    public RemoteCallbackList commandCallbacks = new RemoteCallbackList<>();
    public boolean balanceReceived = false;
    public int connectedDevices = 0;
    public Integer pendingOrderId = null;
    public long lastUpdateTime = 0L;
    public final Map regionMap = new LinkedHashMap<>();
    public Integer bonusPoints = null;
    public Integer lastOrderId = null;
    public Integer activeProfileId = 1;
    private String[] confirmSettingKeys = {"cfrmStartStop", "cfrmTime", "cfrmOnplace", "reserv_dontsend", "order_sendregtime"};
    public boolean reducedGpsMode = false;
    private final List pendingOrders = new ArrayList<>();
    private Date lastAutoRegTime = null;
    private Map banReasons = new HashMap<>();
    public int serverProfileId = 0;

    private void onPreOrdersChanged(final int i) {
        // The sound plays only when the count grows, not when it shrinks or stays the same.
        if (i > counter) {
            soundPlayer.playSound("roSound");
        }
        // counter is updated before the broadcast, so listeners and the bundle both get the new
        // value.
        counter = i;
        ArrayList<SkatCallbackEntry> listeners = (ArrayList<SkatCallbackEntry>) connectionListeners.snapshotListeners();
        // Exceptions are caught inside the loop, so endBroadcast below always follows
        // snapshotListeners.
        for (SkatCallbackEntry l : listeners) {
            try {
                l.onShiftChanged(counter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connectionListeners.endBroadcast();

        final Bundle data = new Bundle();
        data.putInt("preOrdersCount", counter);
        // State code 6 carries the pre-orders count under preOrdersCount.
        stateBroadcaster.emitSticky("SkatServiceState", 6, data, true);
    }

    private void connectionFailed(String reason) {
        logInfo("connectionFailed: " + reason);
        busy.set(false);
        setState(1);
        if (reconnectRequested.get()) {
            ServiceInit.scheduleRestart(this);
            if (reconnectRequested.get()) {
                logInfo("connectionFailed(): registering reconnect in " + maxRetries + "s");
            } else {
                logInfo("connectionFailed(): reconnection is not needed");
            }
            // The delay is read before it is doubled. Starting from 5, the waits run 5, 10, 20,
            // 40, 80, 160 and 320 seconds, then stay at 600 because 640 is capped.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // reconnectRequested is checked again when the task runs, because it may have
                    // been cleared during the delay. No connect starts while the flag from
                    // getConnectedFlag is set.
                    if (reconnectRequested.get()) {
                        if (!getConnectedFlag(su.zenlebex.client54_deliveio.service.SkatService.this).get()) {
                            connect();
                        } else {
                            relayNotice(su.zenlebex.client54_deliveio.service.SkatService.this, "Reconnect attempt aborted: we are connected again!");
                        }
                    }
                }
            }, maxRetries * 1000);
            // The reconnect delay doubles after each failure, up to 600 seconds
            maxRetries *= 2;
            if (maxRetries > 600) {
                maxRetries = 600;
            }
        } else {
            ServiceInit.cancelRestart(this);
        }
    }

    private void resetSatelliteStatus(String reason) {
        // A status counts as known if any count is 0 or more or the list is non-empty. -1 and an
        // empty list mean unknown.
        boolean wasKnown = !(satelliteCount < 0 && usedSatelliteCount < 0 && satelliteList.isEmpty());
        satelliteCount = -1;
        usedSatelliteCount = -1;
        lastFixTime = 0L;
        satelliteList = Collections.EMPTY_LIST;
        // The pending satellite timeout is dropped so it cannot fire after the status is reset.
        handler.removeCallbacks(satelliteTimeoutTask);
        // Listeners are only told when the status was known before
        if (!wasKnown) {
            return;
        }
        LogUtils.logDebug("SkatService", "Satellite status is unknown: " + reason);
        broadcastSatelliteStatus();
        updateLocationState();
    }

    private boolean notifyOrderStarted(Order order, long counter) {
        boolean delivered = false;
        ArrayList<SkatCallbackEntry> listeners = (ArrayList<SkatCallbackEntry>) connectionListeners.snapshotListeners();
        for (SkatCallbackEntry l : listeners) {
            try {
                l.onOrderFinished(order, counter);
                // delivered becomes true once any listener returns without throwing. With no
                // listeners it stays false and nothing is spoken.
                delivered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connectionListeners.endBroadcast();
        if (order != null) {
            if (delivered) {
                String message = order.getDescription(this);
                // The text is cached before the sound starts, so the speech that runs after the
                // effect uses it.
                notificationHelper.cacheSpeech(message);
                soundPlayer.activateSoundEffect("sound:order:next", () -> su.zenlebex.client54_deliveio.service.SkatService.this.notificationHelper.speak(message));
            }
        }
        return delivered;
    }

    private void createOrderHandler() {
        orderHandler = new SkatServiceBinder2(this);
    }

    private boolean loadRegions() {
        // Readers and writers of regionMap that lock on it see either the old map or the finished
        // load. The map is cleared first, so a failure leaves it empty or holding the lines read
        // before the error.
        synchronized (regionMap) {
            regionMap.clear();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(openFileInput("regions"), "UTF-8"));
                String line;

                while ((line = reader.readLine()) != null) {
                    // Each line must look like "12,North", with an integer id before the first
                    // comma. A line without a comma, or with a non-numeric id, throws and makes
                    // the whole load return false.
                    String[] parts = line.split(",");
                    regionMap.put(Integer.parseInt(parts[0]), new SendState(parts[1]));
                }
            } catch (FileNotFoundException e) {
                LogUtils.logInfo("skat", "Нет сохраненных районов");
                // A missing file means nothing is saved yet. It returns false with an empty map.
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logInfo("skat", "Ошибка при загрузке районов");
                return false;
            } finally {
                if (reader != null)
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        LogUtils.logInfo("skat", "Ошбика при закрытии файла районов");
                        // A failed close returns false, even after a complete read.
                        return false;
                    }
            }
            return true;
        }
    }

    private boolean notifyOrderAdded(Order order, int i1, long counter) {
        boolean delivered = false;
        ArrayList<SkatCallbackEntry> listeners = (ArrayList<SkatCallbackEntry>) connectionListeners.snapshotListeners();
        for (SkatCallbackEntry l : listeners) {
            try {
                l.onOrderUpdated(order, i1, counter);
                delivered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connectionListeners.endBroadcast();
        return delivered;
    }

    private void createConnection() {
        try {
            connection = new SkatClientImpl(this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void registerConnectionCallback() {
        ConnectionListener l = new ConnectionListener() {
            @Override
            public void onClose() {
                // The field changes and the state change are posted to handler, so they run on the
                // thread the service was created on, not the caller's.
                handler.post(new Runnable() {
                    public void run() {
                        su.zenlebex.client54_deliveio.service.SkatService.this.lastOrderId = null;
                        bonusPoints = null;
                        soundPlayer.playSound("disconnectSound");
                        setState(0);
                    }
                });
                if (reconnectRequested.get() != true) {
                    logDebug("No reconnection required");
                } else {
                    logDebug("Планируем переподключение");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connect();
                        }
                    }, getReconnectDelaySeconds(su.zenlebex.client54_deliveio.service.SkatService.this) * 1000);
                }
            }

            @Override
            public void onReconnect() {
                logDebug("Переподключение выполнено успешно");
                handler.post(new Runnable() {
                    public void run() {
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                LogUtils.logError("SkatService", "Ошибка при подключении: " + e.toString());
                handler.post(new Runnable() {
                    public void run() {
                        logDebug("Соединение закрыто с ошибкой");
                        lastOrderId = null;
                        bonusPoints = null;
                        soundPlayer.playSound("disconnectSound");
                        setState(0);
                        // State 12 is emitted only while balanceReceived is false. Later errors
                        // skip it until something else resets the flag.
                        if (balanceReceived != true) {
                            balanceReceived = true;
                            stateBroadcaster.emitSticky("SkatServiceState", 12, null, true);
                        }
                        logDebug("Переподключаемся через " + getReconnectDelaySeconds(su.zenlebex.client54_deliveio.service.SkatService.this) + " сек");
                        // After an error the reconnect is scheduled whether or not
                        // reconnectRequested is set. onClose only reconnects when it is set. The
                        // delay is the current value and is not doubled here.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connect();
                            }
                        }, getReconnectDelaySeconds(su.zenlebex.client54_deliveio.service.SkatService.this) * 1000);
                    }
                });
            }
        };
        connection.setListener(l);
    }

    private void registerPreferenceListener() {
        prefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                LogUtils.logDebug("SkatService", "Изменена настройка " + key);
                if (key.equals("mainServer") ||
                        key.equals("mainPort") ||
                        key.equals("reservServer") ||
                        key.equals("reservPort") ||
                        key.equals("login") ||
                        key.equals("password")
                ) {
                    LogUtils.logInfo("SkatService", "Настройки были изменены. Пробуем подключиться");
                    // The stored sid is emptied and the user reset before reconnecting, so the
                    // next connect starts without the previous session id.
                    prefs.edit().putString("sid", "").apply();
                    updateUser(null);

                    if (connection == null) {
                        return;
                    }
                    // connect runs only when reloadConfig accepts the new settings. Otherwise the
                    // user gets a toast and no attempt is made.
                    if (connection.reloadConfig()) {
                        LogUtils.logDebug("SkatService", "Введены настройки. Пробуем подключиться");
                        connect();
                    } else {
                        LogUtils.logDebug("SkatService", "Недостаточно данных для подключения");
                        Toast.makeText(getApplicationContext(), "Недостаточно данных для подключения", Toast.LENGTH_LONG).show();
                    }
                }

                if (key.equals("locale")) {
                    LocaleUtils.updateResourcesLocale(SkatService.this);
                }
                if (key.equals("location_address")) {
                    String address = prefs.getString("location_address", null);
                    // A removed address is ignored, and the previous location value is kept.
                    if (address != null) {
                        SettingsChangeHandler.putValue("location", address);
                    }
                }
            }
        });
    }

    static int getUsedSatelliteCount(SkatService service) {
        return service.usedSatelliteCount;
    }

    static Map getBanReasons(SkatService service) {
        return service.banReasons;
    }

    static String[] getConfirmSettingKeys(SkatService service) {
        return service.confirmSettingKeys;
    }

    static String getLastStatusText(SkatService service) {
        return service.lastStatusText;
    }

    static Location getLastLocation(SkatService service) {
        return service.lastLocation;
    }

    static RemoteOrderApi.Stub getOrderHandler(SkatService service) {
        return service.orderHandler;
    }

    static AtomicBoolean getConnectedFlag(SkatService service) {
        return service.busy;
    }

    static int getReconnectDelaySeconds(SkatService service) {
        return service.maxRetries;
    }

    static long getLastFixTime(SkatService service) {
        return service.lastFixTime;
    }

    static List getSatelliteList(SkatService service) {
        return service.satelliteList;
    }

    static Timer getTimer(SkatService service) {
        return service.timer;
    }

    private void logDebug(String message) {
        LogUtils.logDebug("skat", message);
    }

    static int getSatelliteCount(SkatService service) {
        return service.satelliteCount;
    }

    private void logInfo(String message) {
        LogUtils.logDebug("skat", message);
    }

    static void setLastStatusText(SkatService service, String text) {
        service.lastStatusText = text;
    }

    private void showDataSyncedToast() {
        // A single Toast is reused, so repeated syncs re-show it instead of stacking new ones.
        if (syncToast == null) {
            syncToast = Toast.makeText(getBaseContext(), su.zenlebex.client54_deliveio.R.string.data_synced, Toast.LENGTH_SHORT);
        }
        syncToast.show();
    }

    static void setConnectionThread(SkatService service, Thread thread) {
        service.connectionThread = thread;
    }

    static void setTimer(SkatService service, Timer timer) {
        service.timer = timer;
    }

    static void setPendingObject(SkatService service, JSONObject object) {
        service.pendingObject = object;
    }

    static void setLastServerMessage(SkatService service, String message) {
        service.lastServerMessage = message;
    }

    static void setLastServerValue(SkatService service, Double value) {
        service.lastServerValue = value;
    }

    static void callScheduledUpdate(SkatService service) {
        service.performScheduledUpdate();
    }

    public void fillOrderExtraPrices(Order order) {
        if (order.hasExtras()) {
            for (OrderExtra orderExtra: (List<OrderExtra>) order.getExtras()) {
                // Extras with id 0 get no global extra. An extra that already has one keeps it.
                if (orderExtra.getExtraId() != 0) {
                    if (orderExtra.getGlobalExtra() == null) {
                        orderExtra.setGlobalExtra(getExtra(orderExtra.getExtraId()));
                    }
                }
            }
        }
    }

    public void notifyOrderChanged(Order order) {
        ArrayList<TaximeterCallback> listeners = (ArrayList<TaximeterCallback>) orders.snapshotListeners();
        for (TaximeterCallback l : listeners) {
            try {
                l.onOrderAssigned(order);
            } catch (RemoteException e) {
            }
        }
        orders.endBroadcast();
    }

    public void notifyTaximeterResult(Order order, TaxometrResult result, int i1) {
        ArrayList<TaximeterCallback> listeners = (ArrayList<TaximeterCallback>) orders.snapshotListeners();
        for (TaximeterCallback l : listeners) {
            try {
                l.onTaximeterResult(order, result);
            } catch (RemoteException e) {
            }
        }
        orders.endBroadcast();
    }

    public void sendTaximeterData(boolean inDistance, boolean inZone, float lastTariff, BigDecimal lastSpeed, int currentSegment, int distanceKm, String deliveryDistance, float deliveryZone, int lastLocationTime, int startLocation, boolean oldData, String freeParking, String taximeterActive, String takingtime) {
        Order order = orderHolder.currentOrder;
        // An order that exists but has no id is not broadcast.
        if (order != null && order.getId() == null) {
            return;
        }
        // The speed is kept to two decimals and sent as a whole number of hundredths. For example,
        // 3.456 becomes 3.46 and is sent as 346. HALF_DOWN only differs on an exact half: 12.345
        // becomes 12.34, so 1234 is sent.
        long distanceCm = lastSpeed.setScale(2, RoundingMode.HALF_DOWN).unscaledValue().longValue();
        final TaximeterData data = new TaximeterData(orderHolder.currentOrder.getId(), oldData, inZone, inDistance, deliveryZone, distanceCm, lastTariff, currentSegment, distanceKm, lastLocationTime, startLocation, taximeterActive, takingtime, deliveryDistance);
        ArrayList<TaximeterCallback> listeners = (ArrayList<TaximeterCallback>) orders.snapshotListeners();
        for (TaximeterCallback l : listeners) {
            try {
                l.onTaximeterData(orderHolder.currentOrder.getId(), data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        orders.endBroadcast();
        final Bundle bundle = new Bundle();
        bundle.putInt("orderId", orderHolder.currentOrder.getId());
        bundle.putParcelable("data", data);
        stateBroadcaster.emitSticky("SkatServiceState", 5, bundle, true);

    }

    public void syncOrders(List rawList) {
        List localList = new ArrayList();

        List<OrderEntity> orders = (List<OrderEntity>) orderRepository.generalStorage.getAllOrders();

        // Stored orders are matched against the incoming list by orderId. Those with no match are
        // deleted, so an empty list deletes every stored order.
        for (OrderEntity order : orders) {
            boolean keep = false;
            for (Order o: (List<Order>) rawList) {
                if (o.getId().equals(order.orderId)) {
                    keep = true;
                    break;
                }
            }
            if (!keep) {
                orderRepository.generalStorage.deleteOrder(order.getId());
            }
        }

        // Every incoming order is saved, and the list passed to notifyOrderList holds the values
        // returned by saveOrder.
        for (Order order : (List<Order>) rawList) {
            localList.add(orderRepository.generalStorage.saveOrder(order));
        }

        notifyOrderList(localList);
    }

    public void finishOrder(Order order) {
        // A finished order is always persisted.
        handleOrder(order, true);
    }

    public void handleOrder(Order order, boolean persist) {
        fillOrderExtraPrices(order);

        if (persist) {
            // The order is saved before the taximeter fare is applied below, so the stored copy
            // keeps the fare it arrived with.
            orderRepository.generalStorage.saveOrder(order);
        }
        Order currentOrder = getActiveOrder();
        Order lastOrder = taximeter.getState().pricing.pricedOrder;
        // While the taximeter is counting, the active order takes its fare from the priced order
        if (taximeter.isCounting() && currentOrder != null) {
            if (currentOrder.getId().equals(order.getId()) && lastOrder != null) {
                // The markup is applied to the priced order first and the discount comes after, so
                // the discount also applies to the markup.
                order.setTotalFare(order.applyDiscount(lastOrder.applyMarkup(taximeter.getState().pricing.markupAmount)));
            }
        }

        ArrayList<OrderCallback> listeners = (ArrayList<OrderCallback>) orders1.snapshotListeners();
        for (OrderCallback l : listeners) {
            try {
                l.notifyOrder(order);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orders1.endBroadcast();

        final Bundle bundle = new Bundle();

        bundle.putInt("orderId", order.getId());
        bundle.putParcelable("order", order);
        // State code 10 carries the order and its id. This one is emitted without the sticky flag.
        stateBroadcaster.emit("SkatServiceState", 10, bundle);

        // The available orders are fetched again after every handled order, including when nothing
        // was persisted.
        fetchAvailableOrders();
    }

    public boolean hasActiveOrder() {
        return (orderHolder.currentOrder != null);
    }

    public void reportPenalty(int time) {
        // A penalty is sent only while the taximeter is neither counting nor timing. It requires a
        // current order.
        if (taximeter.isCounting() == false && taximeter.getState().timer.running == false) {
            // The time is sent negated, in the same argument position that sendTaximeterData fills
            // from lastLocationTime. For example, 30 goes out as -30. The other values are zero or
            // "0".
            final TaximeterData data = new TaximeterData(this.orderHolder.currentOrder.getId(), false, false, false, 0.0F, 0L, 0.0F, 0, 0, -time, 0, "0", "0", "");
            ArrayList<TaximeterCallback> listeners = (ArrayList<TaximeterCallback>) orders.snapshotListeners();
            for (TaximeterCallback l : listeners) {
                try {
                    l.onTaximeterData(orderHolder.currentOrder.getId(), data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            orders.endBroadcast();
            final Bundle bundle = new Bundle();
            bundle.putInt("orderId", this.orderHolder.currentOrder.getId());
            bundle.putParcelable("data", data);
            // State code 5 is the same code sendTaximeterData uses, so receivers handle penalties
            // as ordinary taximeter data.
            stateBroadcaster.emitSticky("SkatServiceState", 5, bundle, true);
        }
    }

}
