package su.zenlebex.client54_deliveio.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.widget.Toast;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.db.entity.OrderEntity;
import app.notify.ExitHelper;
import app.notify.ServiceInit;
import app.storage.AppStorage;
import app.util2.CommandBus;
import app.util2.CrashReports;
import app.util2.LocaleUtils;
import app.util2.LogUtils;
import app.util2.SpeechHelper;
import events.EventManager;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import location.GpsStatusMonitor;
import location.LocationProvider;
import location.LocationProviderFactory;
import notification.StatusNotifier;
import org.json.JSONArray;
import org.json.JSONException;
import overlay.OverlayUtils;
import persistence.Taxometr;
import currency.SoundPlayer;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.MainActivity;
import su.zenlebex.client54_deliveio.model.BonusAccount;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.RegionPolygon;

public class SkatService extends Service implements LocationProvider.Listener, GpsStatusMonitor.StatusListener,
         CommandBus.CommandListener {

    public static String ratesData;
    public AppStorage storage;
    public SharedPreferences prefs;
    private Geocoder geocoder;
    public OrderStateController orderHolder;
    public String deviceUuid;
    protected boolean authorized;
    public OrderOnTheRunManager clientRegistry;
    protected boolean regionsMissing;
    protected Integer currentOrderStatus;
    private String statusText;
    private LocationAddressTask locationTask;
    public ChatCallbackHandler chatCallbackHandler;
    private LocationProvider locationProvider;
    private GpsStatusMonitor gpsStatusMonitor;
    public Location lastLocation;
    private Location networkLocation;
    private PowerManager.WakeLock wakeLock;
    public com.github.zafarkhaja.semver.c_2 appVersion;
    public OverlayUtils overlay;
    public StatusNotifier notifier;
    private Timer timer;
    public EventManager stateBroadcaster;
    public TaximeterNotStartedNotificator notificator;
    public Taxometr taximeter;
    public SoundPlayer soundPlayer;
    public SpeechHelper speechHelper;
    public CompletedOrderStore eventLog;
    public int serviceState = 1;
    private boolean destroyed = false;
    private int lastStatus = -1;
    public final ListenerList locationCallbacks = new ListenerList();
    public final ListenerList stateCallbacks = new ListenerList();
    public final ListenerList bonusListeners = new ListenerList();
    public final ListenerList ordersCallbacks = new ListenerList();
    public final ListenerList alarmCallbacks = new ListenerList();
    public Handler handler = new Handler();
    protected boolean tariffsMissing = false;
    protected boolean polygonsMissing = true;
    public List smsTemplates = new ArrayList<>();
    protected int orderStage = 0;
    private AtomicBoolean connectInProgress = new AtomicBoolean(false);
    public AtomicBoolean loginInProgress = new AtomicBoolean(false);
    private int maxRetries = 5;
    public int counter = 0;
    private BonusAccount bonusAccount = null;
    private String versionName = "0";
    public boolean notificationsEnabled = true;
    public boolean isRegistered = false;
    public Integer currentOrderId = null;
    public final Map regionMap = new LinkedHashMap<>();
    public int freeTimeout = 10;
    public boolean newResordProtocol = false;
    private final List regionPolygons = new ArrayList<>();
    private Integer gpsIntervalMs = 30000;
    private Map banReasons = new HashMap<>();
    public List deferredIntents = new ArrayList<>();
    public int currentPage = 0;
    boolean started = false;

    @Override
    public void onCreate() {
        // The locale is applied before super.onCreate. prefs is assigned inline here because
        // everything below reads it.
        LocaleUtils.applyLanguage(this, (this.prefs = App.getPreferences(this)).getString("locale", LocaleUtils.getSupportedLanguage(this)));
        super.onCreate();
        CrashReports.init(this);
        LogUtils.logDebug("SkatService", "SkatService onCreate");
        ServiceInit.init(this);
        this.setUp();
        this.locationProvider = LocationProviderFactory.create(this, this);
        this.gpsStatusMonitor = new GpsStatusMonitor(this, this);
        this.soundPlayer = new SoundPlayer(this);
        this.stateBroadcaster = new EventManager();
        this.notifier = new StatusNotifier(this, this.stateBroadcaster, this.soundPlayer);
        processPreOrder(0);
        this.notificator = new TaximeterNotStartedNotificator(this, this.stateBroadcaster, this.soundPlayer);
        try {
            this.wakeLock = ((PowerManager)this.getSystemService("power")).newWakeLock(1, "skat:gps_service");
            this.wakeLock.acquire();
        } catch (Exception e) {
            LogUtils.logWarning("SkatService", "Wake lock error");
        }

        this.storage = AppStorage.getInstance(this.getApplicationContext());
        this.geocoder = new Geocoder(this.getBaseContext(), Locale.ENGLISH);
        this.locationTask = new LocationAddressTask();
        this.chatCallbackHandler = new ChatCallbackHandler(this, this.storage);
        this.initNotifier();

        try {
            this.versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // "0" is the default meaning no id was stored. A random UUID is then created once and
        // persisted, so the same id survives restarts.
        if ((this.deviceUuid = this.prefs.getString("uuid", "0")).equals("0")) {
            LogUtils.logDebug("skat", "идентификатора устройства нет, создаем");
            this.deviceUuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putString("uuid", this.deviceUuid);
            editor.apply();
        }

        // A non-numeric free_timeout value throws NumberFormatException and aborts onCreate.
        this.freeTimeout = Integer.valueOf(this.prefs.getString("free_timeout", "10"));
        this.newResordProtocol = this.prefs.getString("new_resord_protocol", "0").equals("1");
        LogUtils.logDebug("skat", "Идентификатор устройства UUID " + this.deviceUuid);
        LogUtils.logDebug("skat", "Инициализируем таксометр");
        this.taximeter = new Taxometr(this);
        // The controller is created and locked in one expression. Order state is restored under
        // its monitor, so code synchronizing on the same controller never sees stage and status
        // half-restored.
        synchronized (this.orderHolder = new OrderStateController(this, this.storage)) {
            if (this.serviceStatus()) {
                LogUtils.logDebug("skat", String.format(
                    "Был сохранен заказ %s. Статус %d", orderHolder.currentOrder.getId(), orderHolder.currentOrder.getStatus()
                ));
                OrderStateController holder = this.orderHolder;
                this.orderStage = holder.stage;
                this.currentOrderStatus = holder.currentOrder.getStatus();
                LogUtils.logDebug("skat", "Order is active. Loading Taxometr state");
                // Saved taximeter state is loaded before startOrder, and the meter is restarted
                // only for status 4, which the log names IN_PROCESS.
                this.taximeter.obtainState();
                Integer status = this.currentOrderStatus;
                if (status != null && status.intValue() == 4) {
                    LogUtils.logDebug("skat", "Order is IN_PROCESS, starting Taxometr");
                    this.taximeter.startOrder(this.orderHolder.currentOrder, false);
                }
            }
        }
        LogUtils.logDebug("skat", "Загружаем стоянки");
        this.loadRegions();
        // ratesData is static and is copied only on success. On failure it keeps whatever value it
        // had, and tariffsMissing is set instead.
        if (!this.taximeter.loadTariffs()) {
            LogUtils.logInfo("skat", "Загрузить тарифы не удалось");
            this.tariffsMissing = true;
        } else {
            LogUtils.logInfo("skat", "тарифы загружены успешно");
            ratesData = this.taximeter.ratesData;
        }

        if (!this.taximeter.regions.load()) {
            LogUtils.logInfo("skat", "Загрузить районы тарифов не удалось");
            this.regionsMissing = true;
        } else {
            LogUtils.logInfo("skat", "районы тарифов загружены успешно");
        }

        this.loadSmsTemplates();
        this.loadRegionPolygons();
        this.loadExtrasFile();
        LogUtils.logDebug("skat", "Инициализируем службы заказа");
        this.eventLog = new CompletedOrderStore(this);
        this.clientRegistry = new OrderOnTheRunManager(this, this.storage);
        this.speechHelper = new SpeechHelper(this, this.soundPlayer);
        this.createConnection();
        // gps_interval is stored in seconds, so "30" becomes 30000 ms. The first tracking run
        // waits one interval, then repeats every interval. A non-numeric value throws here.
        this.gpsIntervalMs = Integer.parseInt(this.prefs.getString("gps_interval", "30")) * 1000;
        this.timer = new Timer();
        this.timer.schedule(new GpsTrackingTask(), this.gpsIntervalMs.intValue(), this.gpsIntervalMs.intValue());
        ServiceInit.init(this);
        this.overlay = new OverlayUtils(this);
        CommandBus.register(this, this);
        this.refreshState();
        // The receiver runs on the main looper. Each callback gets its own try/catch so one
        // failing listener does not stop the rest. finishBroadcast must always follow
        // beginBroadcast, even after exceptions.
        this.stateBroadcaster.listen("SkatServiceState", 3, new ResultReceiver(new Handler(this.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                for (RegionsCallback callback : (ArrayList<RegionsCallback>) SkatService.this.stateCallbacks.beginBroadcast()) {
                    try {
                        callback.onStateChanged(SkatService.getOrderHandler(SkatService.this).getState());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                SkatService.this.stateCallbacks.finishBroadcast();
            }
        });
    }

    @Override
    public void onDestroy() {
        CommandBus.unregister(this);
        super.onDestroy();
        this.handler.removeCallbacks(this.periodicTask);
        this.gpsStatusMonitor.stop();
        this.locationProvider.stop();
        this.disconnect();
        this.timer.cancel();
        this.taximeter.stopTimers();
        this.orderHolder.stopTimer();

        try {
            // If creating the wake lock failed in onCreate, the field is null. The resulting
            // exception is caught below, so teardown continues to speechHelper.
            if (this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        } catch (Exception e) {
            LogUtils.logDebug("SkatService", "Wake lock cancel error");
        }

        this.speechHelper.shutdown();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Mock fixes are dropped before any state is touched, so they cannot move the taximeter or
        // the shared position.
        if (location.isFromMockProvider()) {
            LogUtils.logDebug("SkatService", "Ignoring mock location");
            Toast.makeText(getApplicationContext(), R.string.fake_coord_ignored, Toast.LENGTH_SHORT).show();
            return;
        }

        // Network fixes are stored apart and return early. They never replace lastLocation, never
        // mark GPS active and never reach the taximeter.
        if (location.getProvider().equals("network")) {
            LogUtils.logDebug("SkatService", "Network location " + location.getLatitude() + "," + location.getLongitude());
            this.networkLocation = location;
            return;
        }

        // Only a fused or gps fix switches GPS to active. Other providers leave the flag as it is.
        if (!isGpsActive() && (location.getProvider().equals("fused")
                || location.getProvider().equals("gps"))) {
            setGpsActive(true);
        }

        this.lastLocation = location;
        // An AsyncTask can be executed only once. Checking for PENDING starts the address lookup
        // on the first non-network fix only; later fixes skip it.
        if (this.locationTask.getStatus() == AsyncTask.Status.PENDING) {
            this.locationTask.execute(new Location[]{this.lastLocation});
        }

        this.checkAutoReg(false);
        if (this.isGpsActive()) {
            for (LocationCallback callback : (ArrayList<LocationCallback>) this.locationCallbacks.beginBroadcast()) {
                try {
                    // A bearing of -1 marks a fix without bearing.
                    callback.notifyLocation(this.lastLocation.getLatitude(), this.lastLocation.getLongitude(), this.lastLocation.hasBearing() ? this.lastLocation.getBearing() : -1.0F, this.lastLocation.getSpeed(), this.lastLocation.getAccuracy());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            this.locationCallbacks.finishBroadcast();
            Bundle b = new Bundle();
            b.putDouble("latitude", this.lastLocation.getLatitude());
            b.putDouble("longitude", this.lastLocation.getLongitude());
            b.putDouble("bearing", this.lastLocation.hasBearing() ? (double)this.lastLocation.getBearing() : -1.0D);
            b.putDouble("speed", (double)this.lastLocation.getSpeed());
            // Event 7 is sticky, so listeners that subscribe later still receive the last
            // position.
            this.stateBroadcaster.emitSticky("SkatServiceState", 7, b, true);
        }

        // GPS availability is pushed on every accepted fix, but the fix itself reaches the
        // taximeter only while it is running.
        this.taximeter.setGpsAvailable(this.isGpsActive());
        if (this.taximeter.isRunning()) {
            this.taximeter.onLocation(location);
        }

    }

    @Override
    public void onStart(Intent intent, int startId) {
        // onStart may be delivered more than once; initialise only on the first call
        if (!this.started) {
            this.started = true;
            super.onStart(intent, startId);
            this.setState(1);
            this.registerCommandHandler();
            this.registerConnectionCallback();
            this.gpsStatusMonitor.start();
            this.locationProvider.setInterval(1000L);
            if (this.prefs.contains("mainServer")) {
                FirebaseCrashlytics.getInstance().setCustomKey("server", this.prefs.getString("mainServer", ""));
                FirebaseCrashlytics.getInstance().setCustomKey("reserv_server", this.prefs.getString("reservServer", ""));
            }

            // With asklogin set, no connection is made and sticky state 12 is emitted instead.
            // Without mainServer the service stays offline.
            if (!this.prefs.getBoolean("asklogin", false)) {
                if (this.prefs.contains("mainServer")) {
                    this.connect();
                } else {
                    LogUtils.logDebug("skat", "Основной сервер не прописан. Не подключаемся");
                }
            } else {
                this.stateBroadcaster.emitSticky("SkatServiceState", 12, (Bundle)null, true);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceInit.init(this);
        // serviceState starts at 1. Intents that arrive before it reaches 2 are queued in
        // deferredIntents instead of being handled.
        if (this.serviceState >= 2) {
            this.handleIntent(intent);
        } else {
            deferredIntents.add(intent);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    protected void loadRegionPolygons() {
        LogUtils.logInfo("skat", "Загружаем полигоны");
        String json = "";
        BufferedReader br = null;
        // polygons are parsed only when the file was read through and closed without errors
        boolean readComplete = false;

        try {
            br = new BufferedReader(new InputStreamReader(this.openFileInput("polygons"), "UTF-8"));

            String line;
            while((line = br.readLine()) != null) {
                // Lines are joined without separators. An empty file gives "", which fails to
                // parse as JSON and leaves polygonsMissing unchanged.
                json = json + line;
            }
            readComplete = true;
        } catch (FileNotFoundException e) {
            LogUtils.logInfo("skat", "Нет сохраненных полигонов");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo("skat", "Ошибка при загрузке полигонов");
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                LogUtils.logInfo("skat", "Ошбика при закрытии файла полигонов");
                // A failed close discards the text even when it was read through.
                return;
            }

        }

        if (!readComplete) {
            return;
        }

        synchronized(this.regionPolygons) {
            if (json == null) {
                return;
            }

            try {
                // The list is cleared only after the whole text parses as an array, so an
                // unparsable file keeps the polygons already loaded.
                JSONArray array = new JSONArray(json);
                this.regionPolygons.clear();

                for(int i = 0; i < array.length(); ++i) {
                    this.regionPolygons.add(new RegionPolygon(array.getJSONObject(i)));
                }

                LogUtils.logInfo("skat", "Полигоны загружены успешно");
                this.polygonsMissing = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public void askOrder(Order order) {
        this.askOrderMode(order, 1);
    }

    public void askOrderMode(Order order, int mode) {
        this.askOrderWithTimeout(order, mode, (Integer)null);
    }

    public void askOrderWithTimeout(Order order, int mode, Integer timeout) {
        if (timeout == null) {
            String prefValue = this.prefs.getString("timeselect_timeout", "15");
            Objects.requireNonNull(prefValue);
            timeout = Integer.parseInt(prefValue);
        }

        // The timeout is in seconds: with the default 15, the expiry is now plus 15000 ms.
        long expiry = System.currentTimeMillis() + timeout.intValue() * 1000;
        LogUtils.logInfo("SkatService", "Asking for order #" + order.getId() + ", timeout " + timeout + " sec = " + expiry);
        // Mode 2 never notifies and never launches the activity; it always goes to the pending
        // list. For other modes, a true result from notifyOrderAdded ends the request without
        // adding it as pending.
        if (mode != 2 && this.notifyOrderAdded(order, mode, expiry)) {
            return;
        }

        this.addPendingOrder(order, mode, expiry);
        if (mode != 2 && OverlayUtils.canShowActivity(this)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setAction("android.intent.action.MAIN");
            intent.setFlags(272629760);
            this.startActivity(intent);
        }

    }

    public void exit() {
        // $EXIT is sent before notifier, overlay and notificator are switched off and the service
        // finishes.
        this.sendCommand("$EXIT");
        this.notifier.setEnabled(false);
        this.overlay.setEnabled(false);
        this.overlay.setVisible(false);
        this.notificator.release();
        ExitHelper.finish(this);
    }

    public void fetchAvailableOrders() {
        List orders = this.storage.generalStorage.getAvailableOrders();
        List recentOrders = new ArrayList<>();

        for (OrderEntity order : (List<OrderEntity>) orders) {
            recentOrders.add(new Order(order));
        }

        for (OrdersCallback callback : (ArrayList<OrdersCallback>) this.ordersCallbacks.beginBroadcast()) {
            try {
                callback.notifyOrdersReady(recentOrders);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.ordersCallbacks.finishBroadcast();
        // Status listeners are notified only after every orders callback has had the list.
        this.notifyStatusListeners();
    }

    public void fetchOrders() {
        List orders = new ArrayList<>();
        for (OrderEntity order : (List<OrderEntity>) this.storage.generalStorage.getOrders()) {
            orders.add(new Order(order));
        }

        this.notifyOrderList(orders);
    }
}
