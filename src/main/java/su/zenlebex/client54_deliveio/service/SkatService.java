package su.zenlebex.client54_deliveio.service;

import android.app.Service;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.SparseArray;
import android.widget.Toast;
import events.EventManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import location.GpsStatusMonitor;
import location.LocationProvider;
import net.ServerClient;
import notify.Notifier;
import org.json.JSONObject;
import overlay.OverlayUtils;
import currency.SoundPlayer;
import app.util2.SpeechHelper;
import app.storage.AppStorage;
import su.zenlebex.client54_deliveio.model.BonusAccount;
import su.zenlebex.client54_deliveio.model.User;
import util.CommandBus;
import util.CommandDispatcher;
import app.util2.LogUtils;

public class SkatService extends Service implements LocationProvider.Listener,
        GpsStatusMonitor.StatusListener,
        CommandDispatcher.CommandListener {

    public static String currentTag;
    public EventManager stateBroadcaster;
    public SharedPreferences prefs;
    private Geocoder geocoder;
    public OrderStateController orderHolder;
    private String lastTag;
    public String statusMessage;
    protected boolean paused;
    private Toast toast;
    public ChatCallbackHandler chatCallbackHandler;
    protected boolean active;
    protected Integer currentOrderStatus;
    private String lastMessage;
    private Double cachedDistance;
    private JSONObject cachedProfile;
    private LocationAddressTask locationTask;
    public OrderOnTheRunManager orderSyncer;
    private Thread workerThread;
    public ServerClient connection;
    private LocationProvider apiClient;
    private GpsStatusMonitor locationListener;
    public Location lastLocation;
    private Location previousLocation;
    private PowerManager.WakeLock wakeLock;
    private RemoteOrderApi.Callback orderHandler;
    private long lastFixTime;
    public com.github.zafarkhaja.semver.c_2 appVersion;
    public OverlayUtils networkStatus;
    public Notifier notifier;
    private Timer gpsTimer;
    public SoundPlayer soundPlayer;
    public TaximeterNotStartedNotificator notificator;
    public AppStorage appStorage;
    public SpeechHelper speechHelper;
    public CommandBus commandBus;
    public OrderRepository orderRepository;
    public boolean busy2;

    public int serviceState = 1;

    private boolean isStarted = false;

    private int lastStatus = -1;

    private int currentStatus = -1;

    /**
     * Starts as the shared immutable empty list, so it must never be modified in place.
     */
    private List lastRegions = Collections.EMPTY_LIST;

    public final CallbackBroadcaster connectionListeners = new CallbackBroadcaster();

    public final CallbackBroadcaster locationCallbacks = new CallbackBroadcaster();

    public final CallbackBroadcaster locationCallbacks2 = new CallbackBroadcaster();

    public final CallbackBroadcaster bonusListeners = new CallbackBroadcaster();

    public final CallbackBroadcaster tariffCallbacks = new CallbackBroadcaster();

    public final CallbackBroadcaster alarmCallbacks = new CallbackBroadcaster();

    public final CallbackBroadcaster orderListeners = new CallbackBroadcaster();

    public final CallbackBroadcaster articleListeners = new CallbackBroadcaster();

    public final CallbackBroadcaster bonusCallbacks = new CallbackBroadcaster();

    public final CallbackBroadcaster alarmCallbacks2 = new CallbackBroadcaster();
    public final CallbackBroadcaster checkListeners = new CallbackBroadcaster();

    /**
     * A Handler created without a Looper binds to the constructing thread, which for a Service is
     * the main thread. Posted log messages and the satellite timeout therefore run there.
     */
    public Handler handler = new Handler();

    // Reports a timeout once no satellite status has arrived for 15 seconds
    private final Runnable satelliteTimeoutTask = new Runnable() {

        @Override
        public void run() {
            // A zero time means no satellite status has been recorded, so the task ends here
            // without rescheduling itself.
            if (getSatelliteTime(SkatService.this) == 0L)
                return;
            // The recorded satellite time is read as an elapsedRealtime value. Either clock would
            // still count during deep sleep, but mixing them would skew the interval.
            long elapsed = SystemClock.elapsedRealtime() - getSatelliteTime(SkatService.this);

            // Reposts for only the remaining time, so the check lands 15 seconds after the last
            // status. For example, 4000 ms elapsed means the task runs again in 11000 ms.
            if (elapsed < 15 * 1000L) {
                SkatService.this.handler.postDelayed(this, 15 * 1000L - elapsed);
            } else {
                // Once the timeout is reported, the task is not reposted.
                relayStop(SkatService.this, "satellite status timed out");
            }
        }

    };

    public boolean isBlocked = false;

    protected boolean autoStart = true;

    protected boolean isRunning = false;

    protected boolean allowSound = true;
    protected boolean extrasRequested = true;
    public List smsTemplates = new ArrayList<>();

    private final Map activeRequests = new HashMap<>();

    public boolean isBusy = false;

    protected int retryCount = 0;

    private AtomicBoolean busy = new AtomicBoolean(false);
    public AtomicBoolean reconnectRequested = new AtomicBoolean(false);

    private int maxRetries = 5;

    public int counter = 0;

    public String clientId = "";

    public RemoteCallbackList commandCallbacks = new RemoteCallbackList<>();

    private SequenceCounter clock = new SequenceCounter();

    public boolean awaitingOrder = false;

    public int adsCount = 0;

    public boolean balanceReceived = false;

    public int orderTimeout = 0;

    public FlagSetter checkDialog = null;
    private BonusAccount bonusAccount = null;

    private String appVersionName = "0";

    public List features = new ArrayList<>();
    public boolean autoStart2 = true;
    public boolean isLoggedIn = false;
    public Integer currentOrderId = null;
    public long lastUpdateTime = 0L;
    public final Map regionMap = new LinkedHashMap<>();
    public Integer bonusPoints = null;
    public Integer lastOrderId = null;
    public int freeTimeout = 10;
    public Integer defaultTariffId = 1;
    private String[] configKeys = {"cfrmStartStop", "cfrmTime", "cfrmOnplace", "reserv_dontsend", "order_sendregtime"};
    public boolean isRegistered = false;
    private final List pendingOrders = new ArrayList<>();
    private Date lastAutoRegTime = null;
    private int autoRegIntervalSeconds = 60;
    private Integer gpsIntervalMs = 30000;
    public User currentUser = null;
    private Map banReasons = new HashMap<>();
    public boolean banned = false;
    public List deferredIntents = new ArrayList<>();
    public int activeProfileId = 0;
    public List profiles = new ArrayList<>();
    public SparseArray ordersById = new SparseArray<>();
    private boolean regionsRequested = false;
    boolean stopRequested = false;

    static void relayLogMessage(SkatService service, String message) {
        service.logMessage(message);
    }

    /**
     * Both listener groups get the same three values: the suspended flag, the current status and
     * the previous status.
     */
    private void notifyListenersAndClear() {
        // Each callback is guarded on its own, so one failing listener does not stop the others or
        // skip endBroadcast.
        for (StatusCallback listener : (ArrayList<StatusCallback>) connectionListeners.snapshotListeners()) {
            try {
                listener.onDoorStateChanged(isSuspended(), this.currentStatus, this.lastStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connectionListeners.endBroadcast();

        for (LocationCallback listener : (ArrayList<LocationCallback>) locationCallbacks.snapshotListeners()) {
            try {
                listener.notifyLocationStatus(isSuspended(), this.currentStatus, this.lastStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        locationCallbacks.endBroadcast();
    }

    static boolean isReady(SkatService service) {
        return service.loadRegions();
    }

    static void relayLogDebug(SkatService service, String message) {
        service.logDebug(message);
    }

    static void relayPostLogMessage(SkatService service, String message) {
        service.postLogMessage(message);
    }

    static void relayPreOrdersChanged(SkatService service, int code) {
        service.onPreOrdersChanged(code);
    }

    /**
     * Used by the satellite timeout task to reset the satellite status with the given reason.
     */
    static void relayStop(SkatService service, String message) {
        service.resetSatelliteStatus(message);
    }

    static void relayShowSyncedToast(SkatService service) {
        service.showSyncedToast();
    }

    // Logs the message on the main thread
    private void postLogMessage(String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (false) {
                        throw (RemoteException) null;
                    }
                    relayLogMessage(SkatService.this, message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the last known regions to every location callback. A failure in one listener is logged
     * and the rest are still notified.
     */
    private void broadcastRegions() {
        for (LocationCallback listener : (ArrayList<LocationCallback>) locationCallbacks.snapshotListeners()) {
            try {
                // Each listener gets its own copy. lastRegions may still be the immutable empty
                // list, and no listener can alter the stored list or another listener's view.
                listener.onRegionsChanged(new ArrayList<>(lastRegions));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // endBroadcast follows every snapshotListeners loop. Calling it only once all listeners
        // have been called keeps the two paired.
        locationCallbacks.endBroadcast();
    }

    // Auto registration is switched off while the button mode is enabled
    private void disableAutoregInButtonMode() {
        // Button mode is stored as the string "1". A missing key counts as "0", meaning off.
        boolean buttonMode = prefs.getString("autoreg_button_mode", "0").equals("1");
        boolean activated = prefs.getBoolean("autoreg_activated", false);
        // Writes only when auto registration is actually on, so repeated calls cause no preference
        // writes. apply() saves in the background and does not report failure.
        if (buttonMode && activated) {
            LogUtils.logDebug("taxiclient", "Autoreg button mode is activated - disable autoregistry");
            prefs.edit().putBoolean("autoreg_activated", false).apply();
        }
    }
}
