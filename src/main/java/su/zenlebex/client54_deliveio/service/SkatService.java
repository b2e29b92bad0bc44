/*
 * Keeps a dispatch-server connection alive and turns each received command into changes to stored
 * orders, the taximeter, cached files and preferences, then fans those changes out to screens. One
 * listener built by registerCommandHandler tests each command against a series of name checks and
 * then forwards it to remote command callbacks. Outgoing requests are mostly $-prefixed lines sent
 * by sendCommand. The current order lives in orderHolder, which readers and writers lock, while
 * storage.generalStorage keeps the saved copy that finishOrder writes before notifying listeners.
 * onCreate restores saved state, onStart registers listeners and connects, and screens call in
 * through the binder that onBind returns.
 */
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
import org.json.JSONObject;
import overlay.OverlayUtils;
import currency.SoundPlayer;
import app.util2.SpeechHelper;
import app.storage.AppStorage;
import su.zenlebex.client54_deliveio.model.User;
import app.util2.LogUtils;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import com.google.common.base.Joiner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Locale;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import app.db.entity.ChatEntity;
import app.db.entity.OrderEntity;
import app.notify.ChatNotifications;
import app.util2.AppUtils;
import app.util2.CryptoUtils;
import util.DateUtils;
import app.util2.GpsSource;
import su.zenlebex.client54_deliveio.model.Article;
import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMember;
import su.zenlebex.client54_deliveio.model.ChatMessage;
import su.zenlebex.client54_deliveio.model.Client;
import su.zenlebex.client54_deliveio.model.FreeOrder;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.OrderExtra;
import su.zenlebex.client54_deliveio.model.Place;
import su.zenlebex.client54_deliveio.model.PriorityLevel;
import su.zenlebex.client54_deliveio.model.Profile;
import su.zenlebex.client54_deliveio.model.Rate;
import su.zenlebex.client54_deliveio.model.SkatCommand;
import su.zenlebex.client54_deliveio.service.connection.SkatException;
import app.skat.net.ConnectionListener;
import app.skat.net.SkatClient;
import app.skat.net.SkatClientImpl;
import settings.SettingsChangeHandler;
import app.notify.ServiceInit;
import app.util2.LocaleUtils;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import su.zenlebex.client54_deliveio.model.TaximeterData;
import su.zenlebex.client54_deliveio.taxometr.TaxometrResult;
import android.Manifest;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import androidx.core.content.ContextCompat;
import location.LocationProviderFactory;
import notifications.GpsNotifications;
import app.notify.NotificationHelper;
import notifications.PendingOrderReminders;
import app.util2.MessageSender;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.PendingOrder;
import su.zenlebex.client54_deliveio.model.Region;
import su.zenlebex.client54_deliveio.model.RegionPolygon;
import android.os.IBinder;
import app.db.entity.FilterEntity;
import app.notify2.NotificationManager2;
import notify.OrderNotifier;
import app.order.CodePredicates;
import persistence.Taxometr;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import su.zenlebex.client54_deliveio.model.GlobalExtra;
import su.zenlebex.client54_deliveio.model.GpsSatellite;
import android.os.AsyncTask;
import android.os.ResultReceiver;
import app.notify.ExitHelper;
import app.util2.CommandBus;
import app.util2.CrashReports;
import java.util.Objects;
import java.util.UUID;
import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.foreground.MainActivity;
import android.location.Address;
import java.util.Calendar;
import java.util.TimerTask;
import app.db.entity.Contact;
import topics.PushTopics;
import su.zenlebex.client54_deliveio.push.FCMessagingService;

/**
 * Foreground service that owns the server connection and turns each incoming server command into
 * changes to stored orders, the taximeter, preferences and listener broadcasts.
 *
 * Android service that owns the server connection, satellite status, taximeter data and order
 * state, and fans changes out to several SkatBroadcaster listener groups and to stateBroadcaster.
 */
public class SkatService extends Service implements LocationProvider.Listener,
        GpsStatusMonitor.StatusListener,
        GpsSource.GpsSourceListener,
        CommandBus.CommandListener {

    /**
     * Raw rates text. It holds the first parameter of the last RTS command, or the taximeter's
     * savedRatesState when onCreate manages to load rates from the encrypted file. Being static,
     * it is shared by every instance and outlives a single service object.
     */
    public static String ratesData;
    /**
     * Set in onCreate from AppStorage.getInstance. Its generalStorage part holds orders, while
     * extras, articles, chatMessages and chatChannels back the other features of this service.
     */
    public AppStorage storage;
    /**
     * Assigned at the very start of onCreate, before super.onCreate, because the saved locale is
     * read from it first. Server settings, sid, uuid, the user JSON and every value delivered by
     * SETTINGS live here.
     */
    public SharedPreferences prefs;
    private Geocoder geocoder;
    /**
     * Holds the current order, its page and its timers. Blocks that read currentOrder and then
     * change it synchronize on this object, so a command on the connection thread and a binder
     * call cannot interleave between the check and the change.
     */
    public OrderStateController orderHolder;
    /**
     * Text from the first REQUEST_SESSION_INIT parameter. dispatchProfile does nothing while it is
     * null, and clearCache sets it back to null, so the session-init callbacks fire again only
     * after a fresh REQUEST_SESSION_INIT.
     */
    private String lastMessage;
    private Toast syncToast;
    public OrderOnTheRunManager onTheRunManager;
    /**
     * Set in onCreate when taximeter.regionTracker.load fails. While it is set, every SID asks the
     * server again with $GETRATEREGIONS.
     */
    protected boolean regionsMissing;
    /**
     * Last status recorded for the current order. ORDST and ORDSTATUS compare the server's status
     * with it to drop repeats or to resend a local step the server missed, and applyStatus updates
     * it.
     */
    protected Integer currentOrderStatus;
    /**
     * Raw JSON of the last EXTRAS command, kept between parsing it into storage and writing it to
     * the extras file.
     */
    private String lastStatusText;
    /**
     * Number from the second REQUEST_SESSION_INIT parameter, handed to the status callbacks
     * together with lastMessage by dispatchProfile; null again after clearCache.
     */
    private Double cachedDistance;
    /**
     * Optional third REQUEST_SESSION_INIT parameter parsed as JSON. Its "type" field picks which
     * callback dispatchProfile calls, and its other fields feed that callback.
     */
    private JSONObject cachedProfile;
    /**
     * One AsyncTask instance for the whole life of the service. onLocationChanged executes it only
     * while it is still PENDING, and an AsyncTask can run only once, so the address lookup is
     * attempted at most once per service instance.
     */
    private LocationAddressTask locationTask;
    public ChatCallbackHandler chatCallbacks;
    /**
     * Non-null while a connect attempt runs. connect returns early when it is set, and the thread
     * clears it in its finally block, so connect never starts a second attempt while one is
     * running.
     */
    private Thread connectionThread;
    /**
     * Null after disconnect and when SkatClientImpl's constructor throws NullPointerException.
     * sendCommand and sendRawCommand check for null; requestCommand, requestJson, setProfile and
     * the SID block call it directly.
     */
    public SkatClient connection;
    /**
     * Location source created in onCreate. onStatusChanged replaces it with the platform provider
     * when the current one reports error code 1.
     */
    private LocationProvider apiClient;
    private GpsStatusMonitor gpsStatusMonitor;
    private GpsSource gpsSource;
    /**
     * Last fix that was neither a mock nor from the network provider. It feeds $GPS, $TRACK,
     * $AUTOREG, the coordinates added to rejections and the distances of free orders.
     */
    public Location lastLocation;
    /**
     * Last network-provider fix. It never becomes lastLocation; GpsTrackingTask and
     * getSortedProfiles fall back to it when no other fix is available.
     */
    private Location previousLocation;
    /**
     * Acquired in onCreate and released in onDestroy if still held. It keeps the CPU running so
     * location tracking and the timers continue with the screen off.
     */
    private PowerManager.WakeLock wakeLock;
    private SkatServiceBinder.Stub orderHandler;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    /**
     * elapsedRealtime of the last satellite update, or 0 after resetSatelliteStatus.
     * satelliteTimeoutTask stops rescheduling itself when it reads 0.
     */
    private long lastFixTime;
    /**
     * Parsed from SERVERINFO and reset to null at the start of each SERVERINFO, so a failed parse
     * leaves no stale version behind.
     */
    public com.github.zafarkhaja.semver.Version serverVersion;
    public OverlayUtils overlay;
    /**
     * Random UUID made on first start and kept in prefs under "uuid"; the default "0" marks that
     * none was saved yet.
     */
    public String deviceUuid;
    public NotificationManager2 notifier;
    public SpeechHelper notificationHelper;
    /**
     * Runs GpsTrackingTask at the configured interval. SETTINGS cancels it and installs a new
     * Timer, because the interval may have changed.
     */
    private Timer timer;
    /**
     * Event hub for the screens. Every event here uses the name "SkatServiceState" with a code: 1
     * busy state, 2 ads count, 3 profile, 5 taximeter data, 6 pre-order count, 7 location, 8
     * session id, 9 user, 10 order, 12 ready or error, 13 photo report. All are sticky except the
     * order event from handleOrder.
     */
    public EventManager stateBroadcaster;
    public TaximeterNotStartedNotificator notificator;
    public Taxometr taximeter;
    public SoundPlayer soundPlayer;
    /**
     * Store of finished trips awaiting server confirmation. notifyTaximeterResult adds to it, SID
     * and notifyTaximeterResult resend what it holds, removeOrder drops an entry, and the details
     * handlers skip orders it still contains.
     */
    public CompletedOrderStore eventLog;
    /**
     * Connection state shared with status listeners: 0 after a close or error, 1 while connecting,
     * 2 once SID arrives on the main server and 3 on the reserve one. onStartCommand treats 2 and
     * above as a live session.
     */
    public int serviceState = 1;
    /**
     * Set true by the first gps or fused fix and false again by onStatusChanged; isSuspended
     * returns it. Location broadcasts, and $GPS lines built from lastLocation, happen only while
     * it is true.
     */
    private boolean isRunning = false;
    /**
     * Satellites used in the fix. -1 means unknown, which is also the value resetSatelliteStatus
     * restores for both counts.
     */
    private int usedSatelliteCount = -1;
    private int satelliteCount = -1;
    /**
     * Unmodifiable copy of the last satellite list, so listeners and postCallback can copy it
     * while onSatellitesChanged swaps in a new one.
     */
    private List satelliteList = Collections.EMPTY_LIST;
    /**
     * Each group holds one kind of listener: connectionListeners hold StatusCallback,
     * locationCallbacks LocationCallback, regionsCallbacks RegionsCallback, carsCallbacks
     * RegionCarsCallback, ordersCallbacks OrdersCallback, orderCallbacks OrderCallback, orders
     * TaximeterCallback, articleListeners ArticlesCallback, promisedPaymentsCallbacks
     * PromisedPaymentsCallback and checkCallbacks FiscalCallback. ServiceBinder registers screens
     * into each group's listeners.
     */
    public final SkatBroadcaster connectionListeners = new SkatBroadcaster();
    public final SkatBroadcaster locationCallbacks = new SkatBroadcaster();
    public final SkatBroadcaster regionsCallbacks = new SkatBroadcaster();
    public final SkatBroadcaster carsCallbacks = new SkatBroadcaster();
    public final SkatBroadcaster ordersCallbacks = new SkatBroadcaster();
    public final SkatBroadcaster orderCallbacks = new SkatBroadcaster();
    public final SkatBroadcaster orders = new SkatBroadcaster();
    public final SkatBroadcaster articleListeners = new SkatBroadcaster();
    public final SkatBroadcaster promisedPaymentsCallbacks = new SkatBroadcaster();
    public final SkatBroadcaster alarmCallbacks2 = new SkatBroadcaster();
    public final SkatBroadcaster checkCallbacks = new SkatBroadcaster();
    /**
     * Created on the thread that constructs the service, which for an Android service is the main
     * thread, so posted work such as toasts, reconnect delays and listener catch-up runs there.
     */
    public Handler handler = new Handler();

    // Reports a timeout once no satellite status has arrived for 15 seconds
    private final Runnable satelliteTimeoutTask = new Runnable() {

        @Override
        public void run() {
            // A zero time means the status was reset or never arrived, so the task ends without
            // posting itself again.
            if (getLastFixTime(SkatService.this) == 0L)
                return;
            // The task reposts itself for the time left rather than a fresh 15 s: with the last
            // update 9 s ago it runs again in 6 s, so the timeout lands 15 s after the latest
            // update.
            long elapsed = SystemClock.elapsedRealtime() - getLastFixTime(SkatService.this);

            if (elapsed < 15 * 1000L) {
                SkatService.this.handler.postDelayed(this, 15 * 1000L - elapsed);
            } else {
                // Goes through resetSatelliteStatus, which clears counts and list and tells
                // listeners the status is unknown.
                relayStop(SkatService.this, "satellite status timed out");
            }
        }

    };
    /**
     * True when onCreate found no usable regions file; every SID then asks for the list with
     * $GETRGNS.
     */
    public boolean regionsRequested = false;
    /**
     * Cleared once message templates are loaded from file or arrive in SMSTMPLTS. While it is
     * true, each SID requests them with $GETSMSTMPLTS.
     */
    protected boolean autoStart = true;
    /**
     * Set when onCreate cannot load the saved rates; each SID then asks for them with $GETRTS.
     */
    protected boolean tariffsMissing = false;
    /**
     * Starts true and is cleared by a successful loadRegionPolygons; while set, SID asks for
     * $GETPOLYGONS.
     */
    protected boolean polygonsMissing = true;
    /**
     * Starts true and is cleared when extras are read from file or arrive in EXTRAS; while set,
     * SID asks for $GETEXTRAS.
     */
    protected boolean extrasRequested = true;
    public List<String> smsTemplates = new ArrayList<>();
  /**
   * Список предложеных заказов
   */
  private final Map<Integer, PendingOrder> activeRequests = new HashMap<>();
    public boolean sessionActive = false;
    /**
     * Copied from the holder's currentPage when onCreate restores a saved order.
     */
    protected int orderStage = 0;

    /**
     * Cleared by connectionFailed. The reconnect that method schedules reads it through
     * getConnectedFlag and skips connect when it is set.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Set by connect and cleared by disconnect. KICK, onClose and connectionFailed reconnect only
     * while it is set; the reconnect scheduled by onError does not check it.
     */
    public AtomicBoolean reconnectRequested = new AtomicBoolean(false);
    /**
     * Reconnect delay in seconds. connectionFailed doubles it after each scheduled retry, capped
     * at 600: 5, 10, 20, 40, 80, 160, 320, 600. onClose and onError wait this many seconds, read
     * through getReconnectDelaySeconds.
     */
    private int maxRetries = 5;

    /**
     * Pre-order count from RESORDS. A rise over the previous value plays a sound in
     * onPreOrdersChanged.
     */
    public int counter = 0;
    /**
     * Remote command subscribers. Every command that passes through the handler without an early
     * return or an exception is forwarded to them at the end.
     */
    public RemoteCallbackList commandCallbacks = new RemoteCallbackList<>();

    /**
     * Gives sequence tokens for commands sent with an acknowledgement through sendRawCommand.
     */
    private SequenceCounter clock = new SequenceCounter();
    public boolean awaitingOrder = false;
    public int adsCount = 0;
    /**
     * Makes the first BLNC after start, or the first connection error, emit event 12 once; later
     * ones do not repeat it.
     */
    public boolean balanceReceived = false;
    public int prepaidTime = 0;
    /**
     * Dialog told the result of ORDERCHECK; may be null, and every use checks for that.
     */
    public CheckResultListener checkDialog = null;
    /**
     * Version name read from the package in onCreate; stays "0" if that lookup fails. getBalance
     * returns it.
     */
    private String versionName = "0";
    /**
     * Feature names from the last SERVERINFO, read through hasFeature or contains; cmd.dordsjson
     * and tracks.by_type change what this service sends.
     */
    public List<String> features = new ArrayList<>();
    public boolean notificationsEnabled = true;
    public boolean reservedOrderUpdated = false;
    public Integer currentOrderId = null;
    /**
     * Regions from the regions file in file order, keyed by id. Each SendState keeps the region
     * name as payload, a car count as attempts and a free-order count as lastAttempt, as
     * getRegions maps them. Readers and writers lock the map.
     */
    public final Map<Integer, SendState> regionMap = new LinkedHashMap<>();
    /**
     * Region and queue place from POS; cleared by UNREG, DORD, a connection close or error, and
     * setActiveOrder.
     */
    public Integer currentRegionId = null;
    public Integer queuePosition = null;
    /**
     * Free waiting time in minutes, from the free_timeout preference (default 10) and later from
     * the taximeter's rate; it is multiplied by 60 for the holder's timer.
     */
    public int freeTimeout = 10;
    /**
     * Minutes to arrival from CFRM or acceptPendingOrder. ORDSTATUS resends it in $CFRM when the
     * server missed the confirmation.
     */
    public Integer arrivalMinutes = 1;
    /**
     * SETTINGS values for these keys are stored as booleans, with "1" meaning true; every other
     * key is stored as a string.
     */
    private String[] confirmSettingKeys = {"cfrmStartStop", "cfrmTime", "cfrmOnplace", "reserv_dontsend", "order_sendregtime"};
    public boolean newResordProtocol = false;
  /**
   * Polygons from the polygons file. The list object is final and locked by loadRegionPolygons and
   * checkAutoReg while it is replaced or read.
   */
  private final List<RegionPolygon> regionPolygons = new ArrayList<>();
    /**
     * Time of the last checkAutoReg run that got past its guards; non-manual runs within
     * autoRegIntervalSeconds of it are skipped.
     */
    private Date lastAutoRegTime = null;
    private int autoRegIntervalSeconds = 60;
    private Integer gpsIntervalMs = 30000;
    /**
     * Loaded lazily from the "user" preference by getCurrentUser and replaced by updateUser.
     */
    public User currentUser = null;
  /**
   * Ban reason key to optional description, filled by setExtraValues and read by buildBanList.
   */
  private Map<String, String> banReasons = new HashMap<>();
    /**
     * Set by ERR youban and cleared by UNBAN; startDirectOrder refuses to start while it is set.
     */
    public boolean banned = false;
    /**
     * Intents that arrive through onStartCommand before a session exists. SID handles them in
     * order and then clears the list.
     */
    public List<Intent> deferredIntents = new ArrayList<>();
    /**
     * Active profile id from PROFILESTATUS, -1 when the server omits it; setProfile changes it
     * after the server accepts the switch.
     */
    public int activeProfileId = 0;
    public List<Profile> profiles = new ArrayList<>();
    public SparseArray<Profile> profilesById = new SparseArray<>();
  /**
   * Makes proposeProfile suggest a profile at most once, after a listener has been reached or no
   * switch was needed.
   */
  private boolean isStarted = false;
    /**
     * Guards onStart so its setup runs on the first call only.
     */
    boolean started = false;


    /**
     * The static relays and accessors below let anonymous and inner classes reach private members
     * through a SkatService reference.
     */
    static void relayLogMessage(SkatService service, String message) {
        service.logInfo(message);
    }

    /**
     * Gets the orderId field so exchange orders can be matched with completed ones:
     * '{"orderId":42}' gives "42", a missing field gives an empty string, and text that is not
     * JSON is returned unchanged.
     */
    private static String exchangeOrderId(String json) {
        try {
            return new JSONObject(json).optString("orderId");
        } catch (JSONException e) {
            return json;
        }
    }

    /**
     * Pushes the fix flag and both satellite counts to every status and location listener. Each
     * call has its own catch, so one failing listener does not stop the rest.
     */
    private void notifyListenersAndClear() {
        for (StatusCallback listener : (ArrayList<StatusCallback>) connectionListeners.snapshotListeners()) {
            try {
                listener.onDoorStateChanged(isSuspended(), this.usedSatelliteCount, this.satelliteCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connectionListeners.endBroadcast();

        for (LocationCallback listener : (ArrayList<LocationCallback>) locationCallbacks.snapshotListeners()) {
            try {
                listener.notifyLocationStatus(isSuspended(), this.usedSatelliteCount, this.satelliteCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        locationCallbacks.endBroadcast();
    }

    /**
     * Reloads regionMap from the regions file; RGNSLST calls it after rewriting that file.
     */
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

    static void relayStop(SkatService service, String message) {
        service.resetSatelliteStatus(message);
    }

    static void relayShowSyncedToast(SkatService service) {
        service.showDataSyncedToast();
    }

    // Logs the message on the main thread
    private void postLogMessage(String message) {
        // Logging is posted to the handler, so messages from the connect thread are written on the
        // main thread.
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
     * Sends each location listener a fresh copy of satelliteList, so no listener holds the list
     * the service keeps.
     */
    private void broadcastRegions() {
        for (LocationCallback listener : (ArrayList<LocationCallback>) locationCallbacks.snapshotListeners()) {
            try {
                listener.notifySatellites(new ArrayList<>(satelliteList));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        locationCallbacks.endBroadcast();
    }

    // Auto registration is switched off while the button mode is enabled
    private void disableAutoregInButtonMode() {
        // The mode preference is a string, so only the exact value "1" counts. When both flags are
        // on, autoreg_activated is switched off, and checkAutoReg then runs only if
        // autoreg_required is set.
        boolean buttonMode = prefs.getString("autoreg_button_mode", "0").equals("1");
        boolean activated = prefs.getBoolean("autoreg_activated", false);
        if (buttonMode && activated) {
            LogUtils.logDebug("taxiclient", "Autoreg button mode is activated - disable autoregistry");
            prefs.edit().putBoolean("autoreg_activated", false).apply();
        }
    }

    /**
     * Builds the single command listener. Each received command goes through every name check in
     * turn, so only blocks whose name matches run; a block that returns early or throws also skips
     * the forwarding to commandCallbacks at the end.
     */
    private void registerCommandHandler() {
        CommandListener listener = new CommandListener() {
            private void handleCommand(SkatCommand command) throws Exception {
                // Clears version and features first, so a SERVERINFO that fails to parse leaves
                // the service with no features rather than the previous ones.
                if (command.matchesName("SERVERINFO")) {
                    serverVersion = null;
                    features.clear();
                    try {
                        String params = (String) command.getParams().get(0);
                        JSONObject serverInfo = new JSONObject(params);
                        String version = serverInfo.getString("version");
                        // Parsed as a semantic version; the raw string and the feature array are
                        // also attached to crash reports.
                        serverVersion = com.github.zafarkhaja.semver.Version.valueOf(version);
                        FirebaseCrashlytics.getInstance().setCustomKey("server_version", version);
                        JSONArray serverFeatures = serverInfo.getJSONArray("features");
                        FirebaseCrashlytics.getInstance().setCustomKey("server_features", serverFeatures.toString());
                        for (int i = 0; i < serverFeatures.length(); i++) {
                            features.add(serverFeatures.getString(i));
                        }
                    } catch (JSONException e) {
                        LogUtils.logError("skat",
                                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u043e \u0441\u0435\u0440\u0432\u0435\u0440\u0435");
                    }
                }

                // Both the server's push and the reply to GETPROFILESTATUS land here. The profile
                // list and the id index are rebuilt from "available", event 3 carries the active
                // profile, and $RGNS is requested.
                if (command.matchesName("PROFILESTATUS") || command.matchesName("GETPROFILESTATUS")) {
                    String params = (String) command.getParams().get(0);
                    try {
                        JSONObject profileStatus = new JSONObject(params);
                        activeProfileId = profileStatus.optInt("active", -1);
                        JSONArray available = profileStatus.getJSONArray("available");
                        List<Profile> newProfiles = new ArrayList<>();
                        profilesById.clear();
                        for (int i = 0; i < available.length(); i++) {
                            Profile profile = new Profile(available.getJSONObject(i));
                            newProfiles.add(profile);
                            profilesById.put(profile.getId(), profile);
                        }
                        profiles = newProfiles;
                        Profile profile = profilesById.get(activeProfileId);
                        // No name when the server gave no active id (-1) or the id is not in the
                        // available list.
                        String profileName = activeProfileId != -1 && profile != null ? profile.getName() : null;
                        // The profile picker is offered only when there are at least two profiles.
                        boolean profileChangeEnabled = profiles.size() > 1;
                        Bundle profileData = new Bundle();
                        profileData.putString("profile", profile != null ? profile.toJson().toString() : null);
                        profileData.putString("profileName", profileName);
                        profileData.putBoolean("profileChangeEnabled", profileChangeEnabled);
                        stateBroadcaster.emitSticky("SkatServiceState", 3, profileData, true);

                        sendCommand("$RGNS");
                    } catch (JSONException e) {
                        LogUtils.logError("skat", "Unable to retrieve profile data");
                    }
                }

                // SID opens a session: the pong is recorded, state becomes 2, or 3 on the reserve
                // server, the sid is saved and event 8 emitted. Cached data that is missing is
                // then requested, pending completions and unregistered own trips are sent, a
                // profile may be proposed and queued intents are replayed.
                if (command.matchesName("SID")) {
                    connection.onPongReceived();
                    setState(connection.isUsingReserve() ? 3 : 2);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("sid", (String) command.getParams().get(0));
                    editor.apply();
                    synchronized (orderHolder) {
                        // A direct trip begun while offline has id 0, set by startDirectOrder, so
                        // $DORD is resent with its tariff id to get a real id; with tariff 7 the
                        // line is $DORD;{"attributes":{"tariff":{"id":7}}}.
                        if (hasActiveOrder()) {
                            Order activeOrder = orderHolder.currentOrder;
                            if (activeOrder.isDirect() && !activeOrder.hasPositiveId()) {
                                sendCommand("$DORD;" + String.format("{\"attributes\":{\"tariff\":{\"id\":%s}}}",
                                        Integer.valueOf(taximeter.getRateId())));
                            }
                        }
                    }

                    sessionActive = true;

                    Bundle sessionData = new Bundle();
                    sessionData.putString("sessionId", (String) command.getParams().get(0));
                    stateBroadcaster.emitSticky("SkatServiceState", 8, sessionData, true);
                    // onSessionStarted sends the stored order lists to listeners again, so screens
                    // match the store at the start of the session.
                    SkatService.getOrderHandler(SkatService.this).onSessionStarted();
                    LogUtils.logDebug("skat",
                            "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0441\u043f\u0438\u0441\u043e\u043a \u0448\u0430\u0431\u043b\u043e\u043d\u043e\u0432 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439");
                    if (autoStart) {
                        sendCommand("$GETSMSTMPLTS");
                    }
                    // Sent through sendRawCommand without acknowledgement, so its sequence field
                    // is empty; the reply comes back under the GETPROFILESTATUS name handled
                    // above.
                    sendRawCommand("GETPROFILESTATUS", "", false);

                    if (regionsRequested) {
                        LogUtils.logDebug("skat",
                                "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0441\u043f\u0438\u0441\u043e\u043a \u0440\u0430\u0439\u043e\u043d\u043e\u0432");
                        sendCommand("$GETRGNS");
                    }

                    if (tariffsMissing) {
                        LogUtils.logDebug("skat",
                                "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0442\u0430\u0440\u0438\u0444\u044b");
                        sendCommand("$GETRTS");
                    }

                    // These requests go out only when the cached preference is blank. An empty
                    // ping_timeout is taken as the sign that SETTINGS never arrived.
                    if (AppUtils.isBlank(prefs.getString("orderTimeChoose", ""))) {
                        sendCommand("$GETORDERTIMES");
                    }

                    if (regionsMissing) {
                        sendCommand("$GETRATEREGIONS");
                    }

                    if (prefs.getString("ping_timeout", "").equals("")) {
                        sendCommand("$GETSETTINGS");
                    }

                    // These go out on every session, so region counts, balance, ads, bonus, busy
                    // state and prepaid date are fresh after each reconnect.
                    sendCommand("$RGNS");
                    sendCommand("$BLNC");
                    sendCommand("$GETADS");
                    sendCommand("$BONUSACCOUNT");
                    sendCommand("$GETBUSYSTATE");
                    sendCommand("$GETPREPAIDDATE");

                    if (extrasRequested) {
                        sendCommand("$GETEXTRAS");
                    }
                    if (polygonsMissing) {
                        connection.sendPacket("$GETPOLYGONS");
                    }

                    // Finished trips the server has not confirmed with CMPLTOK are sent again.
                    eventLog.sendPendingCompletions();

                    Integer orderId = orderHolder.getActiveOrderId();
                    // The active order's server status is requested, and a running non-fixed
                    // tariff with an id is reported with $CHRATE so the server knows the tariff in
                    // use.
                    if (orderId != null) {
                        sendCommand("$GETORDSTATUS;" + orderId);
                        // Отсылаем информацию о тарифе
                        if (taximeter.isActive() && taximeter.getCurrentRate() != null
                                && !taximeter.getCurrentRate().isFixed() && taximeter.getCurrentRate().hasId()) {
                            sendCommand(String.format(Locale.ENGLISH, "$CHRATE;%s;%s", orderId,
                                    Integer.valueOf(taximeter.getRateId())));
                        }
                    }
                    // запрашиваем историю чатов по привязанным заказам
                    for (OrderEntity item : (List<OrderEntity>) storage.generalStorage.getHeldActiveOrders()) {
                        sendCommand(String.format("$CHATHISTORY;%s;%s", item.orderId, "order"));
                    }

                    // отсылаем на сервер незарегистрированные самостоятельные заказы
                    List<OrderEntity> ordersList = storage.generalStorage.getSentOrders();
                    LogUtils.logDebug("skat",
                            "\u041a\u043e\u043b-\u0432\u043e \u043d\u0435\u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0445 \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u044b\u0445 \u0437\u0430\u043a\u0430\u0437\u043e\u0432: "
                            + ordersList.size());
                    if (ordersList.size() > 0) {
                        List<String> orders = new ArrayList<>();
                        // Servers that list cmd.dordsjson get one JSON array with fare, distance,
                        // optional tariff id and times per trip; others get the legacy
                        // pipe-separated records.
                        if (hasFeature("cmd.dordsjson")) {
                            try {
                                JSONArray dordsJson = new JSONArray();
                                for (OrderEntity orderEntity : ordersList) {
                                    JSONObject orderObject = new JSONObject();
                                    orderObject.put("fare", orderEntity.fee);
                                    orderObject.put("distance", orderEntity.distance);
                                    if (orderEntity.payment != null && orderEntity.payment.productId != null) {
                                        JSONObject tariffObject = new JSONObject();
                                        tariffObject.put("id", orderEntity.payment.productId);
                                        orderObject.put("tariff", tariffObject);
                                    }
                                    JSONObject timeObject = new JSONObject();
                                    timeObject.put("standing", orderEntity.standingTime);
                                    // updatedDate is sent as the registration time in ISO form.
                                    timeObject.put("registered", AppUtils.formatIsoDate(orderEntity.updatedDate));
                                    orderObject.put("time", timeObject);
                                    JSONObject dordsData = new JSONObject();
                                    dordsData.put("attributes", orderObject);
                                    dordsJson.put(dordsData);
                                }
                                sendCommand("$DORDSJSON;" + dordsJson.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtils.logDebug("skat",
                                        "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u0444\u043e\u0440\u043c\u0438\u0440\u043e\u0432\u0430\u0442\u044c JSON \u0441 \u043d\u0435\u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u043c\u0438 \u0437\u0430\u043a\u0430\u0437\u0430\u043c\u0438");
                            }
                        } else {
                            for (OrderEntity order : ordersList) {
                                // Legacy record is seconds|price|distance|standing. For example,
                                // registered at 1700000000500 ms, price 250.5, distance 12 and
                                // standing 3 gives 1700000000|250.50|12|3. %d needs integral
                                // distance and standing, and Locale.ENGLISH keeps a '.' decimal
                                // separator for %.2f.
                                String dords = String.format(Locale.ENGLISH,
                                        "%s|%.2f|%d|%d",
                                        Long.valueOf(order.updatedDate.getTime() / 1000L),
                                        order.fee,
                                        order.distance,
                                        order.standingTime
                                );
                                orders.add(dords);
                            }
                            // Records are joined with ';' because each record already uses '|'
                            // inside; two trips give $DORDS;record1;record2.
                            sendCommand("$DORDS;" + Joiner.on(';').join(orders));
                        }
                    }
                    proposeProfile();
                    // Intents deferred by onStartCommand run only now, when state is 2 or higher,
                    // and the list is cleared so each runs once.
                    if (deferredIntents != null && deferredIntents.size() > 0) {
                        for (Intent intent : deferredIntents) {
                            handleIntent(intent);
                        }
                        deferredIntents.clear();
                    }
                }

                // KICK drops the socket through the client itself, not through disconnect, so
                // reconnectRequested keeps its value and decides whether connect runs at once on
                // this thread.
                if (command.matchesName("KICK")) {
                    LogUtils.logDebug("skat",
                            "\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u0440\u043e\u0441\u0438\u0442 \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f");
                    connection.disconnect();
                    if (reconnectRequested.get()) {
                        try {
                            connection.connect();
                        } catch (SkatException e) {
                            e.printStackTrace();
                        }
                    } else {
                        LogUtils.logDebug("skat", "Connection is not required");
                    }
                }

                // Prepaid time is parsed as an integer and passed to status listeners through
                // onSpeedChanged.
                if (command.matchesName("PREPAIDTIME")) {
                    prepaidTime = Integer.parseInt((String) command.getParams().get(0));
                    for (StatusCallback callback : (ArrayList<StatusCallback>) connectionListeners.snapshotListeners()) {
                        try {
                            callback.onSpeedChanged(prepaidTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    connectionListeners.endBroadcast();
                }

                // Message and value are reset first, so stale ones never survive. When any
                // parameter is present, the first two must both be there; the optional third is
                // parsed as JSON for dispatchProfile.
                if (command.matchesName("REQUEST_SESSION_INIT")) {
                    SkatService.setLastServerMessage(SkatService.this, "");
                    SkatService.setLastServerValue(SkatService.this, 0.0);
                    if (command.getParams().size() > 0) {
                        SkatService.setLastServerMessage(SkatService.this, (String) command.getParams().get(0));
                        SkatService.setLastServerValue(SkatService.this, Double.valueOf((String) command.getParams().get(1)));
                    }
                    if (command.getParams().size() > 2) {
                        String params = (String) command.getParams().get(2);
                        try {
                            SkatService.setPendingObject(SkatService.this, new JSONObject(params));
                        } catch (JSONException e) {
                            LogUtils.logError("skat", "Unable to retrieve profile data");
                        }
                    }
                    dispatchProfile();
                }

                if (command.matchesName("EXTRAS")) {
                    LogUtils.logDebug("skat",
                            "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u044b \u0434\u043e\u043f.\u0443\u0441\u043b\u0443\u0433\u0438");
                    // The raw JSON is kept, parsed into storage and written to the extras file, so
                    // loadExtrasFile can restore it on the next start without asking the server.
                    SkatService.setLastStatusText(SkatService.this, (String) command.getParams().get(0));
                    loadExtras(SkatService.getLastStatusText(SkatService.this));
                    extrasRequested = false;
                    OutputStream output = null;
                    try {
                        FileOutputStream fos = openFileOutput("extras", MODE_PRIVATE);
                        output = new BufferedOutputStream(fos);
                        output.write(SkatService.getLastStatusText(SkatService.this).getBytes("UTF-8"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (output != null) {
                            try {
                                output.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                // Polygons are saved to file first and then reloaded from it, so the in-memory
                // list matches the file; a non-manual autoreg check follows with the new shapes.
                if (command.matchesName("POLYGONS")) {
                    LogUtils.logDebug("skat",
                            "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u044b \u043f\u043e\u043b\u0438\u0433\u043e\u043d\u044b \u0440\u0430\u0439\u043e\u043d\u043e\u0432");
                    String polygons = (String) command.getParams().get(0);
                    OutputStream output = null;
                    try {
                        FileOutputStream fos = openFileOutput("polygons", MODE_PRIVATE);
                        output = new BufferedOutputStream(fos);
                        output.write(polygons.getBytes("UTF-8"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (output != null) {
                            try {
                                output.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                    loadRegionPolygons();
                    checkAutoReg(false);
                }

                // Confirms an order binding: the stored order becomes synchronized, assigned and
                // status 2. handleOrder is told not to persist because updateOrder already saved
                // it.
                if (command.matchesName("BINDOK")) {
                    LogUtils.logDebug("skat",
                            "\u041f\u0440\u0438\u0432\u044f\u0437\u043a\u0430 \u0437\u0430\u043a\u0430\u0437\u0430 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c");
                    int id = Integer.parseInt((String) command.getParams().get(0));
                    Order order = storage.generalStorage.findOrderById(id);
                    if (order != null) {
                        order.setSynchronized(Boolean.TRUE);
                        order.setAssigned(true);
                        order.setStatus(2);
                        Order savedOrder = storage.generalStorage.updateOrder(order);
                        handleOrder(savedOrder, false);
                    }
                }

                if (command.matchesName("BUSYSTATE")) {
                    // Any value other than "0" means busy. The optional JSON array marks system
                    // busy when it holds more entries than the driver's own: busy with two entries
                    // gives true, busy with one gives false, not busy with one gives true.
                    boolean isbusy = !((String) command.getParams().get(0)).equals("0");
                    boolean isSystemBusy = false;
                    if (command.getParams().size() > 1) {
                        try {
                            String jsonArr = (String) command.getParams().get(1);
                            isSystemBusy = new JSONArray(jsonArr).length() > (isbusy ? 1 : 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Bundle busyState = new Bundle();
                    busyState.putBoolean("isBusy", isbusy);
                    busyState.putBoolean("isSystemBusy", isSystemBusy);
                    stateBroadcaster.emitSticky("SkatServiceState", 1, busyState, true);
                }

                // Regions are written as id,name lines. A parameter that already has a comma is
                // kept as it is, otherwise its 1-based position becomes the id:
                // ["Center","5,North"] writes 1,Center and 5,North.
                if (command.matchesName("RGNSLST")) {
                    OutputStream output = null;
                    try {
                        FileOutputStream fos = openFileOutput("regions", MODE_PRIVATE);
                        output = new BufferedOutputStream(fos);
                        for (int i = 0; i < command.getParams().size(); i++) {
                            String fmt;
                            if (((String) command.getParams().get(i)).contains(",")) {
                                fmt = String.format("%s\n", command.getParams().get(i));
                            } else {
                                fmt = String.format("%s,%s\n", Integer.valueOf(i + 1), command.getParams().get(i));
                            }
                            LogUtils.logDebug("skat", "write line " + fmt);
                            output.write(fmt.getBytes("UTF-8"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (output != null) {
                            try {
                                output.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                    // regionMap is reloaded from the new file and the taximeter's region tracker
                    // refreshed from it.
                    SkatService.isReady(SkatService.this);
                    taximeter.regionTracker.refresh();
                }

                // An order sent while another is running. The optional second parameter "1" means
                // it arrives already accepted. It is saved before onTheRunManager takes over.
                if (command.matchesName("ORDONRUNJSON")) {
                    LogUtils.logDebug("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b \u0437\u0430\u043a\u0430\u0437 \u0432\u0434\u043e\u0433\u043e\u043d\u043a\u0443");
                    try {
                        Order order = new Order((String) command.getParams().get(0));
                        order.setSynchronized(Boolean.TRUE);
                        fillOrderExtraPrices(order);
                        boolean accepted = command.getParams().size() > 1
                                ? ((String) command.getParams().get(1)).equals("1") : false;
                        LogUtils.logDebug("SkatService",
                                "\u041f\u0440\u0438\u0448\u0435\u043b \u0437\u0430\u043a\u0430\u0437 \u0432\u0434\u043e\u0433\u043e\u043d\u043a\u0443");
                        storage.generalStorage.save(order.data);
                        onTheRunManager.start(order, accepted);
                    } catch (Exception e) {
                        LogUtils.logError("skat",
                                "\u041d\u0435 \u0423\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u043e \u0437\u0430\u043a\u0430\u0437\u0435 \u0432\u0434\u043e\u0433\u043e\u043d\u043a\u0443");
                    }
                }

                // A new order offer. It is rejected as BUSY when an active order exists and is
                // either still unregistered or a different order; otherwise it replaces the
                // holder's order through setActiveOrder without auto-accept, which sends $RCV.
                if (command.matchesName("ORDJSON")) {
                    LogUtils.logDebug("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b \u0437\u0430\u043a\u0430\u0437 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0432 JSON");
                    awaitingOrder = false;
                    synchronized (orderHolder) {
                        Order order = new Order((String) command.getParams().get(0));
                        order.setSynchronized(Boolean.TRUE);
                        if (hasActiveOrder() && (!orderHolder.currentOrder.hasPositiveId()
                                || !order.getId().equals(orderHolder.currentOrder.getId()))) {
                            LogUtils.logDebug("skat", "Order is active. Ignoring");
                            if (lastLocation != null) {
                                // Coordinates are appended longitude first, then latitude, with
                                // '.' decimals from Locale.ENGLISH.
                                sendCommand(String.format(Locale.ENGLISH, "$RJCT;%s;BUSY;%f;%f",
                                        order.getId(),
                                        Double.valueOf(lastLocation.getLongitude()),
                                        Double.valueOf(lastLocation.getLatitude())));
                            } else {
                                sendCommand(String.format(Locale.ENGLISH, "$RJCT;%s;BUSY", order.getId()));
                            }
                            // The driver is told, and a crash-report entry recorded, only when the
                            // current order has a server id.
                            if (orderHolder.currentOrder.hasPositiveId()) {
                                sendSkatMessage(102, String.format(
                                        getString(su.zenlebex.client54_deliveio.R.string.already_on_order),
                                        order.getId(),
                                        orderHolder.currentOrder.getId()));
                                FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.ENGLISH,
                                        "Bookings. Reject %d. Already on %d", order.getId(),
                                        orderHolder.currentOrder.getId())));
                            }
                        } else {
                            // The holder is cleared before saving, so setActiveOrder starts from
                            // an empty holder.
                            orderHolder.clearOrder();
                            storage.generalStorage.save(order.data);
                            updateOrder(order);
                        }
                    }
                }

                // The server's new copy of an order that exists locally. Fields the server leaves
                // null are taken from the local copy, and a local status 4, or one
                // CodePredicates.isCodeThreeOrElevenOrSeven accepts, is kept over the server's.
                if (command.matchesName("ORDCH")) {
                    Integer id = Integer.valueOf((String) command.getParams().get(0));
                    LogUtils.logDebug("SkatService", String.format(Locale.US,
                            "\u0417\u0430\u043a\u0430\u0437 %d \u0438\u0437\u043c\u0435\u043d\u0435\u043d \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435",
                            id));
                    Order currentOrder = storage.generalStorage.findOrderById(id);
                    if (currentOrder != null) {
                        Order order = new Order((String) command.getParams().get(1));
                        // Read before setSynchronized, so the change sound plays only for an order
                        // that was already synced when the change arrived.
                        boolean isOldSynchronized = order.isSynchronized();
                        order.setSynchronized(Boolean.TRUE);
                        order.setAssigned(currentOrder.isAssigned());

                        if (order.getStatus() == null) {
                            order.setStatus(currentOrder.getStatus());
                        } else if (currentOrder.getStatus() != null && (currentOrder.getStatus().intValue() == 4
                                || CodePredicates.isCodeThreeOrElevenOrSeven(currentOrder.getStatus()))) {
                            order.setStatus(currentOrder.getStatus());
                        }

                        if (order.getBindMinutes() == null) {
                            order.setBindMinutes(currentOrder.getBindMinutes());
                        }
                        if (order.getDeliveryReported() == null) {
                            order.setDeliveryReported(currentOrder.getDeliveryReported());
                        }
                        if (order.getDelivered() == null) {
                            order.setDelivered(currentOrder.getDelivered());
                        }
                        // A fixed tariff with an id gets the taximeter's rate of that id as its
                        // parent.
                        if (order.hasRate() && order.getRate().hasId() && order.getRate().isFixed()) {
                            order.getRate().setParent(taximeter.findRate(order.getRate().getId()));
                        }

                        synchronized (orderHolder) {
                            // Текущий заказ
                            if (orderHolder.currentOrder != null && order.getId().equals(orderHolder.currentOrder.getId())) {
                                // Only the current order is pushed into the taximeter and holder;
                                // other orders are just saved and broadcast by finishOrder below.
                                taximeter.setOrder(order);
                                orderHolder.setCurrentOrder(order);
                                // Применяем обновленный тариф
                                if (order.hasRate()) {
                                    taximeter.applyRate(order.getRate());
                                }
                                if (order.hasExtras()) {
                                    taximeter.updateExtras(order.getExtras());
                                }
                                if (isOldSynchronized) {
                                    soundPlayer.playSound("sound:order:changed");
                                }
                            }
                        }
                        finishOrder(order);
                    }
                }

                // Details of an order taken from the exchange. Orders eventLog still holds as
                // completed are skipped. The current order object is reused when ids match, so
                // holder and taximeter see the change.
                if (command.matchesName("EXCHANGEORDERDETAILS")) {
                    LogUtils.logDebug("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b\u0438 \u0434\u0435\u0442\u0430\u043b\u0438 \u0437\u0430\u043a\u0430\u0437\u0430 \u0441 \u0431\u0438\u0440\u0436\u0438");
                    if (!eventLog.containsOrder(exchangeOrderId((String) command.getParams().get(0)))) {
                        synchronized (orderHolder) {
                            try {
                                JSONObject exchangeOrder = new JSONObject((String) command.getParams().get(0));
                                Order order;
                                if (hasActiveOrder()
                                        && orderHolder.currentOrder.getId().equals(exchangeOrder.getInt("orderId"))) {
                                    order = orderHolder.currentOrder;
                                } else {
                                    order = null;
                                }
                                if (order == null) {
                                    order = storage.generalStorage.findOrderById(exchangeOrder.getInt("orderId"));
                                }
                                if (order != null) {
                                    order.fromJson(exchangeOrder);
                                    order.setSynchronized(Boolean.TRUE);
                                    if (hasActiveOrder()) {
                                        if (!orderHolder.currentOrder.getId().equals(order.getId())) {
                                            storage.generalStorage.save(order.data);
                                            // A non-current order while another is active is only
                                            // saved; the return also skips finishOrder and the
                                            // forwarding.
                                            return;
                                        }
                                        // Status 10 resumes the holder's timer; 3 and 11 start
                                        // free waiting from the rate, 5 minutes giving 300 s, and
                                        // 11 resumes it at once.
                                        if (order.getStatus().intValue() == 10) {
                                            orderHolder.resumeTimer();
                                        }
                                        if (order.getStatus().intValue() == 3 || order.getStatus().intValue() == 11) {
                                            orderHolder.applyTimer(order.getRate().getFreeWaitingTime() * 60, true);
                                            if (order.getStatus().intValue() == 11) {
                                                orderHolder.resumeTimer();
                                            }
                                        }
                                    } else {
                                        // With no active order the exchange order becomes active
                                        // with auto-accept, so no $RCV is sent.
                                        setActiveOrder(order, true);
                                    }
                                    orderHolder.saveState();
                                    freeTimeout = taximeter.getFreeTimeout();
                                    if (!order.hasRate()) {
                                        order.setRate(taximeter.getCurrentRate());
                                    }
                                    finishOrder(order);
                                } else {
                                    FirebaseCrashlytics.getInstance().recordException(new Exception(String.format(Locale.ENGLISH,
                                            "Receiving invalid exchange booking %d",
                                            Integer.valueOf(exchangeOrder.getInt("orderId")))));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Positional details: 0 id, 1 tariff code, 2-3 pickup street and house, 4-5
                // destination street and house, 6 client name, 7 note, 8-9 pickup lat and lon,
                // 10-11 destination lat and lon, 12 non-cash flag, 13 waypoints JSON, 14 tariff id
                // for fixed fares, 15-16 place names, 17-18 place markups, 19 operator markup, 20
                // extras JSON, 21 status, 22 timer minutes. Fields after 5 are optional.
                if (command.matchesName("ORDDETAILS")) {
                    LogUtils.logDebug("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b\u0438 \u0434\u0435\u0442\u0430\u043b\u0438 \u0437\u0430\u043a\u0430\u0437\u0430");
                    Integer id = Integer.valueOf((String) command.getParams().get(0));
                    if (!eventLog.containsOrder((String) command.getParams().get(0))) {
                        synchronized (orderHolder) {
                            Order activeOrder;
                            if (hasActiveOrder() && orderHolder.currentOrder.getId().equals(id)) {
                                activeOrder = orderHolder.currentOrder;
                            } else {
                                activeOrder = null;
                            }
                            Order order = activeOrder == null ? storage.generalStorage.findOrderById(id.intValue()) : activeOrder;
                            if (order != null) {
                                order.setSynchronized(Boolean.TRUE);
                                LogUtils.logDebug("skat",
                                        "\u0414\u043b\u0438\u043d\u0430 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432: "
                                        + command.getParams().size());
                                String note = "";
                                String clientName = "";
                                String rateCode = (String) command.getParams().get(1);
                                if (command.getParams().size() > 6) {
                                    clientName = (String) command.getParams().get(6);
                                }
                                // A missing note resets it to empty rather than keeping the old
                                // one.
                                order.setNote(command.getParams().size() > 7 ? (String) command.getParams().get(7) : note);

                                Client client = order.getClient();
                                if (client == null) {
                                    client = new Client();
                                }
                                client.setName(clientName);
                                order.setClient(client);

                                Place from = order.getFrom();
                                if (from == null) {
                                    from = new Place();
                                }
                                from.setStreet((String) command.getParams().get(2));
                                from.setHouse((String) command.getParams().get(3));

                                Place to = order.getDestination();
                                if (to == null) {
                                    to = new Place();
                                }
                                to.setStreet((String) command.getParams().get(4));
                                to.setHouse((String) command.getParams().get(5));

                                // Missing coordinates become 0.0 instead of keeping the previous
                                // values.
                                if (command.getParams().size() > 8) {
                                    from.setLatitude(Double.parseDouble((String) command.getParams().get(8)));
                                    from.setLongitude(Double.parseDouble((String) command.getParams().get(9)));
                                } else {
                                    from.setLatitude(0.0);
                                    from.setLongitude(0.0);
                                }

                                if (command.getParams().size() > 10) {
                                    to.setLatitude(Double.parseDouble((String) command.getParams().get(10)));
                                    to.setLongitude(Double.parseDouble((String) command.getParams().get(11)));
                                } else {
                                    to.setLatitude(0.0);
                                    to.setLongitude(0.0);
                                }

                                if (command.getParams().size() > 12) {
                                    order.setNoncashPayment(Boolean.parseBoolean((String) command.getParams().get(12)));
                                }

                                if (command.getParams().size() > 13) {
                                    order.setWaypointsFromJson((String) command.getParams().get(13));
                                }

                                if (command.getParams().size() > 15) {
                                    from.setName((String) command.getParams().get(15));
                                }
                                if (command.getParams().size() > 16) {
                                    to.setName((String) command.getParams().get(16));
                                }

                                // A trailing '%' marks a percent markup: "10%" stores percent 10,
                                // while "50" stores a fixed 50.
                                if (command.getParams().size() > 17 && !AppUtils.isBlank((String) command.getParams().get(17))) {
                                    if (((String) command.getParams().get(17)).endsWith("%")) {
                                        String percent = ((String) command.getParams().get(17))
                                                .substring(0, ((String) command.getParams().get(17)).length() - 1);
                                        from.setMarkupPercent(new BigDecimal(percent));
                                    } else {
                                        String fixed = (String) command.getParams().get(17);
                                        from.setMarkupFixed(new BigDecimal(fixed));
                                    }
                                }

                                if (command.getParams().size() > 18 && !AppUtils.isBlank((String) command.getParams().get(18))) {
                                    if (((String) command.getParams().get(18)).endsWith("%")) {
                                        String percent = ((String) command.getParams().get(18))
                                                .substring(0, ((String) command.getParams().get(18)).length() - 1);
                                        to.setMarkupPercent(new BigDecimal(percent));
                                    } else {
                                        String fixed = (String) command.getParams().get(18);
                                        to.setMarkupFixed(new BigDecimal(fixed));
                                    }
                                }

                                if (command.getParams().size() > 19 && !AppUtils.isBlank((String) command.getParams().get(19))) {
                                    if (((String) command.getParams().get(19)).endsWith("%")) {
                                        order.setOperatorMarkupInPercent(true);
                                        String percent = ((String) command.getParams().get(19))
                                                .substring(0, ((String) command.getParams().get(19)).length() - 1);
                                        order.setOperatorMarkup(new BigDecimal(percent));
                                    } else {
                                        order.setOperatorMarkupInPercent(false);
                                        String fixed = (String) command.getParams().get(19);
                                        order.setOperatorMarkup(new BigDecimal(fixed));
                                    }
                                }

                                if (command.getParams().size() > 20 && !AppUtils.isBlank((String) command.getParams().get(20))) {
                                    try {
                                        // Extras are cleared before parsing, so a malformed array
                                        // leaves the order with only the entries parsed before the
                                        // error.
                                        order.clearExtras();
                                        JSONArray extraInfo = new JSONArray((String) command.getParams().get(20));
                                        for (int i = 0; i < extraInfo.length(); i++) {
                                            JSONObject jsonObject = extraInfo.getJSONObject(i);
                                            OrderExtra item = new OrderExtra(jsonObject);
                                            if (item.getRateId() != null && item.getRate() == null) {
                                                item.setRate(taximeter.findRate(item.getRateId()));
                                            }
                                            if (item.getExtraId() > 0) {
                                                item.setGlobalExtra(getExtra(item.getExtraId()));
                                            }
                                            order.addExtra(item);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                order.setFrom(from);
                                order.setTo(to);

                                // The order keeps its existing rate; otherwise one is parsed from
                                // the tariff code, and an empty Rate is the last resort. The code
                                // is applied in every case.
                                Rate rate = order.getRate();
                                if (rate == null) {
                                    rate = taximeter.parseRate(rateCode);
                                }
                                Rate currentRate = rate == null ? new Rate() : rate;
                                order.setRate(currentRate);
                                order.applyRateCode(rateCode);
                                LogUtils.logDebug("skat",
                                        "\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u043c \u0434\u0435\u0442\u0430\u043b\u0438 \u0432 \u0430\u043a\u0442\u0438\u0432\u0438\u0442\u0438");
                                // Status from the details is used only when the order has none;
                                // any status but 1 and 5 means it was already assigned.
                                if (order.getStatus() == null && command.getParams().size() > 21
                                        && !AppUtils.isBlank((String) command.getParams().get(21))) {
                                    int status = Integer.parseInt((String) command.getParams().get(21));
                                    order.setStatus(status);
                                    if (status != 1 && status != 5) {
                                        order.setAssigned(true);
                                    }
                                }
                                // A details line for another order while one is active is only
                                // saved, and the return skips the tariff handling and the
                                // forwarding below.
                                if (hasActiveOrder()) {
                                    if (!orderHolder.currentOrder.getId().equals(id)) {
                                        storage.generalStorage.save(order.data);
                                        return;
                                    }
                                } else {
                                    // With no active order, statuses 2 and 10 start the holder's
                                    // timer from the minutes in parameter 22, "7" giving 420 s; 10
                                    // also resumes it.
                                    if ((order.getStatus().intValue() == 2 || order.getStatus().intValue() == 10)
                                            && command.getParams().size() > 22
                                            && !AppUtils.isBlank((String) command.getParams().get(22))) {
                                        orderHolder.startTimer(Integer.parseInt((String) command.getParams().get(22)) * 60);
                                        if (order.getStatus().intValue() == 10) {
                                            orderHolder.resumeTimer();
                                        }
                                    }
                                    if (order.getStatus().intValue() == 3 || order.getStatus().intValue() == 11) {
                                        orderHolder.startTimer(order.getRate().getFreeWaitingTime() * 60);
                                        if (order.getStatus().intValue() == 11) {
                                            orderHolder.resumeTimer();
                                        }
                                    }
                                    setActiveOrder(order, true);
                                }
                                LogUtils.logDebug("skat",
                                        "\u0414\u0435\u0442\u0430\u043b\u0438 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u044b, \u0430\u043d\u0430\u043b\u0438\u0437\u0438\u0440\u0443\u0435\u043c \u0442\u0430\u0440\u0438\u0444");
                                // A fixed fare takes its parent rate from parameter 14 unless the
                                // taximeter already runs, and is then applied. A non-fixed tariff
                                // is switched to only while the taximeter is idle, so a running
                                // trip keeps its tariff.
                                if (currentRate.isFixed()) {
                                    try {
                                        if (command.getParams().size() > 14) {
                                            int rateId = Integer.parseInt((String) command.getParams().get(14));
                                            LogUtils.logDebug("skat",
                                                    "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0442\u0430\u0440\u0438\u0444 \u0434\u043b\u044f \u0441\u0442\u043e\u044f\u043d\u043e\u0447\u043d\u043e\u0433\u043e \u0441\u0447\u0435\u0442\u0447\u0438\u043a\u0430. \u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u0432 \u0442\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440");
                                            if (!taximeter.isActive()) {
                                                currentRate.setParent(taximeter.findRate(rateId));
                                            }
                                        }
                                    } catch (Exception e) {
                                        LogUtils.logError("skat",
                                                "\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0442\u0430\u0440\u0438\u0444\u0430 \u0434\u043b\u044f \u0441\u0442\u043e\u044f\u043d\u043a\u0438");
                                        e.printStackTrace();
                                    }
                                    LogUtils.logDebug("skat",
                                            "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0430 \u0444\u0438\u043a\u0441\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u0430\u044f \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c \u043f\u043e\u0435\u0437\u0434\u043a\u0438 "
                                            + currentRate.getFare());
                                    taximeter.applyRate(currentRate);
                                } else if (!taximeter.isActive()) {
                                    taximeter.switchRate(currentRate.getId(), true);
                                } else {
                                    LogUtils.logDebug("skat",
                                            "\u0422\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440 \u0443\u0436\u0435 \u0437\u0430\u043f\u0443\u0449\u0435\u043d, \u0442\u0430\u0440\u0438\u0444 \u043d\u0435 \u043c\u0435\u043d\u044f\u0435\u043c");
                                }
                                orderHolder.saveState();
                                freeTimeout = taximeter.getFreeTimeout();
                                if (!order.hasRate()) {
                                    order.setRate(taximeter.getCurrentRate());
                                }
                                finishOrder(order);
                            } else {
                                FirebaseCrashlytics.getInstance().recordException(new Exception(
                                        String.format(Locale.ENGLISH, "Receiving invalid booking %d", id)));
                            }
                        }
                    }
                }

                // Payment confirmed: status 100, a toast on the main looper, and dropOrder, with
                // the order's reserved flag deciding whether currentOrderId is cleared.
                if (command.matchesName("ORDPAY")) {
                    Integer id = Integer.valueOf((String) command.getParams().get(0));
                    Order activeOrder = orderHolder.currentOrder;
                    Order order;
                    if (activeOrder != null && id.equals(activeOrder.getId())) {
                        order = orderHolder.currentOrder;
                    } else {
                        order = storage.generalStorage.findOrderById(id);
                    }
                    if (order != null) {
                        order.setSynchronized(Boolean.TRUE);
                        order.setStatus(100);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        getString(su.zenlebex.client54_deliveio.R.string.payment_received),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        dropOrder(order.getId(), order.isReserved(), 100);
                    } else {
                        LogUtils.logDebug("SkatService", String.format("Order with id = %s is not found", id));
                    }
                }

                // The server confirmed the driver's acceptance. Arrival minutes come from
                // parameter 1 when present and start the holder's timer, 5 minutes giving 300 s;
                // status 10 keeps its page but resumes the timer.
                if (command.matchesName("CFRM")) {
                    Integer id = Integer.valueOf((String) command.getParams().get(0));
                    if (command.getParams().size() > 1) {
                        arrivalMinutes = Integer.valueOf((String) command.getParams().get(1));
                    }

                    if (hasActiveOrder() && id.equals(orderHolder.currentOrder.getId())) {
                        if (orderHolder.currentOrder.getStatus().intValue() != 10) {
                            orderHolder.currentPage = 2;
                        }
                        orderHolder.currentOrder.setSynchronized(Boolean.TRUE);
                        orderHolder.setCurrentOrderFlag(true);
                        orderHolder.startTimer(arrivalMinutes.intValue() * 60);
                        orderHolder.awaitingConfirmation = false;
                        if (orderHolder.currentOrder.getStatus().intValue() == 10) {
                            orderHolder.resumeTimer();
                        }
                        orderHolder.saveState();
                        finishOrder(orderHolder.currentOrder);
                    }
                }

                // Приходит при изменении статуса на сервере
                if (command.matchesName("ORDST")) {
                    // Status change pushed by the server. The stored order is preferred, with the
                    // holder's order as fallback when the store lacks it.
                    Integer id = Integer.valueOf((String) command.getParams().get(0));
                    int status = Integer.parseInt((String) command.getParams().get(1));
                    Integer newStatus = status;
                    Order activeOrder = orderHolder.currentOrder;
                    boolean isCurrent = activeOrder != null && id.equals(activeOrder.getId());
                    Order order = storage.generalStorage.findOrderById(id);
                    if (order == null && isCurrent) {
                        order = orderHolder.currentOrder;
                    }
                    if (order != null && !order.isDataNull()) {
                        boolean isOldSynchronized = order.isSynchronized();
                        currentOrderStatus = order.getStatus();
                        order.setSynchronized(Boolean.TRUE);
                        synchronized (orderHolder) {
                            if (hasActiveOrder() && id.equals(orderHolder.currentOrder.getId())) {
                                Integer previousStatus = currentOrderStatus;
                                // A repeat of the recorded status returns before anything changes,
                                // and also skips the forwarding at the end.
                                if (previousStatus != null && previousStatus.equals(newStatus)) {
                                    LogUtils.logDebug("skat",
                                            "\u0421\u0442\u0430\u0442\u0443\u0441 \u0443\u0436\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d. \u0418\u0433\u043d\u043e\u0440\u0438\u0440\u0443\u0435\u043c");
                                    return;
                                }

                                LogUtils.logDebug("skat", "Updating order status");
                                // Arrival statuses are ignored once the trip is in progress (4).
                                // 11 records when the car arrived and restarts free waiting, 10
                                // minutes giving 600 s; 10 records when arrival was reported.
                                if (status == 10 || status == 11) {
                                    if (currentOrderStatus.intValue() == 4) {
                                        return;
                                    }
                                    if (status == 11) {
                                        orderHolder.currentOrder.setDelivered(new Date());
                                        orderHolder.applyTimer(freeTimeout * 60, true);
                                    }
                                    if (status == 10) {
                                        orderHolder.currentOrder.setDeliveryReported(new Date());
                                    }
                                    orderHolder.resumeTimer();
                                    soundPlayer.playSound("sound:order:confirmed");
                                }
                                setStatus(newStatus);

                                // Statuses CodePredicates.isHighNonHundred accepts go through
                                // updateOrderStatus, which drops the order.
                                if (CodePredicates.isHighNonHundred(newStatus)) {
                                    updateOrderStatus(order.getId(), order.isReserved(), newStatus, isOldSynchronized);
                                    return;
                                }
                                orderHolder.saveState();
                                // Status 100 closes the order; the payment toast is shown only for
                                // non-cash orders.
                                if (status == 100) {
                                    if (orderHolder.currentOrder.isNoncashPayment()) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(),
                                                        getString(su.zenlebex.client54_deliveio.R.string.payment_received),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                    dropOrder(order.getId(), order.isReserved(), newStatus);
                                } else {
                                    storage.generalStorage.updateOrder(orderHolder.currentOrder);
                                }
                                // From here order is the holder's instance, which finishOrder
                                // broadcasts below.
                                order = orderHolder.currentOrder;
                            } else {
                                LogUtils.logDebug("skat",
                                        "\u041f\u0440\u0438\u0448\u043b\u0438 \u0434\u0430\u043d\u043d\u044b\u0435 \u043d\u0435 \u043e \u0442\u0435\u043a\u0443\u0449\u0435\u043c \u0437\u0430\u043a\u0430\u0437\u0435");
                                LogUtils.logDebug("skat",
                                        "\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0435\u043c \u043d\u0430\u0439\u0442\u0438 \u0438 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0435\u0441\u043b\u0438 \u0435\u0441\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b");
                                order.setStatus(newStatus);
                                // Отметим время подъезда
                                if (status == 10) {
                                    LogUtils.logDebug("skat",
                                            "\u041a\u043b\u0438\u0435\u043d\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u043f\u043e\u0434\u044a\u0435\u0437\u0434\u0430 \u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
                                    order.setDeliveryReported(new Date());
                                }
                                if (status == 11) {
                                    LogUtils.logDebug("skat",
                                            "\u041a\u043b\u0438\u0435\u043d\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d \u043e \u043f\u043e\u0434\u044a\u0435\u0434\u0435 \u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
                                    order.setDelivered(new Date());
                                }
                                storage.generalStorage.updateOrder(order);

                                if (CodePredicates.isHighNonHundred(newStatus)) {
                                    updateOrderStatus(order.getId(), order.isReserved(), newStatus, isOldSynchronized);
                                }
                            }
                        }
                        // finishOrder runs only for statuses CodePredicates.isAtLeast90 rejects;
                        // the high ones were handled through dropOrder.
                        if (!CodePredicates.isAtLeast90(newStatus)) {
                            finishOrder(order);
                        }
                    } else {
                        LogUtils.logDebug("skat", String.format("Order with id = %s not found", id));
                    }
                }

                // Приходит при изменении статуса на сервере
                if (command.matchesName("ORDSTATUS")) {
                    // Reconciles the server's status with what this device did. Several branches
                    // resend a local step the server missed instead of taking its status: local 2
                    // with server 1 or 5 resends $CFRM, local 3 with server 10 resends $ONPLACE,
                    // and local 4 with any other status resends status 4.
                    int idValue = Integer.parseInt((String) command.getParams().get(0));
                    Integer id = idValue;
                    int status = Integer.parseInt((String) command.getParams().get(1));
                    Integer newStatus = status;
                    Order activeOrder = orderHolder.currentOrder;
                    boolean isCurrent = activeOrder != null && id.equals(activeOrder.getId());
                    Order order = storage.generalStorage.findOrderById(idValue);
                    if (order == null && isCurrent) {
                        order = orderHolder.currentOrder;
                    }

                    // Taken before setSynchronized, so updateOrderStatus can tell an order that
                    // was synced before from a fresh one.
                    boolean isOldSynchronized = order != null && order.isSynchronized();
                    if (order != null) {
                        order.setSynchronized(Boolean.TRUE);
                    }
                    synchronized (orderHolder) {
                        if (hasActiveOrder() && orderHolder.currentOrder.getId().equals(id) && order != null) {
                            currentOrderStatus = orderHolder.currentOrder.getStatus();
                            LogUtils.logDebug("skat",
                                    "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0441\u0442\u0430\u0442\u0443\u0441 \u0437\u0430\u043a\u0430\u0437\u0430 "
                                    + newStatus
                                    + " \u0442\u0435\u043a\u0443\u0449\u0438\u0439 \u0441\u0442\u0430\u0442\u0443\u0441 "
                                    + currentOrderStatus);
                            if (CodePredicates.isHighNonHundred(newStatus)) {
                                updateOrderStatus(order.getId(), order.isReserved(), newStatus, isOldSynchronized);
                                return;
                            }
                            if (status == 100) {
                                dropOrder(order.getId(), order.isReserved(), newStatus);
                                return;
                            }
                            // Local 7, the waiting state set by startWaitMode, with server 11
                            // means the server lags; status 7 is sent again.
                            if (currentOrderStatus.intValue() == 7 && status == 11) {
                                LogUtils.logDebug("skat", "send 7 status to server");
                                sendCommand("$ORDST;" + orderHolder.currentOrder.getId() + ";7");
                                return;
                            }
                            // Дублируем подтверждение, если сервер не получил его
                            if (currentOrderStatus.intValue() == 2 && (status == 1 || status == 5)) {
                                LogUtils.logDebug("skat",
                                        "\u0414\u0443\u0431\u043b\u0438\u0440\u0443\u0435\u043c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f");
                                sendCommandWithLocation("$CFRM;" + orderHolder.currentOrder.getId() + ";" + arrivalMinutes);
                                return;
                            }
                            if (currentOrderStatus.intValue() == 3 && status == 10) {
                                LogUtils.logDebug("skat",
                                        "\u0414\u0443\u0431\u043b\u0438\u0440\u0443\u0435\u043c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u044a\u0435\u0437\u0434\u0430 \u043d\u0430 \u0437\u0430\u043a\u0430\u0437");
                                sendCommandWithLocation("$ONPLACE;" + orderHolder.currentOrder.getId());
                                return;
                            }
                            if (currentOrderStatus.intValue() == 4 && status != 4) {
                                LogUtils.logDebug("skat", "send 4 status to server");
                                sendCommandWithLocation("$ORDST;" + orderHolder.currentOrder.getId() + ";4");
                                return;
                            }
                            if (currentOrderStatus.intValue() == 7 && status == 11) {
                                LogUtils.logDebug("skat",
                                        "\u0421\u0442\u0430\u0442\u0443\u0441 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f \u043d\u0430 \u0431\u043e\u043b\u0435\u0435 \u0440\u0430\u043d\u043d\u0438\u0439. \u0418\u0433\u043d\u043e\u0440\u0438\u0440\u0443\u0435\u043c");
                            } else if (!newStatus.equals(currentOrderStatus) || status == 87) {
                                // This branch is also taken for status 87 when it equals the
                                // recorded one.
                                LogUtils.logDebug("skat",
                                        "\u0421\u0442\u0430\u0442\u0443\u0441 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f \u0437\u0430 \u0432\u0440\u0435\u043c\u044f \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0438\u044f \u0441\u0432\u044f\u0437\u0438");
                                if (!CodePredicates.isHighNonHundred(newStatus)) {
                                    setStatus(newStatus);
                                }
                                finishOrder(order);
                            }
                        } else {
                            LogUtils.logDebug("skat",
                                    "\u041f\u0440\u0438\u0448\u043b\u0438 \u0434\u0430\u043d\u043d\u044b\u0435 \u043d\u0435 \u043e \u0442\u0435\u043a\u0443\u0449\u0435\u043c \u0437\u0430\u043a\u0430\u0437\u0435");
                            LogUtils.logDebug("skat",
                                    "\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0435\u043c \u043d\u0430\u0439\u0442\u0438 \u0438 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0435\u0441\u043b\u0438 \u0435\u0441\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b");
                            if (order == null) {
                                LogUtils.logDebug("skat",
                                        "\u0423\u043a\u0430\u0437\u0430\u043d\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u0441\u0440\u0435\u0434\u0438 \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0445");
                                return;
                            }
                            order.setStatus(newStatus);
                            // Отметим время подъезда
                            if (status == 10) {
                                LogUtils.logDebug("skat",
                                        "\u041a\u043b\u0438\u0435\u043d\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u043f\u043e\u0434\u044a\u0435\u0437\u0434\u0430 \u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
                                order.setDeliveryReported(new Date());
                            }
                            if (status == 11) {
                                LogUtils.logDebug("skat",
                                        "\u041a\u043b\u0438\u0435\u043d\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d \u043e \u043f\u043e\u0434\u044a\u0435\u0434\u0435 \u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c \u043e\u0442\u043c\u0435\u0442\u043a\u0443 \u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f");
                                order.setDelivered(new Date());
                            }
                            // A non-current order is saved with its new status and arrival times.
                            storage.generalStorage.save(order.data);
                            if (CodePredicates.isHighNonHundred(newStatus)) {
                                updateOrderStatus(order.getId(), order.isReserved(), newStatus, isOldSynchronized);
                            }

                            // The operator-completed notice is shown only when the store still
                            // holds the order after saving.
                            if (100 == status && storage.generalStorage.get(order.getId()) != null) {
                                sendSkatMessage(102, String.format("%s: %s",
                                        order.getFrom().formatAddress(SkatService.this),
                                        getString(su.zenlebex.client54_deliveio.R.string.order_completed_by_operator)));
                                dropOrder(order.getId(), order.isReserved(), newStatus);
                            }
                        }
                    }
                }

                // The server confirmed a completed trip. A placeholder order is made when the
                // store has none, and removeOrder runs with autoNextDisabled, so no next order is
                // activated from here.
                if (command.matchesName("CMPLTOK")) {
                    Integer id = Integer.valueOf((String) command.getParams().get(0));
                    Order order = storage.generalStorage.findOrderById(id);
                    if (order == null) {
                        order = new Order();
                        order.setId(id);
                        order.setReserved(id.equals(currentOrderId));
                        order.setStatus(100);
                    }
                    order.setSynchronized(Boolean.TRUE);
                    removeOrder(order.getId(), id.equals(currentOrderId), 100, true);
                }

                // Данные по количеству машин и заказов в районе
                if (command.matchesName("RGN")) {
                    try {
                        int id = Integer.parseInt((String) command.getParams().get(0));
                        SendState rgn;
                        // regionMap is read under its own lock. Counters are set on the SendState
                        // outside that lock.
                        synchronized (regionMap) {
                            rgn = regionMap.get(id);
                        }
                        if (rgn == null) {
                            LogUtils.logDebug("skat",
                                    "\u0422\u0430\u043a\u043e\u0433\u043e \u0440\u0430\u0439\u043e\u043d\u0430 \u043d\u0435\u0442 \u0432 \u0441\u043f\u0438\u0441\u043a\u0435");
                            return;
                        }
                        // Parameter 1 is the car count and 2 the free-order count, stored as
                        // attempts and lastAttempt.
                        rgn.setAttempts(Integer.parseInt((String) command.getParams().get(1)));
                        rgn.setLastAttempt(Integer.parseInt((String) command.getParams().get(2)));
                        for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionsCallbacks.snapshotListeners()) {
                            try {
                                callback.onRegionRange(id, rgn.getAttempts(), rgn.getLastAttempt());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        regionsCallbacks.endBroadcast();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // POS gives region and queue place; notifyStatusListeners runs before region
                // listeners hear the new position.
                if (command.matchesName("POS")) {
                    currentRegionId = Integer.parseInt((String) command.getParams().get(0));
                    queuePosition = Integer.parseInt((String) command.getParams().get(1));
                    SkatService.callScheduledUpdate(SkatService.this);
                    for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionsCallbacks.snapshotListeners()) {
                        try {
                            callback.onRegionStatus(currentRegionId, queuePosition);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    regionsCallbacks.endBroadcast();
                }

                if (command.matchesName("UNREG")) {
                    LogUtils.logDebug("skat",
                            "\u0421\u043d\u044f\u0442\u0438\u0435 \u0441 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438");
                    currentRegionId = null;
                    queuePosition = null;
                    for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionsCallbacks.snapshotListeners()) {
                        try {
                            callback.onRegionsCleared();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    regionsCallbacks.endBroadcast();
                }

                // Receipt is acknowledged with $SMSOK before parsing. A blank or "0" sender id
                // means the operator, any other the driver group.
                if (command.matchesName("SMS")) {
                    sendCommand("$SMSOK");
                    ChatChannel channel = ChatChannel.createGlobal();
                    String id = (String) command.getParams().get(0);
                    String text = (String) command.getParams().get(1);
                    String group = !AppUtils.isBlank(id) && !id.equals("0") ? "driver" : "operator";
                    if (AppUtils.isBlank(id) || id.equals("0")) {
                        id = null;
                    }
                    // Имя отправителя может прийти в начале текста: "(имя) текст"
                    if (id == null && text.startsWith("(")) {
                        // "(Ops) hi there" gives sender Ops and text hi there; "(Ops)" alone has
                        // no ") " separator, so the sender becomes "Ops)" and the text empty.
                        String[] arr = text.split("\\) ");
                        String senderName = arr[0].substring(1);
                        try {
                            text = arr[1];
                        } catch (ArrayIndexOutOfBoundsException e) {
                            text = "";
                        }
                        id = senderName;
                    }
                    // The message id is its server-time timestamp.
                    long ts = DateUtils.toServerTimestamp(new Date().getTime());
                    ChatMember sender = new ChatMember();
                    sender.setName(id);
                    sender.setGroup(group);
                    sender.setId(sender.getDisplayName());

                    ChatMessage message = new ChatMessage();
                    message.setTimestamp(ts);
                    message.setId(String.valueOf(message.getTimestamp()));
                    message.setChannelId((String) channel.getKey());
                    message.setSender(sender);
                    message.setText(text);
                    message.setDeliveryStatus(1);

                    chatCallbacks.notifyMessage((String) message.getKey(), message);
                    // With the app in front the text is shown as alert 100; otherwise a chat
                    // notification lists the channel's unread messages.
                    if (overlay.isInForeground()) {
                        String notice = !AppUtils.isBlank(sender.getDisplayName())
                                ? sender.getDisplayName() + ": " + text : text;
                        sendSkatMessage(100, notice);
                    } else {
                        ChatNotifications.show(SkatService.this, channel, storage.chatMessages.getUnreadMessages(channel));
                    }
                }

                // Marks only the last operator message with status 2.
                if (command.matchesName("SMSOK")) {
                    ChatMessage message = storage.chatMessages.findUnsent(ChatChannel.getGlobalChannelId());
                    if (message != null) {
                        message.setDeliveryStatus(2);
                        chatCallbacks.notifyMessage((String) message.getKey(), message);
                    }
                }

                // Event 12 is emitted first for every error. Known codes are handled and return;
                // any other code clears the free-order lists and is shown to the driver.
                if (command.matchesName("ERR")) {
                    stateBroadcaster.emitSticky("SkatServiceState", 12, null, true);
                    if (((String) command.getParams().get(0)).equals("badcommand")) {
                        return;
                    }
                    // The server asks for TLS: the port from parameter 2 and useSsl are saved and
                    // the driver is told to restart; nothing reconnects here.
                    if (((String) command.getParams().get(0)).equals("needssl")) {
                        LogUtils.logDebug("skat",
                                "\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u0440\u043e\u0441\u0438\u0442 ssl");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("sslPort", Integer.parseInt((String) command.getParams().get(2)));
                        editor.putBoolean("useSsl", true);
                        editor.apply();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        "\u0421\u0435\u0440\u0432\u0435\u0440 \u0442\u0440\u0435\u0431\u0443\u0435\u0442 \u0448\u0438\u0444\u0440\u043e\u0432\u0430\u043d\u0438\u0435. \u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0434\u043b\u044f \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u044f \u0437\u0430\u0449\u0438\u0449\u0435\u043d\u043d\u043e\u0433\u043e \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }

                    if (((String) command.getParams().get(0)).equals("toearly")) {
                        LogUtils.logDebug("skat", "\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u0440\u0430\u043d\u043e");
                        // updateOrder(null) clears the holder's order before the message is shown.
                        updateOrder(null);
                        sendSkatMessage(102, (String) command.getParams().get(1));
                        return;
                    }

                    if (((String) command.getParams().get(0)).equals("notlogin")) {
                        LogUtils.logWarning("skat",
                                "\u043d\u0435\u0442 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438");
                        sendSkatMessage(100, (String) command.getParams().get(1));
                        return;
                    }

                    // The stored sid is cleared before logging in again, so login starts a new
                    // session.
                    if (((String) command.getParams().get(0)).equals("sessionerror")) {
                        LogUtils.logDebug("skat",
                                "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0441\u0441\u0438\u0438");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("sid", "");
                        editor.apply();
                        connection.login();
                        return;
                    }

                    if (((String) command.getParams().get(0)).equals("nogps")) {
                        LogUtils.logDebug("SkatService",
                                "\u041d\u0435\u0442 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u044b");
                        showToast(AppUtils.getString(su.zenlebex.client54_deliveio.R.string.gps_required), true);
                        return;
                    }

                    if (((String) command.getParams().get(0)).equals("outofregion")) {
                        LogUtils.logDebug("SkatService",
                                "\u0417\u0430 \u043f\u0440\u0435\u0434\u0435\u043b\u0430\u043c\u0438 \u0440\u0430\u0439\u043e\u043d\u0430");
                        showToast(AppUtils.getString(su.zenlebex.client54_deliveio.R.string.outside_region), true);
                        return;
                    }

                    if (((String) command.getParams().get(0)).equals("regionnotfound")) {
                        LogUtils.logDebug("SkatService",
                                "\u0417\u0430 \u043f\u0440\u0435\u0434\u0435\u043b\u0430\u043c\u0438 \u0440\u0430\u0439\u043e\u043d\u0430");
                        showToast(AppUtils.getString(su.zenlebex.client54_deliveio.R.string.region_not_detected), true);
                        return;
                    }

                    if (((String) command.getParams().get(0)).equals("failed")) {
                        sendSkatMessage(100, (String) command.getParams().get(1));
                        return;
                    }

                    // Очищаем список свободных заказов
                    ArrayList<FreeOrder> newFreeOrders = new ArrayList<>();
                    // Unknown errors and bans first send an empty free-order list to order
                    // listeners.
                    for (OrdersCallback callback : (ArrayList<OrdersCallback>) ordersCallbacks.snapshotListeners()) {
                        try {
                            callback.notifyFreeOrders(newFreeOrders);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    ordersCallbacks.endBroadcast();

                    // Extended ban data goes through setExtraValues, which shows the message with
                    // reasons itself; without it, or when it is not JSON, reasons are cleared and
                    // the plain text shown.
                    if (((String) command.getParams().get(0)).equals("youban")) {
                        String info = (String) command.getParams().get(1);
                        banned = true;
                        // Могут прилетать расширенные данные о бане
                        if (command.getParams().size() > 2) {
                            try {
                                String properties = (String) command.getParams().get(2);
                                JSONObject jsonObj = new JSONObject(properties);
                                setExtraValues(info, jsonObj);
                                return;
                            } catch (JSONException ignored) {
                            }
                        }
                        SkatService.getBanReasons(SkatService.this).clear();
                        sendSkatMessage(101, info);
                        return;
                    }
                    if (((String) command.getParams().get(0)).equals("schedule")) {
                        sendSkatMessage(100, (String) command.getParams().get(1));
                        return;
                    }
                    sendSkatMessage(100, (String) command.getParams().get(1));
                }

                // Photo report states: noreport and reject ask for a report, reject adding its
                // reason when given; inprocess, waitcheck and accept only inform the driver and
                // set ask to false.
                if (command.matchesName("PHOTOREPORT")) {
                    String status = (String) command.getParams().get(0);
                    if (status.equals("noreport") || status.equals("reject")) {
                        String rejectMessage = status.equals("reject") && command.getParams().size() > 1
                                ? String.format(getString(su.zenlebex.client54_deliveio.R.string.photoreport_rejected),
                                command.getParams().get(1)) : null;
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("ask", true);
                        bundle.putString("rejectMessage", rejectMessage);
                        stateBroadcaster.emitSticky("SkatServiceState", 13, bundle, true);
                    }
                    if (status.equals("inprocess")) {
                        sendSkatMessage(101, getString(su.zenlebex.client54_deliveio.R.string.photoreport_in_process));
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("ask", false);
                        stateBroadcaster.emitSticky("SkatServiceState", 13, bundle, true);
                    }
                    if (status.equals("waitcheck")) {
                        sendSkatMessage(101, getString(su.zenlebex.client54_deliveio.R.string.photoreport_wait_check));
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("ask", false);
                        stateBroadcaster.emitSticky("SkatServiceState", 13, bundle, true);
                    }
                    if (status.equals("accept")) {
                        sendSkatMessage(101, getString(su.zenlebex.client54_deliveio.R.string.photoreport_accepted));
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("ask", false);
                        stateBroadcaster.emitSticky("SkatServiceState", 13, bundle, true);
                    }
                }

                // Each non-empty parameter is one free order, with its distance measured from
                // lastLocation.
                if (command.matchesName("NFORDS")) {
                    LogUtils.logDebug("SkatService", "FORDS " + command.getParams().toString());
                    List<FreeOrder> newFreeOrders = new ArrayList<>();
                    if (command.getParams().size() > 0) {
                        for (String newOrder : (List<String>) command.getParams()) {
                            if (newOrder != null && !newOrder.equals("")) {
                                FreeOrder freeOrder = new FreeOrder(newOrder, true, getExtras());
                                freeOrder.updateDistance(lastLocation);
                                newFreeOrders.add(freeOrder);
                            }
                        }
                    }
                    for (OrdersCallback callback : (ArrayList<OrdersCallback>) ordersCallbacks.snapshotListeners()) {
                        try {
                            callback.notifyFreeOrders(newFreeOrders);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    ordersCallbacks.endBroadcast();
                }

                // Reconciles held orders with the server's list. Each received order is marked
                // synchronized, assigned unless status 1 or 5, active when it is the running
                // taximeter order, then saved and broadcast. Held orders missing from the list and
                // not refunded are removed and closed with status 95.
                if (command.matchesName("GETATTACHED")) {
                    LogUtils.logDebug("SkatService", "GETATTACHED " + command.getParams().toString());

                    List<OrderEntity> attachedOrders = storage.generalStorage.getHeldActiveOrders();
                    List<Order> actualOrders = new ArrayList<>();

                    if (command.getParams().size() > 0) {
                        for (String newOrder : (List<String>) command.getParams()) {
                            if (newOrder != null && !newOrder.equals("")) {
                                try {
                                    JSONArray orders = new JSONArray(newOrder);
                                    for (int i = 0; i < orders.length(); i++) {
                                        Order actualOrder = new Order(orders.getJSONObject(i).toString());
                                        Boolean synced = Boolean.TRUE;
                                        actualOrder.setSynchronized(synced);
                                        if (CodePredicates.isNotStatusOneOrFive(actualOrder.getStatus())) {
                                            actualOrder.setAssigned(true);
                                        }
                                        if (taximeter.isActive()) {
                                            Order activeOrder = orderHolder.currentOrder;
                                            if (activeOrder != null && activeOrder.getId().equals(actualOrder.getId())) {
                                                actualOrder.setActive(synced);
                                            }
                                        }

                                        fillOrderExtraPrices(actualOrder);

                                        Order savedOrder = storage.generalStorage.updateOrder(actualOrder);
                                        actualOrders.add(savedOrder);
                                        finishOrder(savedOrder);
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }
                    }

                    // Удаляем и закрываем отсутствующие
                    for (OrderEntity badOrderEntity : attachedOrders) {
                        // Order equality decides whether a held order is still in the server's
                        // list.
                        if (!badOrderEntity.refunded && !actualOrders.contains(new Order(badOrderEntity))) {
                            storage.generalStorage.remove(badOrderEntity.orderId);
                            updateOrder(badOrderEntity.orderId, badOrderEntity.cancelled, 95);
                        }
                    }

                    fetchAvailableOrders();
                }

                if (command.matchesName("NO")) {
                    try {
                        int id = Integer.parseInt((String) command.getParams().get(0));
                        for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionsCallbacks.snapshotListeners()) {
                            try {
                                callback.onRegionRemoved(id);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        regionsCallbacks.endBroadcast();
                    } catch (NumberFormatException e) {
                        LogUtils.logException("SkatService", e);
                    }
                }

                // Parameters after the region id are cars; a lone id gives an empty list.
                if (command.matchesName("CARS")) {
                    int regionId = Integer.parseInt((String) command.getParams().get(0));
                    ArrayList<String> cars;
                    if (command.getParams().size() == 1) {
                        cars = new ArrayList<>();
                    } else {
                        cars = new ArrayList<>(command.getParams().subList(1, command.getParams().size()));
                    }
                    LogUtils.logDebug("SkatService", "cars " + cars.toString());
                    for (RegionCarsCallback callback : (ArrayList<RegionCarsCallback>) carsCallbacks.snapshotListeners()) {
                        try {
                            callback.notifyRegionCars(regionId, cars);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    carsCallbacks.endBroadcast();
                }

                // Balance goes through updateUser, which saves the user and emits event 9.
                if (command.matchesName("BLNC")) {
                    double balance = Double.parseDouble((String) command.getParams().get(0));
                    JSONObject props = new JSONObject();
                    try {
                        props.put(User.KEY_BALANCE, balance);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    updateUser(props);
                    // Первый баланс после подключения
                    if (!balanceReceived) {
                        balanceReceived = true;
                        stateBroadcaster.emitSticky("SkatServiceState", 12, null, true);
                    }
                }

                // Templates replace the in-memory list and the smstemplates file, one per line,
                // and stop further requests on SID.
                if (command.matchesName("SMSTMPLTS")) {
                    smsTemplates.clear();
                    smsTemplates.addAll(command.getParams());
                    autoStart = false;
                    OutputStream output = null;
                    try {
                        FileOutputStream fos = openFileOutput("smstemplates", MODE_PRIVATE);
                        output = new BufferedOutputStream(fos);
                        for (int i = 0; i < command.getParams().size(); i++) {
                            String fmt = String.format("%s\n", command.getParams().get(i));
                            LogUtils.logDebug("skat", "write line smstemplates" + fmt);
                            output.write(fmt.getBytes("UTF-8"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (output != null) {
                            try {
                                output.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                if (command.matchesName("ORDERTIMES")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("orderTimeChoose", (String) command.getParams().get(0));
                    // commit writes synchronously, so the next SID already sees a non-blank
                    // orderTimeChoose.
                    editor.commit();
                }

                // Car count for a region, stored as attempts and sent to region listeners.
                if (command.matchesName("Q")) {
                    int id = Integer.parseInt((String) command.getParams().get(0));
                    int val = Integer.parseInt((String) command.getParams().get(1));
                    try {
                        SendState rgn;
                        synchronized (regionMap) {
                            rgn = regionMap.get(id);
                        }
                        LogUtils.logDebug("skat", "Driver count change: " + val + " rgn: " + rgn.getAttempts()
                                + " isTaxometrActive: " + taximeter.isActive());
                        rgn.setAttempts(val);
                        for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionsCallbacks.snapshotListeners()) {
                            try {
                                callback.onRegionCount(id, val);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        regionsCallbacks.endBroadcast();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Количество свободных заказов в районе
                if (command.matchesName("F")) {
                    // A rise in free orders plays a sound unless an order is active: 2 to 3 plays
                    // it, 3 to 2 does not. A region missing from regionMap is ignored.
                    int id = Integer.parseInt((String) command.getParams().get(0));
                    int val = Integer.parseInt((String) command.getParams().get(1));
                    try {
                        SendState rgn;
                        synchronized (regionMap) {
                            rgn = regionMap.get(id);
                        }
                        if (rgn == null) {
                            return;
                        }
                        LogUtils.logDebug("skat", "Free order change: " + val + " rgn: " + rgn.getLastAttempt()
                                + " isTaxometrActive: " + taximeter.isActive());

                        if (val > rgn.getLastAttempt().intValue() && !hasActiveOrder()) {
                            soundPlayer.playSound("foSound");
                        }

                        rgn.setLastAttempt(val);
                        for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionsCallbacks.snapshotListeners()) {
                            try {
                                callback.onRegionSelected(id, val);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        regionsCallbacks.endBroadcast();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Pre-order count; onPreOrdersChanged decides on the sound.
                if (command.matchesName("RESORDS")) {
                    int id = Integer.parseInt((String) command.getParams().get(0));
                    SkatService.relayPreOrdersChanged(SkatService.this, id);
                }

                if (command.matchesName("ADS")) {
                    adsCount = Integer.parseInt((String) command.getParams().get(0));
                    LogUtils.logDebug("SkatService", "service new ads count " + adsCount);
                    Bundle bundle = new Bundle();
                    bundle.putInt("adsCount", adsCount);
                    stateBroadcaster.emitSticky("SkatServiceState", 2, bundle, true);
                }

                if (command.matchesName("BONUSACCOUNT")) {
                    double balance = Double.parseDouble((String) command.getParams().get(0));
                    JSONObject props = new JSONObject();
                    try {
                        props.put(User.KEY_BONUS_BALANCE, balance);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    updateUser(props);
                }

                if (command.matchesName("UPDRESORD")) {
                    // Updates the current preliminary order in place; ignored without one.
                    // Positions: 4 pickup street, 5 client name, 6 note, 7-8 pickup lat and lon,
                    // 9-10 destination lat and lon, 11 waypoints, 12 destination street, 13-14
                    // names, 15-16 markups, 17 operator markup, 18 extras. Place fields change
                    // only when the order already has that place.
                    if (!hasActiveOrder()) {
                        return;
                    }

                    LogUtils.logDebug("skat",
                            "\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u0437\u0430\u043a\u0430\u0437\u0430 "
                            + (String) command.getParams().get(0));
                    reservedOrderUpdated = true;
                    Order order;
                    synchronized (orderHolder) {
                        order = orderHolder.currentOrder;
                        order.setSynchronized(Boolean.TRUE);
                        if (command.getParams().size() > 5 && order.hasClient()) {
                            order.getClient().setName((String) command.getParams().get(5));
                        }
                        if (command.getParams().size() > 6) {
                            order.setNote((String) command.getParams().get(6));
                        }

                        if (order.hasFrom()) {
                            Place from = order.getFrom();
                            if (command.getParams().size() > 7) {
                                from.setLatitude(Double.parseDouble((String) command.getParams().get(7)));
                            }
                            if (command.getParams().size() > 8) {
                                from.setLongitude(Double.parseDouble((String) command.getParams().get(8)));
                            }
                            if (command.getParams().size() > 4) {
                                from.setStreet((String) command.getParams().get(4));
                            }
                            if (command.getParams().size() > 13) {
                                from.setName((String) command.getParams().get(13));
                            }
                            if (command.getParams().size() > 15) {
                                if (((String) command.getParams().get(15)).endsWith("%")) {
                                    String percent = ((String) command.getParams().get(15))
                                            .substring(0, ((String) command.getParams().get(15)).length() - 1);
                                    from.setMarkupPercent(new BigDecimal(percent));
                                } else {
                                    String fixed = (String) command.getParams().get(15);
                                    from.setMarkupFixed(new BigDecimal(fixed));
                                }
                            }
                        }

                        if (order.hasDestination()) {
                            Place to = order.getDestination();
                            try {
                                if (command.getParams().size() > 9) {
                                    to.setLatitude(Double.parseDouble((String) command.getParams().get(9)));
                                }
                                if (command.getParams().size() > 10) {
                                    to.setLongitude(Double.parseDouble((String) command.getParams().get(10)));
                                }
                            } catch (NumberFormatException e) {
                                LogUtils.logException("SkatService", e);
                            }
                            if (command.getParams().size() > 12) {
                                to.setStreet((String) command.getParams().get(12));
                            }
                            if (command.getParams().size() > 14) {
                                to.setName((String) command.getParams().get(14));
                            }
                            if (command.getParams().size() > 16) {
                                if (((String) command.getParams().get(16)).endsWith("%")) {
                                    String percent = ((String) command.getParams().get(16))
                                            .substring(0, ((String) command.getParams().get(16)).length() - 1);
                                    to.setMarkupPercent(new BigDecimal(percent));
                                } else {
                                    String fixed = (String) command.getParams().get(16);
                                    to.setMarkupFixed(new BigDecimal(fixed));
                                }
                            }
                        }

                        if (command.getParams().size() > 11) {
                            order.setWaypointsFromJson((String) command.getParams().get(11));
                        }

                        if (command.getParams().size() > 17) {
                            if (((String) command.getParams().get(17)).endsWith("%")) {
                                order.setOperatorMarkupInPercent(true);
                                String percent = ((String) command.getParams().get(17))
                                        .substring(0, ((String) command.getParams().get(17)).length() - 1);
                                order.setOperatorMarkup(new BigDecimal(percent));
                            } else {
                                order.setOperatorMarkupInPercent(false);
                                String fixed = (String) command.getParams().get(17);
                                order.setOperatorMarkup(new BigDecimal(fixed));
                            }
                        }

                        if (command.getParams().size() > 18) {
                            try {
                                JSONArray extraInfo = new JSONArray((String) command.getParams().get(18));
                                order.clearExtras();
                                for (int i = 0; i < extraInfo.length(); i++) {
                                    JSONObject jsonObject = extraInfo.getJSONObject(i);
                                    OrderExtra item = new OrderExtra(jsonObject);
                                    if (item.getRateId() != null && item.getRate() == null) {
                                        item.setRate(taximeter.findRate(item.getRateId()));
                                    }
                                    order.addExtra(item);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    finishOrder(order);
                }

                // The server asks the driver to confirm a preliminary order: status 52 is saved
                // and broadcast, then the offer is shown in mode 4.
                if (command.matchesName("CFRMRESORD")) {
                    int orderId = Integer.parseInt((String) command.getParams().get(0));
                    LogUtils.logDebug("skat",
                            "\u043f\u043e\u043b\u0443\u0447\u0435\u043d \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u0437\u0430\u043a\u0430\u0437\u0430 "
                            + orderId);
                    Order order = storage.generalStorage.findOrderById(orderId);
                    order.setSynchronized(Boolean.TRUE);
                    soundPlayer.playSound("sound:preorder:confirm");
                    order.setStatus(52);
                    storage.generalStorage.updateOrder(order);
                    finishOrder(order);
                    askOrderMode(order, 4);
                }

                // Offer of a preliminary order, status 50, built fresh. Positions: 0 id, 1
                // reservation time, 3 tariff code, 4 pickup, 5 destination, 6-7 name and phone,
                // 8-10 priority value and colours. Priority is read only when exactly 11
                // parameters arrive, and the phone goes into the note.
                if (command.matchesName("RO")) {
                    Order order = new Order();
                    order.setSynchronized(Boolean.TRUE);
                    order.setReserved(true);
                    order.setStatus(50);
                    String name = "";
                    String phone = "";

                    Integer orderId = Integer.valueOf((String) command.getParams().get(0));
                    String reservationTime = (String) command.getParams().get(1);
                    String rateCode = (String) command.getParams().get(3);
                    String addressFrom = (String) command.getParams().get(4);
                    Place from = new Place();
                    from.setStreet(addressFrom);
                    order.setFrom(from);

                    if (command.getParams().size() > 5) {
                        String addressTo = (String) command.getParams().get(5);
                        Place to = new Place();
                        to.setStreet(addressTo);
                        order.setTo(to);
                    }

                    if (command.getParams().size() > 7) {
                        name = (String) command.getParams().get(6);
                        phone = (String) command.getParams().get(7);
                    }

                    if (command.getParams().size() == 11) {
                        PriorityLevel priority = new PriorityLevel();
                        priority.setValue(Double.parseDouble((String) command.getParams().get(8)));
                        priority.setFgColor((String) command.getParams().get(9));
                        priority.setBgColor((String) command.getParams().get(10));
                        order.setPriority(priority);
                    }

                    order.setId(orderId);
                    order.setNote(phone);
                    order.setRate(new Rate());
                    order.applyRateCode(rateCode);
                    Client client = new Client();
                    client.setName(name);
                    order.setClient(client);
                    order.setReservationDateTime(reservationTime);
                    finishOrder(order);

                    // The whole stored list is sent to order-list listeners again.
                    fetchOrders();
                }

                // A preliminary order now assigned to the driver, status 53. From parameter 4 on
                // the layout matches UPDRESORD, but the order is built anew rather than updated;
                // unparsable coordinates leave null values.
                if (command.matchesName("RESORD")) {
                    String idS;
                    if (command.getParams() != null) {
                        idS = (String) command.getParams().get(0);
                    } else {
                        idS = null;
                    }
                    if (AppUtils.isBlank(idS) || "null".equals(idS)) {
                        return;
                    }

                    Integer orderId = Integer.valueOf(idS);
                    Order earlyOrder = new Order((OrderEntity) storage.generalStorage.get(orderId));
                    if (!earlyOrder.isDataNull()) {
                        earlyOrder.isAssigned();
                    }

                    Order order = new Order();
                    order.setSynchronized(Boolean.TRUE);
                    order.setAssigned(true);
                    order.setReserved(true);
                    order.setStatus(53);
                    Client client = new Client();
                    Place from = new Place();
                    Place to = new Place();

                    String name = "";
                    String note = "";

                    String timestamp = (String) command.getParams().get(1);
                    String rateCode = (String) command.getParams().get(3);
                    String fromAddress = (String) command.getParams().get(4);
                    if (command.getParams().size() > 5) {
                        name = (String) command.getParams().get(5);
                    }
                    if (command.getParams().size() > 6) {
                        note = (String) command.getParams().get(6);
                    }

                    Double sourceLat = null;
                    Double sourceLon = null;
                    try {
                        if (command.getParams().size() > 7) {
                            sourceLat = Double.parseDouble((String) command.getParams().get(7));
                        }
                        if (command.getParams().size() > 8) {
                            sourceLon = Double.parseDouble((String) command.getParams().get(8));
                        }
                    } catch (NumberFormatException e) {
                        LogUtils.logWarning("skat", "Unable to read src coordinates from command");
                    }

                    Double destLat = null;
                    Double destLon = null;
                    try {
                        if (command.getParams().size() > 9) {
                            destLat = Double.parseDouble((String) command.getParams().get(9));
                        }
                        if (command.getParams().size() > 10) {
                            destLon = Double.parseDouble((String) command.getParams().get(10));
                        }
                    } catch (NumberFormatException e) {
                        LogUtils.logWarning("skat", "Unable to read dst coordinates from command");
                    }

                    order.setId(orderId);
                    order.setNote(note);

                    // Unlike RO, the tariff code is parsed into a rate first, with an empty Rate
                    // when parsing gives nothing.
                    Rate rate = taximeter.parseRate(rateCode);
                    order.setRate(rate == null ? new Rate() : rate);
                    order.applyRateCode(rateCode);

                    client.setName(name);
                    from.setStreet(fromAddress);
                    from.setLatitude(sourceLat);
                    from.setLongitude(sourceLon);
                    if (command.getParams().size() > 13) {
                        from.setName((String) command.getParams().get(13));
                    }
                    if (command.getParams().size() > 15 && !AppUtils.isBlank((String) command.getParams().get(15))) {
                        if (((String) command.getParams().get(15)).endsWith("%")) {
                            String percent = ((String) command.getParams().get(15))
                                    .substring(0, ((String) command.getParams().get(15)).length() - 1);
                            from.setMarkupPercent(new BigDecimal(percent));
                        } else {
                            String fixed = (String) command.getParams().get(15);
                            from.setMarkupFixed(new BigDecimal(fixed));
                        }
                    }
                    order.setClient(client);
                    order.setFrom(from);
                    if (command.getParams().size() > 11) {
                        order.setWaypointsFromJson((String) command.getParams().get(11));
                    }
                    if (command.getParams().size() > 12) {
                        to.setStreet((String) command.getParams().get(12));
                    }
                    if (command.getParams().size() > 14) {
                        to.setName((String) command.getParams().get(14));
                    }
                    if (command.getParams().size() > 16 && !AppUtils.isBlank((String) command.getParams().get(16))) {
                        if (((String) command.getParams().get(16)).endsWith("%")) {
                            String percent = ((String) command.getParams().get(16))
                                    .substring(0, ((String) command.getParams().get(16)).length() - 1);
                            to.setMarkupPercent(new BigDecimal(percent));
                        } else {
                            String fixed = (String) command.getParams().get(16);
                            to.setMarkupFixed(new BigDecimal(fixed));
                        }
                    }
                    to.setLatitude(destLat);
                    to.setLongitude(destLon);
                    order.setTo(to);

                    if (command.getParams().size() > 17 && !AppUtils.isBlank((String) command.getParams().get(17))) {
                        if (((String) command.getParams().get(17)).endsWith("%")) {
                            order.setOperatorMarkupInPercent(true);
                            String percent = ((String) command.getParams().get(17))
                                    .substring(0, ((String) command.getParams().get(17)).length() - 1);
                            order.setOperatorMarkup(new BigDecimal(percent));
                        } else {
                            order.setOperatorMarkupInPercent(false);
                            String fixed = (String) command.getParams().get(17);
                            order.setOperatorMarkup(new BigDecimal(fixed));
                        }
                    }
                    if (command.getParams().size() > 18) {
                        try {
                            JSONArray extraInfo = new JSONArray((String) command.getParams().get(18));
                            for (int i = 0; i < extraInfo.length(); i++) {
                                JSONObject jsonObject = extraInfo.getJSONObject(i);
                                OrderExtra item = new OrderExtra(jsonObject);
                                if (item.getRateId() != null && item.getRate() == null) {
                                    item.setRate(taximeter.findRate(item.getRateId()));
                                }
                                order.addExtra(item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    order.setReservationDateTime(timestamp);

                    LogUtils.logDebug("skat",
                            "\u043f\u043e\u043b\u0443\u0447\u0435\u043d \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 "
                            + orderId);
                    soundPlayer.playSound("newRoSound");

                    fillOrderExtraPrices(order);
                    finishOrder(order);
                    fetchAvailableOrders();
                }

                // Rates are written through the cipher from CryptoUtils, one parameter per line;
                // the taximeter then reloads them from that file and a single reused toast reports
                // the sync on the main thread.
                if (command.matchesName("RTS")) {
                    // Тарифы сохраняются в файл в зашифрованном виде
                    OutputStream output = null;
                    try {
                        try {
                            ratesData = (String) command.getParams().get(0);
                        } catch (Exception ignored) {
                        }
                        CryptoUtils.getCipherHolder();
                        FileOutputStream fos = openFileOutput("rates", MODE_PRIVATE);
                        Cipher cipher = CryptoUtils.getEncryptCipher();
                        CipherOutputStream cos = new CipherOutputStream(fos, cipher);
                        output = new BufferedOutputStream(cos);
                        for (int i = 0; i < command.getParams().size(); i++) {
                            output.write(String.format("%s\n", command.getParams().get(i)).getBytes("UTF-8"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (output != null) {
                            try {
                                output.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                    taximeter.loadRates();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SkatService.relayShowSyncedToast(SkatService.this);
                        }
                    });
                }

                // Rate regions go to a plain file. An empty set is written as "none" followed by
                // any lines: no parameters give none, one empty parameter gives none and an empty
                // line.
                if (command.matchesName("RATEREGIONS")) {
                    LogUtils.logDebug("skat", "recive rateregions^ " + command.getParams().size());
                    OutputStream output = null;
                    try {
                        FileOutputStream fos = openFileOutput("rateregions", MODE_PRIVATE);
                        output = new BufferedOutputStream(fos);
                        if (command.getParams().size() == 0) {
                            LogUtils.logDebug("skat",
                                    "\u041f\u0438\u0448\u0435\u043c \u043f\u0443\u0441\u0442\u043e\u0439 \u0444\u0430\u0439\u043b \u0432 rateregions");
                            output.write("none".getBytes("UTF-8"));
                        }

                        if (command.getParams().size() == 1 && ((String) command.getParams().get(0)).equals("")) {
                            LogUtils.logDebug("skat",
                                    "\u041f\u0438\u0448\u0435\u043c \u043f\u0443\u0441\u0442\u043e\u0439 \u0444\u0430\u0439\u043b \u0432 rateregions");
                            output.write("none".getBytes("UTF-8"));
                        }

                        for (int i = 0; i < command.getParams().size(); i++) {
                            LogUtils.logDebug("skat",
                                    "rateregion write line '" + (String) command.getParams().get(i) + "'");
                            output.write(String.format("%s\n", command.getParams().get(i)).getBytes("UTF-8"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (output != null) {
                            try {
                                output.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                // Clears ban reasons and republishes state before telling the driver.
                if (command.matchesName("UNBAN")) {
                    setExtraValues(null, null);
                    banned = false;
                    sendSkatMessage(101, getString(su.zenlebex.client54_deliveio.R.string.unblocked_success));
                }

                // Each parameter is key=value. cabinet_enabled is removed first, so it stays only
                // if resent. A parameter without '=' fails, is logged and skipped. After commit
                // the GPS timer is rebuilt and status listeners get onStarted.
                if (command.matchesName("SETTINGS")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("cabinet_enabled");
                    try {
                        for (String param : (List<String>) command.getParams()) {
                            try {
                                String[] props = param.split("=");
                                LogUtils.logDebug("SkatService",
                                        String.format("Setting update: %s (%s,%s)", param, props[0], props[1]));
                                if (Arrays.asList(SkatService.getConfirmSettingKeys(SkatService.this)).contains(props[0])) {
                                    editor.putBoolean(props[0], props[1].equals("1"));
                                    continue;
                                }
                                editor.putString(props[0], props[1]);
                            } catch (Exception e) {
                                LogUtils.logDebug("SkatService", "Settings parse error " + param + ": " + e.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    editor.commit();

                    newResordProtocol = prefs.getString("new_resord_protocol", "0").equals("1");

                    if (SkatService.getTimer(SkatService.this) != null) {
                        SkatService.getTimer(SkatService.this).cancel();
                        SkatService.getTimer(SkatService.this).purge();
                    }

                    // The new interval is read from the saved setting: "15" gives 15000 ms between
                    // $GPS lines.
                    int interval = Integer.parseInt(prefs.getString("gps_interval", "30")) * 1000;
                    SkatService.setTimer(SkatService.this, new Timer());
                    Timer timer = SkatService.getTimer(SkatService.this);
                    timer.schedule(SkatService.this.new GpsTrackingTask(), (long) interval, (long) interval);

                    taximeter.reloadSettings();
                    for (StatusCallback callback : (ArrayList<StatusCallback>) connectionListeners.snapshotListeners()) {
                        try {
                            callback.onStarted();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    connectionListeners.endBroadcast();
                }

                // Сервер присвоил идентификатор самостоятельному заказу
                if (command.matchesName("DORD")) {
                    // The server's id for the driver's own trip replaces the temporary id in store
                    // and holder, and order listeners get old and new ids.
                    queuePosition = null;
                    currentRegionId = null;
                    synchronized (orderHolder) {
                        if (hasActiveOrder()) {
                            Integer oldId = orderHolder.currentOrder.getId();
                            int id = Integer.parseInt((String) command.getParams().get(0));
                            Order order = storage.generalStorage.findOrderById(oldId);
                            order.setId(id);
                            order.setSynchronized(Boolean.TRUE);

                            orderHolder.changeOrderId(id);
                            orderHolder.setRegistered(true);
                            orderHolder.saveState();
                            storage.generalStorage.updateOrder(order);
                            for (OrderCallback callback : (ArrayList<OrderCallback>) orderCallbacks.snapshotListeners()) {
                                try {
                                    callback.notifyOrderStatus(oldId, id);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            orderCallbacks.endBroadcast();
                        }
                    }
                }

                // Own trips sent on SID were accepted, so the queued copies go.
                if (command.matchesName("DORDSOK")) {
                    LogUtils.logDebug("skat",
                            "\u0421\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u044b \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435");
                    storage.generalStorage.removeQueuedOrders();
                }

                if (command.matchesName("USR_JSON")) {
                    String userJson = (String) command.getParams().get(0);
                    try {
                        updateUser(new JSONObject(userJson));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Code, city, service and optional group. A non-number leaves that id and the ones
                // after it null; the code and raw ids are still attached to crash reports.
                if (command.matchesName("USR_CODE")) {
                    String code = (String) command.getParams().get(0);
                    Integer cityId = null;
                    Integer serviceId = null;
                    Integer groupId = null;
                    try {
                        cityId = Integer.parseInt((String) command.getParams().get(1));
                        serviceId = Integer.parseInt((String) command.getParams().get(2));
                        if (command.getParams().size() > 3) {
                            groupId = Integer.parseInt((String) command.getParams().get(3));
                        }
                    } catch (NumberFormatException e) {
                        LogUtils.logException("SkatService", e);
                    }
                    updateUser(new User(code, cityId, serviceId, groupId).toJson());

                    // Метки для Crashlytics
                    FirebaseCrashlytics.getInstance().setUserId((String) command.getParams().get(0));
                    FirebaseCrashlytics.getInstance().setCustomKey("code", (String) command.getParams().get(0));
                    FirebaseCrashlytics.getInstance().setCustomKey("city_id", (String) command.getParams().get(1));
                    FirebaseCrashlytics.getInstance().setCustomKey("service_id", (String) command.getParams().get(2));
                }

                // Результат проведения чека
                if (command.matchesName("ORDERCHECK")) {
                    // Receipt result. OK carries a message and an optional invoice, built locally
                    // when blank; anything else reports the failure with a local invoice and a
                    // toast. checkDialog is told once per registered fiscal callback.
                    int orderId = Integer.parseInt((String) command.getParams().get(0));
                    String result = (String) command.getParams().get(1);
                    for (FiscalCallback callback : (ArrayList<FiscalCallback>) checkCallbacks.snapshotListeners()) {
                        try {
                            if (result.equals("OK")) {
                                String msg = (String) command.getParams().get(2);
                                String invoice;
                                if (command.getParams().size() > 3) {
                                    invoice = (String) command.getParams().get(3);
                                } else {
                                    invoice = null;
                                }
                                if (AppUtils.isBlank(invoice)) {
                                    invoice = taximeter.buildInvoiceText(true);
                                }
                                callback.notifyFiscalResult(orderId, msg, invoice);
                                CheckResultListener dialog = checkDialog;
                                if (dialog != null) {
                                    dialog.onCheckResult(true);
                                }
                                continue;
                            }
                            callback.notifyFiscalFailure(orderId, (String) command.getParams().get(2),
                                    taximeter.buildInvoiceText(true));
                            Toast.makeText(getBaseContext(),
                                    getString(su.zenlebex.client54_deliveio.R.string.check_register_fail),
                                    Toast.LENGTH_LONG).show();
                            CheckResultListener dialog = checkDialog;
                            if (dialog != null) {
                                dialog.onCheckResult(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    checkCallbacks.endBroadcast();
                }

                // Parameters are joined back with ';' because the JSON may have contained ';',
                // which split it into parameters.
                if (command.matchesName("ADSLIST")) {
                    List<Article> articles = new ArrayList<>();
                    try {
                        String data = AppUtils.join(command.getParams(), ";");
                        JSONArray arr = new JSONArray(data);
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            // create_date is in seconds and becomes milliseconds by appending
                            // "000": 1700000000 gives 1700000000000; a null date gives "0".
                            String ms = obj.isNull("create_date") ? "0" : obj.getString("create_date") + "000";
                            int priority = obj.isNull("priority") ? 0 : obj.getInt("priority");
                            articles.add(new Article(Integer.valueOf(obj.getInt("id")), obj.getString("title"), ms, priority));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    syncArticles(articles);
                }

                if (command.matchesName("ADSITEM")) {
                    String data = AppUtils.join(command.getParams(), ";");
                    try {
                        JSONObject obj = new JSONObject(data);
                        Integer id = obj.getInt("id");
                        String ms = obj.isNull("create_date") ? "0" : obj.getString("create_date") + "000";
                        int priority = obj.isNull("priority") ? 0 : obj.getInt("priority");
                        Article article = new Article(id, obj.getString("title"), ms, priority);
                        article.setText(obj.getString("content"));
                        updateArticle(article);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // FAIL passes the message to promised-payment listeners and OK resets them; other
                // statuses do nothing.
                if (command.matchesName("PROMISEDPAYMENT")) {
                    String status = (String) command.getParams().get(0);
                    if ("FAIL".equals(status)) {
                        String message = (String) command.getParams().get(1);
                        for (PromisedPaymentsCallback callback : (ArrayList<PromisedPaymentsCallback>) promisedPaymentsCallbacks.snapshotListeners()) {
                            try {
                                callback.notifyPaymentStatus(message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        promisedPaymentsCallbacks.endBroadcast();
                    } else if ("OK".equals(status)) {
                        for (PromisedPaymentsCallback callback : (ArrayList<PromisedPaymentsCallback>) promisedPaymentsCallbacks.snapshotListeners()) {
                            try {
                                callback.notifyPromisedPaymentsReset();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        promisedPaymentsCallbacks.endBroadcast();
                    }
                }

                // OK positions: 1 amount, 2 default, 3 "True" for custom, 4 custom sum, 5 locked,
                // 6 three-day, 7 existing amount. Without parameter 7 the default stands in and
                // hasExistedAmount is false.
                if (command.matchesName("PROMISEDPAYMENTALLOWED")) {
                    if (!"OK".equals((String) command.getParams().get(0))) {
                        String message = (String) command.getParams().get(1);
                        for (PromisedPaymentsCallback callback : (ArrayList<PromisedPaymentsCallback>) promisedPaymentsCallbacks.snapshotListeners()) {
                            try {
                                callback.notifyPaymentNote(message);
                            } catch (RemoteException ignored) {
                            }
                        }
                    } else {
                        double amount = Double.parseDouble((String) command.getParams().get(1));
                        double defAmount = Double.parseDouble((String) command.getParams().get(2));
                        boolean hasExistedAmount = command.getParams().size() > 7;
                        double existedAmount = hasExistedAmount
                                ? Double.parseDouble((String) command.getParams().get(7)) : defAmount;
                        boolean isCustom = command.getParams().size() > 3 && "True".equals(command.getParams().get(3));
                        double customSum = isCustom ? Double.parseDouble((String) command.getParams().get(4)) : 0.0;
                        boolean isLocked = "True".equals(command.getParams().get(5));
                        boolean isThreeDays = "True".equals(command.getParams().get(6));

                        for (PromisedPaymentsCallback callback : (ArrayList<PromisedPaymentsCallback>) promisedPaymentsCallbacks.snapshotListeners()) {
                            try {
                                callback.notifyPromisedPayment(amount, existedAmount, hasExistedAmount, isCustom,
                                        customSum, isLocked, isThreeDays);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    promisedPaymentsCallbacks.endBroadcast();
                }

                // Пересылаем команду подписчикам
                try {
                    // RemoteCallbackList throws IllegalStateException when beginBroadcast is
                    // called during an open broadcast, so any open one is closed first; closing
                    // when none is open also throws, which is ignored.
                    commandCallbacks.finishBroadcast();
                } catch (Exception ignored) {
                }
                int count;
                try {
                    count = commandCallbacks.beginBroadcast();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                for (int i = 0; i < count; i++) {
                    try {
                        ((CommandCallback) commandCallbacks.getBroadcastItem(i)).onCommand(command);
                    } catch (NullPointerException | RemoteException e) {
                        SkatService.relayLogMessage(SkatService.this, "mCommandCallbacks RemoteException: " + e.getMessage());
                    }
                }
                try {
                    commandCallbacks.finishBroadcast();
                } catch (Exception ignored) {
                }
            }

            // Any exception in a block is logged here, and the blocks after it and the forwarding
            // do not run for that command.
            @Override
            public void onCommand(SkatCommand command) {
                try {
                    handleCommand(command);
                } catch (Exception e) {
                    LogUtils.logException("SkatService", e);
                }
            }
        };
        // Registered with the client, which calls it for each received command.
        connection.addCommandListener(listener);
    }

    /**
     * A higher count than before plays a sound, then status listeners and sticky event 6 carry the
     * new count. onCreate calls it with 0, so listeners start from zero without a sound.
     */
    private void onPreOrdersChanged(final int i) {
        if (i > counter) {
            soundPlayer.playSound("roSound");
        }
        counter = i;
        ArrayList<StatusCallback> listeners = (ArrayList<StatusCallback>) connectionListeners.snapshotListeners();
        for (StatusCallback l : listeners) {
            try {
                l.onShiftChanged(counter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connectionListeners.endBroadcast();

        final Bundle data = new Bundle();
        data.putInt("preOrdersCount", counter);
        stateBroadcaster.emitSticky("SkatServiceState", 6, data, true);
    }

    /**
     * Marks the service connecting again and, while reconnect is wanted, schedules a restart and a
     * connect after maxRetries seconds, then doubles the delay. Without reconnect the scheduled
     * restart is cancelled.
     */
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
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (reconnectRequested.get()) {
                        // Reconnect is checked again when the delay ends, since disconnect may
                        // have come meanwhile.
                        if (!getConnectedFlag(su.zenlebex.client54_deliveio.service.SkatService.this).get()) {
                            connect();
                        } else {
                            relayLogDebug(su.zenlebex.client54_deliveio.service.SkatService.this, "Reconnect attempt aborted: we are connected again!");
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

    /**
     * wasKnown is false only when all three values are already unknown; the timeout task is
     * cancelled in both cases.
     */
    private void resetSatelliteStatus(String reason) {
        boolean wasKnown = !(satelliteCount < 0 && usedSatelliteCount < 0 && satelliteList.isEmpty());
        satelliteCount = -1;
        usedSatelliteCount = -1;
        lastFixTime = 0L;
        satelliteList = Collections.EMPTY_LIST;
        handler.removeCallbacks(satelliteTimeoutTask);
        // Listeners are only told when the status was known before
        if (!wasKnown) {
            return;
        }
        LogUtils.logDebug("SkatService", "Satellite status is unknown: " + reason);
        notifyListenersAndClear();
        broadcastRegions();
    }

    /**
     * Passes an order to status listeners through onOrderFinished and returns whether any took it.
     * With a real order and a listener, the description is cached and spoken after the next-order
     * sound. pollPendingOrder and removePendingOrder pass null when a mode 2 offer is removed.
     */
    private boolean notifyOrderStarted(Order order, long counter) {
        boolean delivered = false;
        ArrayList<StatusCallback> listeners = (ArrayList<StatusCallback>) connectionListeners.snapshotListeners();
        for (StatusCallback l : listeners) {
            try {
                l.onOrderFinished(order, counter);
                delivered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connectionListeners.endBroadcast();
        if (order != null) {
            if (delivered) {
                String message = order.getDescription(this);
                notificationHelper.cacheSpeech(message);
                soundPlayer.playSoundThen("sound:order:next", () -> su.zenlebex.client54_deliveio.service.SkatService.this.notificationHelper.speak(message));
            }
        }
        return delivered;
    }

    private void createOrderHandler() {
        orderHandler = new ServiceBinder();
    }

    /**
     * Rebuilds regionMap from "id,name" lines: "3,Airport" becomes key 3 with name Airport. The
     * map is cleared first, so a bad line leaves the regions read before it and returns false; a
     * missing file also returns false, which onCreate turns into regionsRequested.
     */
    private boolean loadRegions() {
        synchronized (regionMap) {
            regionMap.clear();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(openFileInput("regions"), "UTF-8"));
                String line;

                while ((line = reader.readLine()) != null) {
                    String[] parts = line.split(",");
                    regionMap.put(Integer.parseInt(parts[0]), new SendState(parts[1]));
                }
            } catch (FileNotFoundException e) {
                LogUtils.logInfo("skat", "Нет сохраненных районов");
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
                        return false;
                    }
            }
            return true;
        }
    }

    /**
     * Offers an order to status listeners through onOrderUpdated and returns whether any took it;
     * askOrderWithTimeout stops there when one did.
     */
    private boolean notifyOrderAdded(Order order, int i1, long counter) {
        boolean delivered = false;
        ArrayList<StatusCallback> listeners = (ArrayList<StatusCallback>) connectionListeners.snapshotListeners();
        for (StatusCallback l : listeners) {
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

    /**
     * A NullPointerException from the client constructor leaves connection null;
     * ServiceBinder.login tries to create it again.
     */
    private void createConnection() {
        try {
            connection = new SkatClientImpl(this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * onClose posts the UI reset to the main thread and schedules connect only while reconnect is
     * wanted. onError does the same reset, emits event 12 once if no balance came yet, and
     * schedules connect after the delay in every case.
     */
    private void registerConnectionCallback() {
        ConnectionListener l = new ConnectionListener() {
            @Override
            public void onClose() {
                handler.post(new Runnable() {
                    public void run() {
                        su.zenlebex.client54_deliveio.service.SkatService.this.queuePosition = null;
                        currentRegionId = null;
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
                        queuePosition = null;
                        currentRegionId = null;
                        soundPlayer.playSound("disconnectSound");
                        setState(0);
                        if (balanceReceived != true) {
                            balanceReceived = true;
                            stateBroadcaster.emitSticky("SkatServiceState", 12, null, true);
                        }
                        logDebug("Переподключаемся через " + getReconnectDelaySeconds(su.zenlebex.client54_deliveio.service.SkatService.this) + " сек");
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
        connection.addConnectionListener(l);
    }

    /**
     * SharedPreferences holds change listeners weakly, so the listener is kept in prefsListener to
     * stay registered. Changing a server or credential key drops the sid and user, reloads the
     * client settings and reconnects when they suffice.
     */
    private void registerPreferenceListener() {
        prefs.registerOnSharedPreferenceChangeListener(prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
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
                    prefs.edit().putString("sid", "").apply();
                    updateUser(null);

                    if (connection == null) {
                        return;
                    }
                    if (connection.reloadSettings()) {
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

    /**
     * Returns previousLocation, the last network fix, not lastLocation.
     */
    static Location getLastLocation(SkatService service) {
        return service.previousLocation;
    }

    static SkatServiceBinder.Stub getOrderHandler(SkatService service) {
        return service.orderHandler;
    }

    /**
     * Returns busy, which the reconnect runnable treats as the connected flag.
     */
    static AtomicBoolean getConnectedFlag(SkatService service) {
        return service.busy;
    }

    /**
     * Returns the current reconnect delay in seconds.
     */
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

    /**
     * One Toast is made and reused, so repeated RTS commands show the same toast instead of
     * stacking new ones.
     */
    private void showDataSyncedToast() {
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
        service.cachedProfile = object;
    }

    static void setLastServerMessage(SkatService service, String message) {
        service.lastMessage = message;
    }

    static void setLastServerValue(SkatService service, Double value) {
        service.cachedDistance = value;
    }

    static void callScheduledUpdate(SkatService service) {
        service.notifyStatusListeners();
    }

    /**
     * Attaches the stored GlobalExtra to each extra with a non-zero id that has none yet; ids
     * missing from storage stay unattached.
     */
    public void fillOrderExtraPrices(Order order) {
        if (order.hasExtras()) {
            for (OrderExtra orderExtra: (List<OrderExtra>) order.getExtras()) {
                if (orderExtra.getExtraId() != 0) {
                    if (orderExtra.getGlobalExtra() == null) {
                        orderExtra.setGlobalExtra(getExtra(orderExtra.getExtraId()));
                    }
                }
            }
        }
    }

    /**
     * Taximeter listeners hear the order through onOrderAssigned; remote failures are dropped.
     */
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

    /**
     * The completion record uses the taximeter's current fare, distance, wait counter, state code
     * and a hex hash of the bill JSON, with i1 as the fifth field; orders without an id skip it.
     * Listeners then get the result.
     */
    public void notifyTaximeterResult(Order order, TaxometrResult result, int i1) {
        if (order != null && order.getId() != null) {
            // The trip's completion ($CMPLT: fare, distance, time, waiting, standing, the bill's
            // hash) is kept and sent until the server confirms it with CMPLTOK.
            eventLog.addCompletedOrder(String.valueOf(order.getId()), taximeter.getFare(), taximeter.getDistance(), taximeter.getWaitCounter(), i1, taximeter.getStateCode(), Integer.toHexString(taximeter.buildSummaryJson().hashCode()));
            eventLog.sendPendingCompletions();
        }
        ArrayList<TaximeterCallback> listeners = (ArrayList<TaximeterCallback>) orders.snapshotListeners();
        for (TaximeterCallback l : listeners) {
            try {
                l.onResultReady(order, result);
            } catch (RemoteException e) {
            }
        }
        orders.endBroadcast();
    }

    /**
     * Nothing is sent while the current order has no id. The data goes to taximeter listeners and
     * to sticky event 5.
     */
    public void sendTaximeterData(boolean inDistance, boolean inZone, float lastTariff, BigDecimal lastSpeed, int currentSegment, int distanceKm, String deliveryDistance, float deliveryZone, int lastLocationTime, int startLocation, boolean oldData, String freeParking, String taximeterActive, String takingtime) {
        Order order = orderHolder.currentOrder;
        if (order != null && order.getId() == null) {
            return;
        }
        // Rounded to 2 places and its unscaled digits kept: 12.345 rounds HALF_DOWN to 12.34 and
        // gives 1234.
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

    /**
     * Stored orders whose id is not in the list are deleted, then each listed order is saved and
     * the saved copies go to order-list listeners. The id check is a nested loop, so its cost
     * grows with both lists.
     */
    public void syncOrders(List rawList) {
        List localList = new ArrayList();

        List<OrderEntity> orders = (List<OrderEntity>) storage.generalStorage.getAll();

        for (OrderEntity order : orders) {
            boolean keep = false;
            for (Order o: (List<Order>) rawList) {
                if (o.getId().equals(order.orderId)) {
                    keep = true;
                    break;
                }
            }
            if (!keep) {
                storage.generalStorage.remove(order.getId());
            }
        }

        for (Order order : (List<Order>) rawList) {
            localList.add(storage.generalStorage.updateOrder(order));
        }

        notifyOrderList(localList);
    }

    /**
     * Shortcut for handleOrder with saving.
     */
    public void finishOrder(Order order) {
        handleOrder(order, true);
    }

    /**
     * Attaches extras, optionally saves, updates the fare, tells order listeners, emits non-sticky
     * event 10 and refreshes the new-order list.
     */
    public void handleOrder(Order order, boolean persist) {
        fillOrderExtraPrices(order);

        if (persist) {
            storage.generalStorage.updateOrder(order);
        }
        Order currentOrder = getActiveOrder();
        Order lastOrder = taximeter.getState().stand.order;
        // While the taximeter is counting, the active order takes its fare from the priced order
        if (taximeter.isActive() && currentOrder != null) {
            // The stand fare gets the priced order's markup, then this order's discount.
            if (currentOrder.getId().equals(order.getId()) && lastOrder != null) {
                order.setTotalFare(order.applyDiscount(lastOrder.applyMarkup(taximeter.getState().stand.fare)));
            }
        }

        ArrayList<OrderCallback> listeners = (ArrayList<OrderCallback>) orderCallbacks.snapshotListeners();
        for (OrderCallback l : listeners) {
            try {
                l.notifyOrder(order);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        orderCallbacks.endBroadcast();

        final Bundle bundle = new Bundle();

        bundle.putInt("orderId", order.getId());
        bundle.putParcelable("order", order);
        // Plain emit, so this event is not replayed to screens that listen later.
        stateBroadcaster.emit("SkatServiceState", 10, bundle);

        fetchAvailableOrders();
    }

    /**
     * True for any current order, including offers still waiting for the driver; getActiveOrder
     * excludes those.
     */
    public boolean hasActiveOrder() {
        return (orderHolder.currentOrder != null);
    }

    /**
     * Only while the taximeter is idle: a time-only record is sent with -time in the slot
     * sendTaximeterData fills with lastLocationTime, 30 giving -30.
     */
    public void reportPenalty(int time) {
        if (taximeter.isActive() == false) {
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
            stateBroadcaster.emitSticky("SkatServiceState", 5, bundle, true);
        }
    }

  /**
   * Looks the order up in storage and makes it active with auto-accept; unknown ids are logged and
   * ignored.
   */
  public void activatePendingOrder(int orderId) {
    Order order = storage.generalStorage.findOrderById(orderId);
    if (order == null) {
      LogUtils.logDebug("skat", "\u041f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u0432 \u0441\u043f\u0438\u0441\u043a\u0435");
      return;
    }
    setPendingOrder(order);
  }

  /**
   * Walks the offers, removing each one seen together with its reminder, until it finds one not
   * yet expired, which it returns; expired ones are discarded. With A expired and B valid, both go
   * and B is returned, while later entries stay. Mode 2 entries also pass null to listeners.
   */
  public PendingOrder pollPendingOrder() {
      if (activeRequests.isEmpty()) {
          return null;
      }
      synchronized (activeRequests) {
          final long now = System.currentTimeMillis();
          final List<Integer> toRemove = new ArrayList<Integer>();
          PendingOrder pendingOrder = null;
          for (Map.Entry<Integer, PendingOrder> entry : activeRequests.entrySet()) {
              PendingOrder p = entry.getValue();
              toRemove.add(entry.getKey());
              PendingOrderReminders.cancel(SkatService.this, entry.getKey());
              if (p.getMode() == 2) {
                notifyOrderStarted(null, 0);
              }
              if (p.getTimeoutTimestamp() >= now) {
                  pendingOrder = p;
                  break;
              }
          }
          for (Integer i : toRemove) {
              activeRequests.remove(i);
          }
          return pendingOrder;
      }
  }

  public void setPendingOrder(Order order) {
    LogUtils.logDebug("skat", "\u0423\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u043c \u0442\u0435\u043a\u0443\u0449\u0438\u0439 \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 \u0438\u0437 \u0430\u043a\u0442\u0438\u0432\u0438\u0442\u0438: " + order.getId());
    setActiveOrder(order, true);
  }

  /**
   * Type 100 uses the key "1002" and every other type "1000"; the notification id comes from key
   * and type.
   */
  public void sendSkatMessage(int type, String message) {
    String uid;
    if (100 == type) {
      uid = "1002";
    } else {
      uid = "1000";
    }
    int notifId = NotificationHelper.getNotificationId(uid, type);
    notifier.show(notifId, NotificationHelper.buildAlert(this, notifId, message));
  }

  /**
   * Suggests the nearest profile once per service life, and never during an order. isStarted is
   * set only when a listener is called or no switch is needed, so with no listeners it tries again
   * later.
   */
  public void proposeProfile() {
    if (isStarted ||
        profiles.size() == 0 ||
        orderHolder.currentOrder != null) {
      return;
    }
    List<Profile> profiles = getSortedProfiles();
    if (profiles.size() > 0) {
      Profile profile = profiles.get(0);
      if (profile.getDistance() != null && !profile.getId().equals(activeProfileId)) {
        LogUtils.logDebug("skat", "Propose: " + profile.getDistance().toString() + " " + profile.getName());
        for (StatusCallback listener : (ArrayList<StatusCallback>) connectionListeners.snapshotListeners()) {
          try {
            isStarted = true;
            listener.onMessageReceived(profile.getName(), profile.getId());
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        connectionListeners.endBroadcast();
      } else {
        isStarted = true;
      }
    }
  }

  /**
   * Mode 2 offers go to listeners first and get a reminder only if none took them; other modes
   * always get a reminder.
   */
  public void addPendingOrder(Order order, int type, long endTimestamp) {
    synchronized (activeRequests) {
      activeRequests.put(order.getId(), new PendingOrder(order, type, endTimestamp));
    }
    if (type == 2) {
      boolean avaitingStarted = notifyOrderStarted(order, endTimestamp);
      if (!avaitingStarted) {
        PendingOrderReminders.schedule(SkatService.this, order, endTimestamp, type);
      }
    } else {
      PendingOrderReminders.schedule(this, order, endTimestamp, type);
    }
  }

  /**
   * c1 is 0 or 1 for an active order, c2 adds the rejected-order list, c3 counts new orders: an
   * active order with two listed gives 1 and 3. blink is true whenever an order is active, since
   * c2 is then at least 1.
   */
  public void notifyStatusListeners() {
    ServiceInit.update(this);
    final int c1 = activeOrderCount();
    final int c2 = countAllOrders();
    final int c3 = storage.generalStorage.getNewOrders().size();
    String reservedOrderAddressTo = null;
    if (hasActiveOrder()) {
      // The first listed order's pickup address is passed when it is not the active order.
      Order r = storage.generalStorage.getRejectedOrders().isEmpty() ? null : new Order(storage.generalStorage.getRejectedOrders().get(0));
      if (r != null &&
          !r.getId().equals(orderHolder.getActiveOrderId())) {
        Place rFrom = r.getFrom();
        if (rFrom != null) {
          reservedOrderAddressTo = rFrom.formatAddress(this);
        }
      }
    }
    for (StatusCallback listener : (ArrayList<StatusCallback>) connectionListeners.snapshotListeners()) {
      boolean blink = c1 > 0 && c2 > 0;
      try {
        listener.onTariffChanged(c2, c3, blink, reservedOrderAddressTo);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    connectionListeners.endBroadcast();
  }

  public void notifyRate(int fromRateId, Rate toRate) {
    for (TaximeterCallback listener : (ArrayList<TaximeterCallback>) orders.snapshotListeners()) {
      try {
        listener.onRateChanged(fromRateId, toRate);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    orders.endBroadcast();
  }

  /**
   * Runs only with a client, no current order, autoreg required or enabled and activated, and a
   * fix. Non-manual runs within 60 s of the last are skipped: 30 s after is skipped, 61 s runs.
   */
  public void checkAutoReg(boolean manual) {
    if (connection == null) {
      return;
    }
    if (orderHolder.currentOrder != null) {
      return;
    }
    // проверяем, включена ли авторегистрация
    boolean autoreg_required = prefs.getString("autoreg_required", "0").equals("1");
    boolean enabled = prefs.getString("autoreg_enable", "0").equals("1");
    boolean activated = prefs.getBoolean("autoreg_activated", false);
    if (!autoreg_required && !(enabled && activated)) {
      return;
    }
    if (lastLocation == null) {
      LogUtils.logDebug("skat", "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442 \u043d\u0430 \u0432\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u0435 \u0432 \u0440\u0430\u0439\u043e\u043d\u044b \u043d\u0435 \u0431\u0443\u0434\u0435\u0442 \u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u0430: \u043d\u0435\u0442 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442");
      return;
    }
    // проверяем, не прошло ли слишком мало времени
    Date now = new Date();
    long diff = 0;
    if (lastAutoRegTime != null) {
      diff = now.getTime() - lastAutoRegTime.getTime();
    }
    if (!manual) {
      if (lastAutoRegTime != null) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        if (seconds <= autoRegIntervalSeconds) {
          return;
        }
      }
    }
    LogUtils.logDebug("skat", "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442 \u043d\u0430 \u0432\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u0435 \u0432 \u0440\u0430\u0439\u043e\u043d\u044b");
    // проверяем, попадают ли координаты в районы
    synchronized (regionPolygons) {
      if (regionPolygons != null) {
        for (RegionPolygon polygon : regionPolygons) {
          boolean pointInPolygon = polygon.containsPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
          if (!pointInPolygon) {
            continue;
          }
          LogUtils.logDebug("skat", String.format("\u0415\u0441\u0442\u044c \u0432\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u0435 \u0432 \u0440\u0435\u0433\u0438\u043e\u043d %s", polygon.getId()));
          if (currentRegionId != null && currentRegionId.equals(polygon.getId())) {
            continue;
          }
          // $AUTOREG carries latitude first, unlike $GPS, and goes out for each containing polygon
          // except the current region.
          connection.sendPacket(String.format(Locale.ENGLISH, "$AUTOREG;%f;%f", lastLocation.getLatitude(), lastLocation.getLongitude()));
        }
      }
    }
    // The time is stored even when no polygon matched, so the next non-manual check waits again.
    lastAutoRegTime = now;
  }

  /**
   * After this, dispatchProfile does nothing until a new REQUEST_SESSION_INIT.
   */
  public void clearCache() {
    lastMessage = null;
    cachedDistance = null;
    cachedProfile = null;
  }

  /**
   * Acts only when the car has arrived (11), the taximeter is idle and a status is known: the
   * order moves to 7, the server is told and the taximeter starts from zero.
   */
  public void startWaitMode() {
    synchronized (orderHolder) {
      if (!hasActiveOrder()) {
        return;
      }
      LogUtils.logDebug("skat", "\u041a\u043b\u0438\u0435\u043d\u0442 \u043d\u0435 \u0432\u044b\u0445\u043e\u0434\u0438\u0442. \u0417\u0430\u043a\u0430\u0437: " + orderHolder.currentOrder.getId() + " status: " + currentOrderStatus);
      if (currentOrderStatus == null) {
        return;
      }
      if (taximeter.isActive()) {
        LogUtils.logDebug("skat", "\u0422\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440 \u0443\u0436\u0435 \u0437\u0430\u043f\u0443\u0449\u0435\u043d, \u0438\u0433\u043d\u043e\u0440\u0438\u0440\u0443\u0435\u043c");
        return;
      }
      if (currentOrderStatus == 11) {
        LogUtils.logDebug("skat", "\u0417\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u043c \u0440\u0435\u0436\u0438\u043c \u043e\u0436\u0438\u0434\u0430\u043d\u0438\u044f");
        setStatus(7);
        orderHolder.currentOrder.setStatus(7);
        // currentOrderStatus is 7 here, since setStatus just stored it.
        sendCommand(String.format(Locale.ENGLISH, "$ORDST;%s;%s", orderHolder.currentOrder.getId(), currentOrderStatus));
        orderHolder.saveState();
        taximeter.startOrderWithReset(orderHolder.currentOrder, true, true);
        try {
          notifyOrderChanged(orderHolder.currentOrder);
        } catch (Exception re) {
          re.printStackTrace();
        }
      }
    }
  }

  public void removeNotification(int id) {
    notifier.cancel(id);
  }

  /**
   * Negative ids are ignored. The order is removed locally before UNBINDORD is sent, and a null
   * message in the reply shows a toast.
   */
  public void unbindOrder(int orderId) {
    if (orderId < 0) {
      return;
    }
    storage.generalStorage.remove(orderId);
    try {
      requestCommand("UNBINDORD", String.valueOf(orderId), new MessageSender() {
        @Override
        public void sendWithRecipients(String sender, String message, List recipients) {
          if (message == null) {
            Toast.makeText(SkatService.this, getString(R.string.order_status_completed), Toast.LENGTH_LONG).show();
          }
        }
      });
    } catch (NullPointerException ignored) {
    }
  }

  /**
   * The reminder is cancelled even when the id has no offer; a mode 2 offer also passes null to
   * listeners.
   */
  public PendingOrder removePendingOrder(Integer orderId) {
      if (activeRequests.isEmpty()) {
          return null;
      }
      synchronized (activeRequests) {
          PendingOrderReminders.cancel(this, orderId);
          if (activeRequests.containsKey(orderId)) {
            PendingOrder p = activeRequests.remove(orderId);
            if (p != null
                    && p.getMode() == 2) {
              notifyOrderStarted(null, 0);
            }
            return p;
          }
          return null;
      }
  }

  public boolean isCurrentOrderReserved() {
    synchronized (orderHolder) {
      Order current = orderHolder.currentOrder;
      return current != null && current.isReserved();
    }
  }

  /**
   * The field is read once, so a disconnect that nulls it between the check and the send does not
   * reach this call.
   */
  public void sendCommand(String cmd) {
    SkatClient client = connection;
    if (client != null) {
      client.sendPacket(cmd);
    }
  }

  /** Sends the command with the last known position (longitude;latitude) appended when there is one. */
  void sendCommandWithLocation(String cmd) {
    Location location = lastLocation;
    sendCommand(location == null ? cmd : cmd + ";" + location.getLongitude() + ";" + location.getLatitude());
  }

  /**
   * A new location listener gets the fix flag, counts and satellites on the main thread without
   * waiting for the next update.
   */
  void postCallback(final LocationCallback callback) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          callback.notifyLocationStatus(isSuspended(), getUsedSatelliteCount(SkatService.this), getSatelliteCount(SkatService.this));
          callback.notifySatellites(new ArrayList<>(getSatelliteList(SkatService.this)));
        } catch (RemoteException re) {
          re.printStackTrace();
        }
      }
    });
  }

  /**
   * Подключение к серверу выполняется в отдельном потоке; если поток уже запущен, ничего не делаем.
   */
  public void connect() {
    if (connectionThread != null) {
      LogUtils.logDebug("skat", "\u041f\u043e\u0442\u043e\u043a \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u0443\u0436\u0435 \u0437\u0430\u043f\u0443\u0449\u0435\u043d!");
      return;
    }
    // Set before the thread starts, so a failed or closed connection is retried.
    reconnectRequested.set(true);

    connectionThread = new Thread() {
      @Override
      public void run() {
        LogUtils.logDebug("skat", "run connection thread");
        try {
          if (!connection.connect()) {
            relayPostLogMessage(SkatService.this, "Inconsistency in Skatable.doConnect()");
          }
        } catch (SkatException ex) {
          String msg = ex.getLocalizedMessage();
          if (ex.getCause() != null) {
            msg += "\n" + ex.getCause().getLocalizedMessage();
          }
          relayPostLogMessage(SkatService.this, msg);
          relayLogDebug(SkatService.this, "SkatException in doConnect():");
          ex.printStackTrace();
        } catch (Exception e) {
          relayLogDebug(SkatService.this, "SkatException in doConnect(): " + e.getLocalizedMessage());
          String m = e.getLocalizedMessage();
          relayPostLogMessage(SkatService.this, m);
        } finally {
          setConnectionThread(SkatService.this, null);
        }
      }
    };
    connectionThread.start();
    setState(1);
  }

  /**
   * A new status listener gets the fix flag, counts and connection state on the main thread.
   */
  void postServiceCallback(final StatusCallback callback) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          callback.onDoorStateChanged(isSuspended(), getUsedSatelliteCount(SkatService.this), getSatelliteCount(SkatService.this));
          callback.onStatusCode(serviceState);
        } catch (RemoteException re) {
          re.printStackTrace();
        }
      }
    });
  }

  /**
   * Stops reconnects first, so the close below does not schedule one; then closes and drops the
   * client and leaves the foreground. sendCommand does nothing until login creates a new client.
   */
  public void disconnect() {
    LogUtils.logDebug("skat", "doDisconnect");
    reconnectRequested.set(false);
    if (connectionThread != null) {
      try {
        connectionThread.interrupt();
      } catch (NullPointerException ignored) {
        ignored.printStackTrace();
      } finally {
        connectionThread = null;
      }
    }
    if (connection != null) {
      connection.close();
    }
    LogUtils.logDebug("skat", "skat disconnect success");
    connection = null;
    ServiceInit.stop(this);
    stopForeground(true);
  }

  /**
   * The holder keeps the new tariff and the server is told with $CHRATE; nothing happens without a
   * current order.
   */
  public void changeRate(Integer rateId) {
    synchronized (orderHolder) {
      if (hasActiveOrder()) {
        orderHolder.setOrderState(rateId);
        orderHolder.saveState();
        sendCommand(String.format(Locale.ENGLISH, "$CHRATE;%s;%s", orderHolder.currentOrder.getId(), rateId));
      }
    }
  }

  public String sendCommandWithAck(String cmd, String data) {
    return sendRawCommand(cmd, data, true);
  }

  /**
   * Unlike the PROFILESTATUS path, a name is sent only for ids above 0; a suggestion may follow.
   */
  public void broadcastState() {
    boolean hasProfiles = profiles.size() > 1;
    Profile p = null;
    String pName = null;
    if (activeProfileId > 0) {
      p = (Profile) profilesById.get(activeProfileId, null);
      if (p != null) {
        pName = p.getName();
      }
    }
    Bundle b = new Bundle();
    b.putString("profile", p != null ? p.toJson().toString() : null);
    b.putString("profileName", pName);
    b.putBoolean("profileChangeEnabled", hasProfiles);
    stateBroadcaster.emitSticky("SkatServiceState", 3, b, true);
    proposeProfile();
  }

  /**
   * Sends three chunks: sequence, command and data. Without ack the sequence is empty, so
   * GETPROFILESTATUS sends ["", "GETPROFILESTATUS", ""]. Returns the sequence, or null without a
   * client.
   */
  public String sendRawCommand(String cmd, String data, boolean hasAck) {
    if (connection == null) {
      return null;
    }
    String seq = "";
    if (hasAck) {
      seq = clock.next(cmd);
    }
    List<String> chunks = new ArrayList<>();
    chunks.add(seq);
    chunks.add(cmd);
    chunks.add(data);
    connection.sendCommand("", chunks.toArray(new String[0]));
    return seq;
  }

  /**
   * Statuses 1 and 5 are offers not yet taken and give null; a null status counts as 0, so such an
   * order is returned.
   */
  public Order getActiveOrder() {
    Order current = orderHolder.currentOrder;
    if (current == null) {
      return null;
    }
    int state = 0;
    if (current.getStatus() != null) {
      state = current.getStatus();
    }
    if (state != 5 && state != 1) {
      return current;
    }
    return null;
  }

  /**
   * Uses the client directly, so it needs a live connection.
   */
  public void requestCommand(String cmd, String aid, MessageSender callback) {
    connection.sendStringRequest(cmd, aid, callback);
  }

  public int activeOrderCount() {
    return getActiveOrder() != null ? 1 : 0;
  }

  public void requestJson(String cmd, JSONObject json, MessageSender callback) {
    connection.sendJsonRequest(cmd, json, callback);
  }

  /**
   * Any error clears the fix flag and unpauses the taximeter; code 1 replaces the source with the
   * platform provider at gpsIntervalMs.
   */
  @Override
  public void onStatusChanged(int errCode) {
    LogUtils.logDebug("SkatService", String.format("location error: %d", errCode));
    if (isSuspended()) {
      setSuspended(false);
      taximeter.setPaused(false);
    }
    if (errCode == 1) {
      apiClient.stop();
      apiClient = LocationProviderFactory.createNativeProvider(getApplicationContext(), this);
      apiClient.setInterval(gpsIntervalMs);
    }
  }

  /**
   * The active order, 0 or 1, plus the rejected-order list.
   */
  public int countAllOrders() {
    return activeOrderCount() + storage.generalStorage.getRejectedOrders().size();
  }

  public void trackCurrentOrder() {
    sendTrack(orderHolder.currentOrder);
  }

  @Override
  public void onStarted2() {
    resetSatelliteStatus("GNSS started; waiting for satellite status");
  }

  /**
   * The start point falls back from lastLocation to the network fix, then to the system's last GPS
   * and network fixes when permission is held. Distances in metres are set on the shared Profile
   * objects; profiles without one sort first, the rest nearest first.
   */
  public List<Profile> getSortedProfiles() {
    Location fromLocation = lastLocation != null ? lastLocation : previousLocation;
    if (fromLocation == null &&
            (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
      fromLocation = apiClient.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }
    if (fromLocation == null &&
            (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
      fromLocation = apiClient.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    if (fromLocation == null) {
      LogUtils.logDebug("skat", "Location unknown");
    } else {
      LogUtils.logDebug("skat", "Location: " + fromLocation.toString());
    }
    List<Profile> sorted = new ArrayList<>(profiles);
    for (Profile p : sorted) {
      Location to = new Location("");
      to.setLatitude(p.getLatitude());
      to.setLongitude(p.getLongitude());
      p.setDistance(fromLocation != null ? Double.valueOf(fromLocation.distanceTo(to)) : null);
    }
    // профили без расстояния идут первыми
    Collections.sort(sorted, new Comparator<Profile>() {
      @Override
      public int compare(Profile lhs, Profile rhs) {
        if (lhs.getDistance() == null && rhs.getDistance() == null) {
          return 0;
        }
        if (lhs.getDistance() == null && rhs.getDistance() != null) {
          return -1;
        }
        if (lhs.getDistance() != null && rhs.getDistance() == null) {
          return 1;
        }
        return lhs.getDistance().compareTo(rhs.getDistance());
      }
    });
    return sorted;
  }

  /**
   * Sends id, longitude, latitude, taximeter state, speed, bearing, distance, wait counter,
   * waiting time, state code and fare; %d needs an integral distance and Locale.ENGLISH keeps '.'
   * decimals.
   */
  public void sendTrack(Order o) {
    if (o == null) {
      return;
    }
    sendCommand(String.format(Locale.ENGLISH, "$TRACK;%s;%f;%f;%s;%f;%f;%d;%s;%s;%s;%s",
        o.getId(), lastLocation.getLongitude(), lastLocation.getLatitude(),
        taximeter.getState(),
        lastLocation.getSpeed(), lastLocation.getBearing(),
        taximeter.getDistance(), taximeter.getWaitCounter(), taximeter.getWaitingTime(), taximeter.getStateCode(), taximeter.getFare()));
  }

  /**
   * Shows the GPS-off notification while location is disabled and removes it once enabled.
   */
  @Override
  public void onGnssChanged() {
    if (GpsSource.isEnabled(this)) {
      GpsNotifications.cancel(this);
    } else {
      GpsNotifications.show(this);
    }
  }

  /**
   * Detailed form: titles with their descriptions.
   */
  public List<String> getBanReasons() {
    return buildBanList(true);
  }

  public void updateOrder(Order order) {
    setActiveOrder(order, false);
  }

  @Override
  public void onStopped2() {
    resetSatelliteStatus("GNSS stopped");
  }

  /**
   * Maps each key to its title. Detailed gives "title: description", admin puts its description in
   * a separate entry, and no description gives the title alone; short mode keeps known titles
   * only. {"balance":"overdue"} detailed gives the balance title followed by ": overdue".
   */
  public List<String> buildBanList(boolean detailed) {
    List<String> res = new ArrayList<>();
    Iterator<String> it = banReasons.keySet().iterator();
    while (it.hasNext()) {
      String reason = it.next();
      String reasonTitles = "";
      switch (reason) {
        case "order_reject":
          reasonTitles = getString(R.string.ban_by_order_reject);
          break;
        case "photo_report":
          reasonTitles = getString(R.string.ban_by_photo_report);
          break;
        case "work_time":
          reasonTitles = getString(R.string.ban_by_work_time);
          break;
        case "reserved_orders_ban":
          reasonTitles = getString(R.string.ban_by_reserved_orders_ban);
          break;
        case "balance":
          reasonTitles = getString(R.string.ban_by_balance);
          break;
        case "admin":
          reasonTitles = getString(R.string.ban_by_admin);
          break;
        case "prepaid":
          reasonTitles = getString(R.string.ban_by_prepaid);
          break;
        case "rating":
          reasonTitles = getString(R.string.ban_by_rating);
          break;
      }
      if (!detailed) {
        if (!AppUtils.isBlank(reasonTitles)) {
          res.add(reasonTitles);
        }
        continue;
      }
      String reasonDescription = banReasons.get(reason);
      if (!AppUtils.isBlank(reasonDescription)) {
        if (!reason.equals("admin")) {
          res.add(reasonTitles + ": " + reasonDescription);
        } else {
          res.add(reasonTitles + ":");
          res.add(reasonDescription);
        }
      } else {
        res.add(reasonTitles);
      }
    }
    return res;
  }

    /**
     * The same ServiceBinder is returned to every client.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return orderHandler;
    }

    /**
     * Posts the toast to the main thread, so any thread may call it.
     */
    public void showToast(final String msg, final boolean longView)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), msg, longView ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Null clears the holder. With the taximeter running, any other order is rejected as BUSY_SAO.
     * Otherwise the order replaces the holder's, timers follow its status, the server gets $RCV
     * unless auto-accepted, the tariff is applied, an offer is shown and spoken, and timers for
     * 10, 11, 60 and 2 resume from saved times.
     */
    public void setActiveOrder(Order order, boolean autoAccept)
    {
        LogUtils.logDebug("skat", "Установка активного заказа");
        if(order == null) {
            orderHolder.clearOrder();
            return;
        }
        // Offer timeout in seconds from timeselect_timeout, 15 by default.
        int timeout = Integer.parseInt(prefs.getString("timeselect_timeout", "15"));

        // An unassigned order is marked offered (5) and broadcast before anything else.
        if(!order.isAssigned()) {
            order.setStatus(5);
            finishOrder(order);
        }

        final Integer orderId = order.getId();
        Integer status = order.getStatus();
        Rate rate = order.getRate();

        this.awaitingOrder = false;

        if (taximeter.isActive())
        {
            LogUtils.logDebug("skat", "Запущен таксометр, игнорируем заказ");
            // Если заказ уже активный, то ничего не делаем

            if(!orderId.equals(orderHolder.getActiveOrderId())) {
                LogUtils.logDebug("skat", "Отклоняем заказ [C]");
                if (!autoAccept)
                    sendCommand("$RCV;" + orderId);
                if (lastLocation != null) {
                    sendCommand(String.format(Locale.ENGLISH, "$RJCT;%s;BUSY_SAO;%f;%f", orderId, lastLocation.getLongitude(), lastLocation.getLatitude()));
                } else {
                    sendCommand(String.format(Locale.ENGLISH, "$RJCT;%s;BUSY_SAO", orderId));
                }

                if (orderHolder.currentOrder.hasPositiveId()) {
                    sendSkatMessage(102, String.format(
                            getString(R.string.already_on_order),
                            order.getId(), orderHolder.currentOrder.getId()));
                    LogUtils.logWarning("SkatService", String.format(Locale.US,
                            "Reject booking #%d. Because #%d already active",
                            order.getId(), orderHolder.currentOrder.getId()));
                    LogUtils.logError("SkatService", "Reject booking, because has active booking");
                }
            }

            return;
        }

        queuePosition = null;
        currentRegionId = null;

        synchronized (orderHolder) {
            orderHolder.dropOrder();
            orderHolder.setCurrentOrder(order);

            if (order.isAssigned()) {
                LogUtils.logDebug("skat", "Заказ уже подтвержден, таймер не запускаем");

                // An assigned order with no status or an offer status moves to 2; arrived states 3
                // and 11 put the holder at the place.
                if (orderHolder.currentOrder.getStatus() == null || orderHolder.currentOrder.getStatus() == 5 || orderHolder.currentOrder.getStatus() == 1)
                    setStatus(2);

                if (orderHolder.currentOrder.getStatus() != null &&
                    (orderHolder.currentOrder.getStatus() == 3 ||
                     orderHolder.currentOrder.getStatus() == 11)
                ) orderHolder.arrivePlace();
            } else {
                orderHolder.autostartPending = false;
                orderHolder.startTimer(timeout);
                orderHolder.resumeTimer();
                orderHolder.leavePlace();
            }

            orderHolder.saveState();

            if (!autoAccept) sendCommand("$RCV;" + orderId);

            if(order.getWaypoints() != null)
            {
                JSONArray waypointsArray = new JSONArray();
                for (Place waypoint : (List<Place>) order.getWaypoints())
                    waypointsArray.put(waypoint.toJson());
            }

            applyRate(rate);

            // The order then takes the taximeter's rate instance, the one the taximeter prices
            // with.
            order.setRate(taximeter.getCurrentRate());

            finishOrder(order);
            fillOrderExtraPrices(order);

            // status was read before the holder changed, so an unassigned order, just set to 5, is
            // offered here.
            if(!CodePredicates.isNotStatusOneOrFive(status)) {
                askOrder(order);
                final String description = order.getDescription(this);
                notificationHelper.cacheSpeech(description);
                soundPlayer.playSoundThen("orderSound", () -> notificationHelper.speak(description));
            }

            status = orderHolder.currentOrder.getStatus();

            if(status != null){
                if (status == 10 ||
                    status == 11) {
                    DateTime now = DateTime.now();

                    // Free waiting continues from the arrival time: freeTimeout 10 and arrival 4
                    // minutes ago give 600 - 240 = 360 s.
                    if (status == 11) {
                        int elapsed = Seconds.secondsBetween(new DateTime(orderHolder.currentOrder.getDelivered()), now).getSeconds();
                        orderHolder.startTimer(freeTimeout * 60 - elapsed);
                        orderHolder.arrivePlace();
                    }

                    if (status == 10) {
                        // Without bind minutes the timer starts at minus the elapsed seconds.
                        int elapsed = Seconds.secondsBetween(new DateTime(orderHolder.currentOrder.getDeliveryReported()), now).getSeconds();

                        if (orderHolder.currentOrder.getBindMinutes() != null) {
                            orderHolder.startTimer(orderHolder.currentOrder.getBindMinutes() * 60 - elapsed);
                        } else {
                            orderHolder.startTimer(-elapsed);
                        }
                    }

                    orderHolder.resumeTimer();
                    soundPlayer.playSound("sound:order:confirmed");
                }

                // Confirmed orders resume the bind countdown: 10 minutes confirmed 3 minutes ago
                // give 600 - 180 = 420 s.
                if ((status == 60 || status == 2)
                    && orderHolder.currentOrder.getConfirmed() != null
                    && orderHolder.currentOrder.getBindMinutes() != null
                ) {
                    DateTime now = DateTime.now();
                    int elapsed = Seconds.secondsBetween(new DateTime(orderHolder.currentOrder.getConfirmed()), now).getSeconds();
                    orderHolder.startTimer(orderHolder.currentOrder.getBindMinutes() * 60 - elapsed);
                    orderHolder.resumeTimer();
                    soundPlayer.playSound("sound:order:confirmed");
                }
            }

        }
    }

    /**
     * Counts satellites used in the fix, stores a copy and the time, restarts the 15 s timeout and
     * notifies listeners: 8 seen with 5 used gives 5 of 8.
     */
    @Override
    public void onSatellitesChanged(List satellites) {
        int used = 0;
        for (GpsSatellite s : (List<GpsSatellite>) satellites) if (s.isUsedInFix()) used++;
        satelliteList = Collections.unmodifiableList(new ArrayList<>(satellites));
        satelliteCount = satellites.size();
        usedSatelliteCount = used;
        lastFixTime = SystemClock.elapsedRealtime();
        handler.removeCallbacks(satelliteTimeoutTask);
        handler.postDelayed(satelliteTimeoutTask, 15000);
        notifyListenersAndClear();
        broadcastRegions();
    }

    /**
     * A blank or missing "user" leaves null, and the preference is read again on the next call.
     */
    public User getCurrentUser()
    {
        if (currentUser == null) {
            String userStr = prefs.getString("user", null);
            if (!AppUtils.isBlank(userStr))
                currentUser = new User(userStr);
        }
        return currentUser;
    }

    /**
     * A null content means success: the id is stored and state broadcast. A ProfileException with
     * a recipient shows its first entry; other errors show a generic message.
     */
    public void setProfile(final int id) {
        connection.sendNumberRequest("SETPROFILE", id, new MessageSender() {
            @Override
            public void sendWithRecipients(String name, String content, List recipients) {
                if (content == null) {
                    activeProfileId = id;
                    broadcastState();
                } else {
                    LogUtils.logError("skat", String.format("%s %s", content, recipients));
                    String message = getString(R.string.profile_change_error);
                    if (content.equals("ProfileException") && recipients.size() > 0)
                        message = (String) recipients.get(0);
                    showToast(message, false);
                }

            }
        });
    }

    /**
     * Builds a GlobalExtra from the stored row, or returns null when there is none.
     */
    public synchronized GlobalExtra getExtra(int extra_id) {
        FilterEntity extra = (FilterEntity) storage.extras.get(extra_id);
        if (extra == null) return null;
        GlobalExtra globalExtra = new GlobalExtra(extra);
        return globalExtra;
    }

    /**
     * Resets the taximeter before applying, so counters from a previous order are gone, and
     * freeTimeout follows the new rate. A null rate leaves the taximeter untouched.
     */
    public void applyRate(Rate rate)
    {
        if (rate == null) {
            LogUtils.logError("skat", "Тариф отсутсвует");
            return;
        }

        taximeter.reset();
        taximeter.applyRate(rate);
        freeTimeout = taximeter.getFreeTimeout();
    }

    public synchronized List<GlobalExtra> getExtras() {
        List<GlobalExtra> extrasList = new ArrayList<>();
        List<FilterEntity> extras = storage.extras.getAll();
        if (extras == null) return extrasList;

        for (FilterEntity extra : extras) {
            extrasList.add(new GlobalExtra(extra));
        }
        return extrasList;
    }

    /**
     * Replaces the reasons. Null or empty values just republish state; otherwise the text and the
     * detailed list go out as alert 101, one reason per line. A null JSON value keeps its title
     * without a description.
     */
    public void setExtraValues(String text, JSONObject values) {
        banReasons.clear();
        if (values == null || values.length() == 0) {
            ServiceInit.publish(this);
            return;
        }

        try {
            Iterator<String> iter = values.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                banReasons.put(key, values.isNull(key) ? null : values.getString(key));
            }
        } catch (JSONException ignored) {

        }

        ServiceInit.publish(this);
        sendSkatMessage(101, text + "\n" + AppUtils.join(buildBanList(true), "\n"));
    }

    public boolean isSuspended() {
        return isRunning;
    }

    /**
     * Stores and publishes the state, then tells each status listener.
     */
    public void setState(int state) {
        serviceState = state;
        ServiceInit.publish(this);
        for (StatusCallback cb : (ArrayList<StatusCallback>) connectionListeners.snapshotListeners())
        {
            try
            {
                cb.onStatusCode(state);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        connectionListeners.endBroadcast();
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Storage is cleared before parsing, so bad JSON leaves no extras or only those before the
     * error. An extra with a rate id takes that rate's fare as its price when found.
     */
    public synchronized void loadExtras(String json) {
        storage.extras.clear();
        try {
            JSONArray array = new JSONArray(json);
            for (int index = 0; index < array.length(); index++) {
                GlobalExtra extra = new GlobalExtra(array.getJSONObject(index));
                Rate priceRate = extra.getRateId() != null ? taximeter.findRate(extra.getRateId()) : null;
                if (priceRate != null && priceRate.getFare() != null) {
                    extra.setPrice(priceRate.getFare());
                }
                storage.extras.save(extra.data);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns versionName, the app version from onCreate.
     */
    public String getBalance() {
        return versionName;
    }

    /**
     * Stores the flag and tells status and location listeners.
     */
    public void setSuspended(boolean suspended) {
        isRunning = suspended;
        notifyListenersAndClear();
    }

    /**
     * chat.reply goes to chat handling, notify.hide cancels a notification, and order.dismiss
     * drops the offer and sends $RJCT; other actions are ignored.
     */
    public void handleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("chat.reply")) {
                    chatCallbacks.handleReply(intent);
                }
                if (action.equals("notify.hide")) {
                    int notifyId = intent.getIntExtra("notify.id", -1);
                    notifier.cancel(notifyId);
                }
                if (action.equals("order.dismiss")) {
                    int dismissedId = intent.getIntExtra("order.order_id", -1);
                    OrderNotifier.dismiss(this, dismissedId);
                    removePendingOrder(dismissedId);
                    try {
                        orderHandler.rejectOrder(dismissedId);
                    } catch (RemoteException ignored) {
                    }
                }
            }
        }
    }

    public boolean hasPendingRequests() {
        return !activeRequests.isEmpty();
    }

    public boolean hasFeature(String feature) {
        return features.contains(feature);
    }

    /**
     * Lines are joined without separators, which keeps one-line JSON intact. extrasRequested is
     * cleared only after a successful load, so SID still asks otherwise.
     */
    protected void loadExtrasFile() {
        LogUtils.logInfo("skat", "Загружаем допы");
        BufferedReader reader = null;
        String content;
        try {
            reader = new BufferedReader(new InputStreamReader(openFileInput("extras"), "UTF-8"));
            String line;
            StringBuilder builder = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            content = builder.toString();
        }
        catch(FileNotFoundException ex)
        {
            LogUtils.logInfo("skat", "Нет сохраненных допов");
            return;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            LogUtils.logInfo("skat", "Ошибка при загрузке допов");
            return;
        }
        finally {
            if(reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    LogUtils.logInfo("skat", "Ошбика при закрытии файла полигонов");
                    // A failed close ends loading here
                    return;
                }
            }
        }

        loadExtras(content);

        extrasRequested = false;
    }

    /**
     * The list is cleared before reading; a missing file leaves it empty and SID requests
     * templates.
     */
    protected void loadSmsTemplates() {
        LogUtils.logInfo("skat", "Загружаем шаблоны сообщений");
        smsTemplates.clear();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(openFileInput("smstemplates"), "UTF-8"));
            String line;

            while ((line = reader.readLine()) != null) {
                smsTemplates.add(line);
            }

        }
        catch(FileNotFoundException ex)
        {
            LogUtils.logInfo("skat", "Нет сохраненных шаблона сообщений");
            return;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            LogUtils.logInfo("skat", "Ошибка при загрузке шаблона сообщений");
            return;
        }
        finally {
            if(reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    LogUtils.logInfo("skat", "Ошбика при закрытии файла шаблона сообщений");
                    // A failed close ends loading here
                    return;
                }
            }
        }

        LogUtils.logInfo("skat", "Шаблоны сообщения загружены успешно");
        autoStart = false;
    }

    @Override
    public void onCreate() {
        // prefs is assigned and the locale applied before super.onCreate, so resources use the
        // saved language.
        LocaleUtils.applyLanguage(this, (this.prefs = App.getPreferences(this)).getString("locale", LocaleUtils.getSupportedLanguage(this)));
        super.onCreate();
        CrashReports.initCrashReporting(this);
        LogUtils.logDebug("SkatService", "SkatService onCreate");
        ServiceInit.init(this);
        this.createOrderHandler();
        this.apiClient = LocationProviderFactory.create(this, this);
        this.gpsStatusMonitor = new GpsStatusMonitor(this, this);
        this.gpsSource = new GpsSource(this, this);
        this.soundPlayer = new SoundPlayer(this);
        this.stateBroadcaster = new EventManager();
        this.notifier = new NotificationManager2(this, this.stateBroadcaster, this.soundPlayer);
        onPreOrdersChanged(0);
        this.notificator = new TaximeterNotStartedNotificator(this, this.stateBroadcaster, this.soundPlayer);
        try {
            // Type 1 is PARTIAL_WAKE_LOCK, keeping the CPU running with the screen off.
            this.wakeLock = ((PowerManager)this.getSystemService("power")).newWakeLock(1, "skat:gps_service");
            this.wakeLock.acquire();
        } catch (Exception e) {
            LogUtils.logWarning("SkatService", "Wake lock error");
        }

        this.storage = AppStorage.getInstance(this.getApplicationContext());
        this.geocoder = new Geocoder(this.getBaseContext(), Locale.ENGLISH);
        this.locationTask = new LocationAddressTask();
        this.chatCallbacks = new ChatCallbackHandler(this, this.storage);
        this.registerPreferenceListener();

        try {
            this.versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // "0" is the default, so a missing uuid gets a new random one that is saved.
        if ((this.deviceUuid = this.prefs.getString("uuid", "0")).equals("0")) {
            LogUtils.logDebug("skat", "идентификатора устройства нет, создаем");
            this.deviceUuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putString("uuid", this.deviceUuid);
            editor.apply();
        }

        this.freeTimeout = Integer.valueOf(this.prefs.getString("free_timeout", "10"));
        this.newResordProtocol = this.prefs.getString("new_resord_protocol", "0").equals("1");
        LogUtils.logDebug("skat", "Идентификатор устройства UUID " + this.deviceUuid);
        LogUtils.logDebug("skat", "Инициализируем таксометр");
        // The taximeter must exist before the holder is restored, since a saved order restores
        // taximeter state.
        this.taximeter = new Taxometr(this);
        // The new holder is locked while a saved order is restored; status 4 means the trip was
        // running, so the taximeter restarts.
        synchronized (this.orderHolder = new OrderStateController(this, this.storage)) {
            if (this.hasActiveOrder()) {
                LogUtils.logDebug("skat", String.format(
                    "Был сохранен заказ %s. Статус %d", orderHolder.currentOrder.getId(), orderHolder.currentOrder.getStatus()
                ));
                OrderStateController holder = this.orderHolder;
                this.orderStage = holder.currentPage;
                this.currentOrderStatus = holder.currentOrder.getStatus();
                LogUtils.logDebug("skat", "Order is active. Loading Taxometr state");
                this.taximeter.restoreState();
                Integer status = this.currentOrderStatus;
                if (status != null && status.intValue() == 4) {
                    LogUtils.logDebug("skat", "Order is IN_PROCESS, starting Taxometr");
                    this.taximeter.startOrder(this.orderHolder.currentOrder, false);
                }
            }
        }
        LogUtils.logDebug("skat", "Загружаем стоянки");
        // Each missing file sets a flag that makes SID request that data.
        this.regionsRequested = !this.loadRegions();
        if (!this.taximeter.loadRates()) {
            LogUtils.logInfo("skat", "Загрузить тарифы не удалось");
            this.tariffsMissing = true;
        } else {
            LogUtils.logInfo("skat", "тарифы загружены успешно");
            ratesData = this.taximeter.savedRatesState;
        }

        if (!this.taximeter.regionTracker.load()) {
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
        this.onTheRunManager = new OrderOnTheRunManager(this, this.storage);
        this.notificationHelper = new SpeechHelper(this, this.soundPlayer);
        this.createConnection();
        // gps_interval in seconds becomes milliseconds: "30" gives 30000.
        this.gpsIntervalMs = Integer.parseInt(this.prefs.getString("gps_interval", "30")) * 1000;
        this.timer = new Timer();
        this.timer.schedule(new GpsTrackingTask(), this.gpsIntervalMs.intValue(), this.gpsIntervalMs.intValue());
        ServiceInit.init(this);
        this.overlay = new OverlayUtils(this);
        CommandBus.register(this, this);
        this.disableAutoregInButtonMode();
        // The receiver runs on the main looper. Each callback gets its own try/catch so one
        // failing listener does not stop the rest. endBroadcast must always follow
        // snapshotListeners, even after exceptions.
        this.stateBroadcaster.listen("SkatServiceState", 3, new ResultReceiver(new Handler(this.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                for (RegionsCallback callback : (ArrayList<RegionsCallback>) SkatService.this.regionsCallbacks.snapshotListeners()) {
                    try {
                        callback.onRegionsLoaded(SkatService.getOrderHandler(SkatService.this).getRegions());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                SkatService.this.regionsCallbacks.endBroadcast();
            }
        });
    }

    @Override
    public void onDestroy() {
        // CommandBus is left first; the client closes before the timer and taximeter stop, and
        // speech shuts down last.
        CommandBus.unregister(this);
        super.onDestroy();
        this.handler.removeCallbacks(this.satelliteTimeoutTask);
        this.gpsStatusMonitor.stop();
        this.gpsSource.stop();
        this.apiClient.stop();
        this.disconnect();
        this.timer.cancel();
        this.taximeter.stopTimers();
        this.orderHolder.stopTimer();

        try {
            if (this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        } catch (Exception e) {
            LogUtils.logDebug("SkatService", "Wake lock cancel error");
        }

        this.notificationHelper.shutdown();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Mock fixes are dropped with a toast and change nothing.
        if (location.isFromMockProvider()) {
            LogUtils.logDebug("SkatService", "Ignoring mock location");
            Toast.makeText(getApplicationContext(), R.string.fake_coord_ignored, Toast.LENGTH_SHORT).show();
            return;
        }

        // Network fixes are kept apart and change nothing else.
        if (location.getProvider().equals("network")) {
            LogUtils.logDebug("SkatService", "Network location " + location.getLatitude() + "," + location.getLongitude());
            this.previousLocation = location;
            return;
        }

        // The first gps or fused fix sets the flag.
        if (!isSuspended() && (location.getProvider().equals("fused")
                || location.getProvider().equals("gps"))) {
            setSuspended(true);
        }

        this.lastLocation = location;
        if (this.locationTask.getStatus() == AsyncTask.Status.PENDING) {
            this.locationTask.execute(new Location[]{this.lastLocation});
        }

        this.checkAutoReg(false);
        if (this.isSuspended()) {
            for (LocationCallback callback : (ArrayList<LocationCallback>) this.locationCallbacks.snapshotListeners()) {
                try {
                    // Bearing is -1 when the fix has none.
                    callback.notifyLocation(this.lastLocation.getLatitude(), this.lastLocation.getLongitude(), this.lastLocation.hasBearing() ? this.lastLocation.getBearing() : -1.0F, this.lastLocation.getSpeed(), this.lastLocation.getAccuracy());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            this.locationCallbacks.endBroadcast();
            Bundle b = new Bundle();
            b.putDouble("latitude", this.lastLocation.getLatitude());
            b.putDouble("longitude", this.lastLocation.getLongitude());
            b.putDouble("bearing", this.lastLocation.hasBearing() ? (double)this.lastLocation.getBearing() : -1.0D);
            b.putDouble("speed", (double)this.lastLocation.getSpeed());
            this.stateBroadcaster.emitSticky("SkatServiceState", 7, b, true);
        }

        this.taximeter.setPaused(this.isSuspended());
        if (this.taximeter.isActive()) {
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
            // Location updates every 1000 ms while the service runs; only onStatusChanged uses
            // gpsIntervalMs.
            this.apiClient.setInterval(1000L);
            if (this.prefs.contains("mainServer")) {
                FirebaseCrashlytics.getInstance().setCustomKey("server", this.prefs.getString("mainServer", ""));
                FirebaseCrashlytics.getInstance().setCustomKey("reserv_server", this.prefs.getString("reservServer", ""));
            }

            // With asklogin the screens must ask for credentials, so event 12 is sent instead of
            // connecting.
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
        // Intents arriving before a session are queued for SID.
        if (this.serviceState >= 2) {
            this.handleIntent(intent);
        } else {
            deferredIntents.add(intent);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    protected void loadRegionPolygons() {
        LogUtils.logInfo("skat", "Загружаем полигоны");
        // json starts empty, so it is never null below.
        String json = "";
        BufferedReader br = null;
        // polygons are parsed only when the file was read through and closed without errors
        boolean readComplete = false;

        try {
            br = new BufferedReader(new InputStreamReader(this.openFileInput("polygons"), "UTF-8"));

            String line;
            while((line = br.readLine()) != null) {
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

            // The text is parsed before the old polygons are cleared, so unparsable JSON keeps
            // them.
            try {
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

    /**
     * Mode 1 offer with the default timeout.
     */
    public void askOrder(Order order) {
        this.askOrderMode(order, 1);
    }

    public void askOrderMode(Order order, int mode) {
        this.askOrderWithTimeout(order, mode, (Integer)null);
    }

    /**
     * Timeout seconds from timeselect_timeout: 15 gives an expiry 15000 ms from now. Modes other
     * than 2 go to listeners first; if none takes it, the offer is stored and the main screen
     * opened when allowed.
     */
    public void askOrderWithTimeout(Order order, int mode, Integer timeout) {
        if (timeout == null) {
            String prefValue = this.prefs.getString("timeselect_timeout", "15");
            Objects.requireNonNull(prefValue);
            timeout = Integer.parseInt(prefValue);
        }

        long expiry = System.currentTimeMillis() + timeout.intValue() * 1000;
        LogUtils.logInfo("SkatService", "Asking for order #" + order.getId() + ", timeout " + timeout + " sec = " + expiry);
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

    /**
     * Tells the server, silences notifications and overlay, releases the notifier and closes the
     * app.
     */
    public void exit() {
        this.sendCommand("$EXIT");
        this.notifier.setEnabled(false);
        this.overlay.setEnabled(false);
        this.overlay.setVisible(false);
        this.notificator.release();
        ExitHelper.finish(this);
    }

    /**
     * New orders go to order listeners, then the status counters are refreshed.
     */
    public void fetchAvailableOrders() {
        List orders = this.storage.generalStorage.getNewOrders();
        List recentOrders = new ArrayList<>();

        for (OrderEntity order : (List<OrderEntity>) orders) {
            recentOrders.add(new Order(order));
        }

        for (OrdersCallback callback : (ArrayList<OrdersCallback>) this.ordersCallbacks.snapshotListeners()) {
            try {
                callback.notifyOrdersReady(recentOrders);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.ordersCallbacks.endBroadcast();
        this.notifyStatusListeners();
    }

    /**
     * Every stored order goes to order-list listeners.
     */
    public void fetchOrders() {
        List orders = new ArrayList<>();
        for (OrderEntity order : (List<OrderEntity>) this.storage.generalStorage.getAll()) {
            orders.add(new Order(order));
        }

        this.notifyOrderList(orders);
    }


    /**
     * postpay calls onPaymentRecorded with billing_time, prepay calls onFareUpdated with duration,
     * and other types call onBalanceChanged; with no cached profile onBalanceChanged is called
     * too. A missing type logs and calls nothing.
     */
    public void dispatchProfile()
    {
        if (lastMessage == null) {
            return;
        }
        if (cachedProfile == null) {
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


    /**
     * Sends the list to onOrdersPending of each order-list listener.
     */
    public void notifyOrderList(List tariffs)
    {
        for(final OrdersCallback cb : (ArrayList<OrdersCallback>) ordersCallbacks.snapshotListeners())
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
        ordersCallbacks.endBroadcast();
    }

    /**
     * Runs on the Timer's thread. $TRACK follows a $GPS line while the taximeter runs or
     * tracks.by_type is on.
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
                // Longitude, latitude, speed and bearing: 30.5 and 50.25 give
                // $GPS;30.500000;50.250000 followed by speed and bearing.
                gpsCommand = String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f",
                lastLocation.getLongitude(),
                lastLocation.getLatitude(),
                lastLocation.getSpeed(),
                lastLocation.getBearing());
                sendCommand(gpsCommand);
                if(testOrder != null && (taximeter.isActive() || features.contains("tracks.by_type"))){
                    sendTrack(testOrder);
                }
            }
            else
            {
                LogUtils.logDebug("skat","нет координаты GPS");
                // getLastLocation returns the network fix, which stands in while no GPS fix is
                // flagged.
                if(getLastLocation(SkatService.this) != null){
                    String gpsCommand = String.format(Locale.ENGLISH, "$GPS;%f;%f;%f;%f",
                            getLastLocation(SkatService.this).getLongitude(),
                            getLastLocation(SkatService.this).getLatitude(),
                            getLastLocation(SkatService.this).getSpeed(),
                            getLastLocation(SkatService.this).getBearing());
                    sendCommand(gpsCommand);
                }else{
                    // Without any fix the server still gets a zero position.
                    sendCommand("$GPS;0;0");
                }
                if(lastLocation != null && (taximeter.isActive() || features.contains("tracks.by_type"))){
                    if(testOrder != null){
                        sendTrack(testOrder);
                    }
                }
            }
        }
    }

    /**
     * Local change: applyStatus without sync, so a move to 4 also asks the server for the status.
     */
    public void setStatus(Integer status)
    {
        applyStatus(status, false);
    }

    /**
     * Drops the order through updateOrderStatus as not previously synced.
     */
    public void updateOrder(Integer orderId, boolean removePending, Integer status)
    {
        updateOrderStatus(orderId, removePending, status, false);
    }

    /**
     * Geocodes at most once a day and stores country code, region and locality in
     * location_address, refreshing the push token on change; the result string is unused.
     */
    private static class LocationAddressTask extends AsyncTask<Location, Void, String>
    {
        private final Geocoder geocoder;
        public LocationAddressTask()
        {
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
            // The date is stored as seconds in an int; 0 means none.
            int timestamp = prefs.getInt("last_location_date", 0);
            Date lastLocDate = null;
            if(timestamp != 0){
                lastLocDate = new Date();
                lastLocDate.setTime(timestamp * 1000L);
            }

            // The address is looked up at most once a day
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -1);
            if(lastLocDate == null || !lastLocDate.after(calendar.getTime())) {
                try {
                    List<Address> addresses = geocoder.getFromLocation(
                            location.getLatitude(), location.getLongitude(), 1);
                    if (addresses.size() > 0) {
                        Address address = addresses.get(0);
                        String locality = address.getLocality();
                        String adminArea = address.getAdminArea();
                        if (adminArea != null) {
                            // With a region the text is CC, Region, Town; without one CC, Town. A
                            // null locality prints as "null".
                            locality = adminArea + ", " + locality;
                        }
                        String fullAddress = address.getCountryCode() + ", " + locality;
                        Date oldIc = new Date();

                        String oldLoc = prefs.getString("location_address", "");
                        if (AppUtils.isBlank(oldLoc) || !fullAddress.equals(oldLoc)) {
                            try {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("location_address", fullAddress);
                                editor.putInt("last_location_date", (int) (oldIc.getTime() / 1000));
                                editor.commit();
                                FCMessagingService.refreshPushToken();

                            } catch (Exception e1) {

                                LogUtils.logDebug("skat", "Ошибка установки местоположения в настройки: " + e1.getLocalizedMessage());
                            }
                        } else {
                            try {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("last_location_date", (int) (oldIc.getTime() / 1000));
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

    /**
     * true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
         return true;
    }

    /**
     * Merges a profile into the current user while moving push topics, saves the JSON when it
     * changed and emits event 9. A null profile logs the user out.
     */
    public void updateUser(JSONObject profile)
    {
        User user = getCurrentUser();
        if (user == null) {
            user = new User();
        }
        if (profile != null) {
            try {
                // The old topic is left before the new one joins; ids of 0 or below only leave.
                if (profile.has(User.KEY_CITY_ID) && !profile.isNull(User.KEY_CITY_ID)) {
                    int cityId = profile.getInt(User.KEY_CITY_ID);
                    if (user.getCityId() != null) {
                        PushTopics.unsubscribe("city", user.getCityId().toString());
                    }
                    if (cityId > 0) {
                        PushTopics.subscribe("city", Integer.toString(cityId));
                    }
                }
                if (profile.has(User.KEY_SERVICE_ID) && !profile.isNull(User.KEY_SERVICE_ID)) {
                    int serviceId = profile.getInt(User.KEY_SERVICE_ID);
                    if (user.getServiceId() != null) {
                        PushTopics.unsubscribe("service", user.getServiceId().toString());
                    }
                    if (serviceId > 0) {
                        PushTopics.subscribe("service", Integer.toString(serviceId));
                    }
                }
                if (profile.has(User.KEY_QUEUE_ID) && !profile.isNull(User.KEY_QUEUE_ID)) {
                    int queueId = profile.getInt(User.KEY_QUEUE_ID);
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
            if (profile.has(User.KEY_PHOTO) && !profile.isNull(User.KEY_PHOTO)) {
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
                // A profile with another code starts from a fresh User.
                if (profile.has(User.KEY_CODE) && !profile.getString(User.KEY_CODE).equals(user.getCode())) {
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
        // Saved only when changed; logout writes null.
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
        stateBroadcaster.emitSticky("SkatServiceState", 9, bundle, true);
        try {
            FCMessagingService.refreshPushToken();
        } catch (NullPointerException e) {
            LogUtils.logError("SkatService", "Fcm push token is not sent");
        }
    }


    /**
     * Locks AppStorage.class. Received articles merge over stored ones, stored ones not received
     * are deleted, and listeners get the list sorted by Article.ordering.
     */
    public void syncArticles(List articles){
        List arts = new ArrayList();
        synchronized (AppStorage.class){
            List artIds = new ArrayList();
            for(Contact article: (List<Contact>) storage.articles.getAll()){
                artIds.add(article.getId());
            }
            for(Article article: (List<Article>) articles){
                artIds.remove(article.getId());
                Contact rowArt = (Contact) storage.articles.get(article.getId());
                if(rowArt != null)
                {
                    Article artInstance = new Article(rowArt);
                    artInstance.fromJson(article.toJson());
                    article = artInstance;
                }
                storage.articles.save(article.data);
                arts.add(article);
            }
            for(Integer id: (List<Integer>) artIds){
                storage.articles.remove(id);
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

    /**
     * Merges the article into the stored one, saves it and tells listeners.
     */
    public void updateArticle(Article article){
        synchronized (AppStorage.class)
        {
            Contact existingArticle = (Contact) storage.articles.get(article.getId());
            if (existingArticle != null)
            {
                Article artInstance = new Article(existingArticle);
                artInstance.fromJson(article.toJson());
                article = artInstance;
            }
            storage.articles.save(article.data);
        }
        LogUtils.logDebug("SkatService", String.format(Locale.US, "Article #%d updated: %s", article.getId(), article.toJson().toString()));
        for(ArticlesCallback ac: (ArrayList<ArticlesCallback>) articleListeners.snapshotListeners()){
            try{
                ac.onArticleReceived(article);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        articleListeners.endBroadcast();
    }

    /**
     * removeOrder with auto-next enabled.
     */
    public void dropOrder(Integer orderId, boolean clearActive, Integer restatus)
    {
       removeOrder(orderId, clearActive, restatus, false);
    }

    /**
     * Locks the service, then the holder. The active order is cleared and the taximeter reset; a
     * running taximeter on this order finishes. Then the next confirmed order becomes active, or a
     * manual autoreg check runs.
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
            Order dbOrder = storage.generalStorage.findOrderById(orderId);
            // Statuses CodePredicates.isHighNonHundred accepts delete the stored order; others
            // keep it with the new status.
            if (CodePredicates.isHighNonHundred(eventStatus)) {
                storage.generalStorage.remove(orderId);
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
                Order newOrder = new Order();
                newOrder.setId(orderId);
                newOrder.setStatus(eventStatus);
                handleOrder(newOrder, false);
            }
            if (isActive && !autoNextDisabled) {
                Order nextOrder = storage.generalStorage.findNextConfirmedOrder();
                if (nextOrder != null) {
                    setActiveOrder(nextOrder, true);
                } else {
                    checkAutoReg(true);
                }
            }
        }
    }

    /**
     * Removes a pending offer. Without one, a synced order gets a cancel alert and forced sound
     * before dropOrder.
     */
    public void updateOrderStatus(Integer orderId, boolean clearActive, Integer restatus, boolean isEmpty)
    {
        PendingOrder state = removePendingOrder(orderId);
        if (isEmpty && state ==  null) {
            String msg = getString(R.string.order_cancelled);
            Order order = storage.generalStorage.findOrderById(orderId);
            if (order != null) {
                msg = msg + "\n" + order.toString();
            }
            sendSkatMessage(102, msg);
            soundPlayer.playSoundForced("sound:order:canceled", true);
        }
        dropOrder(orderId, clearActive, restatus);
    }

    /**
     * A local move to 4 that differs from the recorded status asks the server for the status; the
     * holder advances and the order is broadcast.
     */
    public void applyStatus(Integer status, boolean isSync)
    {
        boolean reloadOrder = false;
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
                orderHandler.requestOrderStatus(orderHolder.currentOrder.getId());
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The binder the screens get from onBind.
     */
    class ServiceBinder extends SkatServiceBinder.Stub {
        @Override
        public long listen(String eventName, int code, ResultReceiver receiver) {
            // Returns an id to pass to stopListen.
            return stateBroadcaster.listen(eventName, code, receiver);
        }

        @Override
        public void stopListen(String eventName, int code, long id) {
            stateBroadcaster.stopListen(eventName, code, id);
        }

        @Override
        public List<Region> getRegions() {
            // Snapshot under the map's lock: name, car count and free-order count per region.
            List<Region> regions = new ArrayList<>();
            synchronized (regionMap) {
                for (Map.Entry<Integer, SendState> entry : regionMap.entrySet()) {
                    Region region = new Region();
                    region.id = entry.getKey();
                    region.name = entry.getValue().getPayload();
                    region.cars = entry.getValue().getAttempts();
                    region.freeOrders = entry.getValue().getLastAttempt();
                    regions.add(region);
                }
            }
            return regions;
        }

        @Override
        public void onSessionStarted() {
            // Sends both stored order lists to listeners.
            fetchOrders();
            fetchAvailableOrders();
        }

        @Override
        public void rejectOrder(int orderId) {
            sendCommand("$RJCT;" + orderId);
        }

        @Override
        public void requestOrderStatus(int orderId) {
            sendCommand("$GETORDSTATUS;" + orderId);
        }

        @Override
        public void registerOrdersCallback(OrdersCallback callback) {
            ordersCallbacks.listeners.register(callback);
        }

        @Override
        public void unregisterOrdersCallback(OrdersCallback callback) {
            ordersCallbacks.listeners.unregister(callback);
        }

        @Override
        public void registerStatusCallback(StatusCallback callback) {
            // Registration posts the current state to the new listener.
            connectionListeners.listeners.register(callback);
            postServiceCallback(callback);
        }

        @Override
        public void unregisterStatusCallback(StatusCallback callback) {
            connectionListeners.listeners.unregister(callback);
        }

        @Override
        public void registerTaximeterListener(TaximeterCallback callback) {
            orders.listeners.register(callback);
        }

        @Override
        public void unregisterTaximeterListener(TaximeterCallback callback) {
            orders.listeners.unregister(callback);
        }

        @Override
        public void sendCommand(String command) {
            SkatService.this.sendCommand(command);
        }

        @Override
        public void login(String login, String password) {
            // Recreates the client if it is gone, then sets credentials and connects.
            if (connection == null) {
                createConnection();
            }
            connection.setCredentials(login, password);
            connect();
        }

        @Override
        public void setUiVisible(boolean visible) {
            overlay.setVisible(visible);
        }

        @Override
        public Order getCurrentOrder() {
            return getActiveOrder();
        }

        @Override
        public PendingOrder getCurrentPendingOrder() {
            // Consumes offers as pollPendingOrder does.
            return pollPendingOrder();
        }

        @Override
        public int getAssignedOrdersCount() {
            return countAllOrders();
        }

        @Override
        public void requestAssignedOrders() {
            fetchAvailableOrders();
        }

        @Override
        public void refreshReservedOrders() {
            fetchOrders();
        }

        @Override
        public List<String> getChatTemplates() {
            return new ArrayList<>(smsTemplates);
        }

        @Override
        public List<ChatMessage> getChannelMessages(ChatChannel channel) {
            return storage.chatMessages.getMessagesOfChannel(channel);
        }

        @Override
        public void markChannelRead(ChatChannel channel) {
            chatCallbacks.openChannel(channel);
        }

        @Override
        public void sendChatMessage(ChatChannel channel, ChatMessage message, boolean forceSubscribe) {
            chatCallbacks.sendChatMessage(channel, message, forceSubscribe);
        }

        @Override
        public void refreshState() {
            notifyStatusListeners();
        }

        @Override
        public void broadcastProfile() {
            broadcastState();
        }

        @Override
        public List<Profile> getProfiles() {
            return getSortedProfiles();
        }

        @Override
        public void selectProfile(int profileId) {
            setProfile(profileId);
        }

        @Override
        public void onSessionConfirmRequested() {
            clearCache();
        }

        @Override
        public List<Rate> getRates() {
            return new ArrayList<Rate>(taximeter.getRates());
        }

        @Override
        public boolean startDirectOrder(int rateId) {
            // A ban or an order in hand blocks a trip of the driver's own.
            if (banned || hasActiveOrder()) {
                return false;
            }
            synchronized (orderHolder) {
                taximeter.setRateById(rateId);
                Order order = new Order();
                order.setId(0);
                order.setDirect(true);
                order.setStatus(4);
                order.setRate(taximeter.getCurrentRate());
                // updateOrder returns the stored copy, which becomes the current order.
                order = storage.generalStorage.updateOrder(order);
                orderHolder.setCurrentOrder(order);
                currentOrderStatus = 4;
                taximeter.startOrderWithReset(order, false, true);
                orderHolder.saveState();
            }
            // As on a new session: the server answers DORD with the order's real id.
            sendCommand("$DORD;" + String.format("{\"attributes\":{\"tariff\":{\"id\":%s}}}", rateId));
            notifyStatusListeners();
            return true;
        }

        @Override
        public void startOrderTaximeter(int orderId) {
            synchronized (orderHolder) {
                Order order = orderHolder.currentOrder;
                // Only for the current order with an idle taximeter: status 4 locally and on the
                // server, then the taximeter starts from zero.
                if (order == null || !Integer.valueOf(orderId).equals(order.getId()) || taximeter.isActive()) {
                    return;
                }
                setStatus(4);
                order.setStatus(4);
                sendCommand(String.format(Locale.ENGLISH, "$ORDST;%s;%s", orderId, 4));
                orderHolder.saveState();
                taximeter.startOrderWithReset(order, false, true);
                notifyOrderChanged(order);
            }
        }

        @Override
        public void suppressTaximeterAsk() {
            notificator.suppressAsk();
        }

        @Override
        public void setBusy(boolean busy) {
            sendCommand("$SETBUSYSTATE;" + (busy ? 1 : 0));
        }

        @Override
        public void sendAlert() {
            sendCommand("$ALERT");
        }

        @Override
        public void removeNotification(int notificationId) {
            SkatService.this.removeNotification(notificationId);
        }

        @Override
        public List<String> getCredentials() {
            return connection.getCredentials();
        }

        @Override
        public su.zenlebex.client54_deliveio.model.Server getServer() {
            return connection.getServer();
        }

        @Override
        public ChatChannel findChannel(String channelId) {
            return storage.chatChannels.getChannel(channelId);
        }

        @Override
        public void registerArticleCallback(ArticlesCallback callback) {
            articleListeners.listeners.register(callback);
        }

        @Override
        public void unregisterArticleCallback(ArticlesCallback callback) {
            articleListeners.listeners.unregister(callback);
        }

        @Override
        public void loadArticles() {
            sendCommand("$GETADSLIST");
        }

        @Override
        public Article getArticle(int articleId) {
            sendCommand("$GETADSITEM;" + articleId);
            Contact article = (Contact) storage.articles.get(articleId);
            return article == null ? null : new Article(article);
        }

        @Override
        public void registerPromisedPaymentsCallback(PromisedPaymentsCallback callback) {
            promisedPaymentsCallbacks.listeners.register(callback);
        }

        @Override
        public void unregisterPromisedPaymentsCallback(PromisedPaymentsCallback callback) {
            promisedPaymentsCallbacks.listeners.unregister(callback);
        }

        @Override
        public void shutdown() {
            exit();
        }

        @Override
        public void registerOrderCallback(OrderCallback callback) {
            orderCallbacks.listeners.register(callback);
        }

        @Override
        public void unregisterOrderCallback(OrderCallback callback) {
            orderCallbacks.listeners.unregister(callback);
        }

        @Override
        public void registerFiscalCallback(FiscalCallback callback) {
            checkCallbacks.listeners.register(callback);
        }

        @Override
        public void unregisterFiscalCallback(FiscalCallback callback) {
            checkCallbacks.listeners.unregister(callback);
        }

        @Override
        public PendingOrder removePendingOrder(int orderId) {
            return SkatService.this.removePendingOrder(orderId);
        }

        @Override
        public Order getOrder(int orderId) {
            return storage.generalStorage.findOrderById(orderId);
        }

        @Override
        public Location getLastLocation() {
            return lastLocation;
        }

        @Override
        public void acceptPendingOrder(int minutes) {
            synchronized (orderHolder) {
                Order order = orderHolder.currentOrder;
                if (order == null) {
                    return;
                }
                // Keeps the minutes for a possible resend from ORDSTATUS.
                arrivalMinutes = minutes;
                // The same form as the confirmation the ORDSTATUS check sends again.
                sendCommandWithLocation("$CFRM;" + order.getId() + ";" + minutes);
            }
        }

        @Override
        public void acceptOrderWithTime(int orderId, int minutes) {
            // orderId is not used; onTheRunManager confirms its own order.
            onTheRunManager.confirm(minutes);
        }

        @Override
        public void acceptPreOrder(int orderId) {
            // The server answers with the full preliminary order (RESORD), now assigned.
            sendCommand("$RESORD;" + orderId);
        }

        @Override
        public void confirmPreOrder(int orderId) {
            sendCommand("$CFRMRESORD;" + orderId);
        }

        @Override
        public void unbindOrder(int orderId) {
            SkatService.this.unbindOrder(orderId);
        }

        @Override
        public void arriveOnPlace(int orderId) {
            synchronized (orderHolder) {
                Order order = orderHolder.currentOrder;
                // Only for the current order: status 3, holder at the place, $ONPLACE with
                // position.
                if (order == null || !Integer.valueOf(orderId).equals(order.getId())) {
                    return;
                }
                setStatus(3);
                order.setStatus(3);
                orderHolder.arrivePlace();
                orderHolder.saveState();
                sendCommandWithLocation("$ONPLACE;" + orderId);
                notifyOrderChanged(order);
            }
        }

        @Override
        public void clientNotOut() {
            startWaitMode();
        }

        @Override
        public void pauseOrder(int orderId) {
            // orderId is not used; the taximeter's pause toggles.
            taximeter.togglePause();
        }

        @Override
        public void activateStand() {
            // Pauses the taximeter directly.
            taximeter.setPaused(true);
        }

        @Override
        public void changeRate(int rateId) {
            SkatService.this.changeRate(rateId);
        }

        @Override
        public void stopOrderTaximeter(int orderId) {
            synchronized (orderHolder) {
                Order order = orderHolder.currentOrder;
                // Acts only for the current order while the taximeter runs.
                if (order == null || !Integer.valueOf(orderId).equals(order.getId()) || !taximeter.isActive()) {
                    return;
                }
                // The result reaches the screens through the taximeter listeners (onResultReady).
                taximeter.finishOrder(null);
            }
        }

        @Override
        public void stopOrderTaximeterWithPrice(double price) {
            synchronized (orderHolder) {
                if (!taximeter.isActive()) {
                    return;
                }
                // Ends a running taximeter with a given price.
                taximeter.finishOrder(price);
            }
        }

        @Override
        public int getNextOrderId(int orderId) {
            Order next = storage.generalStorage.findNextConfirmedOrder();
            // 0 when there is none or it is the same order: next 12 after 7 gives 12, after 12
            // gives 0.
            return next != null && next.getId() != null && next.getId() != orderId ? next.getId() : 0;
        }

        @Override
        public int confirmCashAccepted(int orderId) {
            // The server confirms with ORDPAY, which closes the order here.
            sendCommand("$ORDPAY;" + orderId);
            return getNextOrderId(orderId);
        }

        @Override
        public void requestReceipt(int orderId, boolean noncash) {
            // The server answers with ORDERCHECK, which goes to the fiscal callbacks.
            sendCommand("$ORDERCHECK;" + orderId + ";" + (noncash ? 1 : 0));
        }

        @Override
        public String getBill() {
            return taximeter.buildSummaryJson();
        }

        @Override
        public List<GlobalExtra> getGlobalExtras() {
            return getExtras();
        }

        @Override
        public List updateOrderExtras(List extras) {
            // The taximeter returns the updated extras.
            return taximeter.updateExtras(extras);
        }

        @Override
        public void callClient(int orderId) {
            sendCommand("$CALLCLIENT;" + orderId);
        }

        @Override
        public void registerRegionsCallback(final RegionsCallback callback) {
            regionsCallbacks.listeners.register(callback);
            // As for the other callbacks: the screen gets the current state without waiting for
            // the next server line.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onRegionsLoaded(getRegions());
                        if (currentRegionId != null && queuePosition != null) {
                            callback.onRegionStatus(currentRegionId, queuePosition);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void unregisterRegionsCallback(RegionsCallback callback) {
            regionsCallbacks.listeners.unregister(callback);
        }

        @Override
        public void registerRegionCarsCallback(RegionCarsCallback callback) {
            carsCallbacks.listeners.register(callback);
        }

        @Override
        public void unregisterRegionCarsCallback(RegionCarsCallback callback) {
            carsCallbacks.listeners.unregister(callback);
        }

        @Override
        public void registerGpsListener(LocationCallback callback) {
            locationCallbacks.listeners.register(callback);
            postCallback(callback);
        }

        @Override
        public void unregisterGpsListener(LocationCallback callback) {
            locationCallbacks.listeners.unregister(callback);
        }

        @Override
        public void registerInRegion(int regionId) {
            // Registration goes out as $REG with the region id.
            SkatService.this.sendCommand("$REG;" + regionId);
        }

        @Override
        public void requestRegionCars(int regionId) {
            SkatService.this.sendCommand("$CARS;" + regionId);
        }

        @Override
        public void refreshAutoreg(boolean manual) {
            checkAutoReg(manual);
        }

        @Override
        public void takeFreeOrder(int freeOrderId) {
            // Taking a free order goes out as $FORD with its id.
            SkatService.this.sendCommand("$FORD;" + freeOrderId);
        }
    }
}
