package su.zenlebex.client54_deliveio.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.common.base.Joiner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.db.entity.ChatEntity;
import app.db.entity.OrderEntity;
import events.EventManager;
import lifecycle.AppLifecycle;
import location.GpsStatusMonitor;
import location.LocationProvider;
import meter.Taximeter;
import net.SkatConnection;
import app.notify.ChatNotifications;
import orderstatus.OrderStatuses;
import currency.SoundPlayer;
import app.util2.SpeechHelper;
import app.storage.AppStorage;
import app.util2.AppUtils;
import app.util2.CryptoUtils;
import util.DateUtils;
import app.util2.GpsSource;
import app.util2.LogUtils;
import util.ServiceModule;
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
import su.zenlebex.client54_deliveio.model.User;
import su.zenlebex.client54_deliveio.service.connection.SkatException;

/**
 * Foreground service that owns the server connection and turns each incoming server command into
 * changes to stored orders, the taximeter, preferences and listener broadcasts.
 */
public class SkatService extends Service implements LocationProvider.Listener, GpsStatusMonitor.StatusListener, GpsSource.Listener {
    /**
     * Static, so the last RTS payload is shared by every instance in the process.
     */
    public static String ratesData;
    public AppStorage storage;
    public SharedPreferences prefs;
    private Geocoder geocoder;
    public OrderHolder orderHolder;
    private String lastMessage;
    protected boolean active;
    private Toast toast;
    public OrderOnTheRunManager onTheRunManager;
    protected boolean paused;
    protected Integer currentOrderStatus;
    private String lastTag;
    private JSONObject sessionInitData;
    private StateReceiver stateReceiver;
    public ChatCallbackHandler chatCallbacks;
    private Thread workerThread;
    public SkatConnection connection;
    private LocationProvider locationProvider;
    private GpsStatusMonitor gpsStatusMonitor;
    public Location lastLocation;
    private Location previousLocation;
    private PowerManager.WakeLock wakeLock;
    private ServiceEvents.Listener serviceEventsListener;
    private long lastGpsTime;
    public com.github.zafarkhaja.semver.c_2 serverVersion;
    public AppLifecycle appLifecycle;
    public SpeechHelper speechHelper;
    private Timer gpsTimer;
    public EventManager stateBroadcaster;
    public TaximeterNotStartedNotificator notificator;
    public Taximeter taximeter;
    public SoundPlayer soundPlayer;
    public ServiceModule serviceModule;
    public CompletedOrderStore eventLog;
    public boolean initialized;
    public int serviceState = 1;
    private boolean isRunning = false;
    private int gpsStatus = -1;
    private int satelliteCount = -1;
    private List regionPolygons = Collections.EMPTY_LIST;
    public final ListenerList statusCallbacks = new ListenerList();
    public final ListenerList locationCallbacks = new ListenerList();
    public final ListenerList regionsCallbacks = new ListenerList();
    public final ListenerList carsCallbacks = new ListenerList();
    public final ListenerList ordersCallbacks = new ListenerList();
    public final ListenerList orderCallbacks = new ListenerList();
    public final ListenerList articleCallbacks = new ListenerList();
    public final ListenerList balanceCallbacks = new ListenerList();
    public final ListenerList promisedPaymentsCallbacks = new ListenerList();
    public final ListenerList chatCallbackList = new ListenerList();
    public final ListenerList checkCallbacks = new ListenerList();
    /**
     * A no-argument Handler binds to the looper of the thread that constructs it. For an Android
     * service that is the main thread.
     */
    public Handler handler = new Handler();
    public boolean regionsRequested = false;
    protected boolean autoStart = true;
    protected boolean isBlocked = false;
    protected boolean allowSound = true;
    protected boolean extrasRequested = true;
    public List<String> smsTemplates = new ArrayList<>();
    private final Map activeRequests = new HashMap<>();
    public boolean sessionActive = false;
    protected int reconnectAttempts = 0;
    private AtomicBoolean busy = new AtomicBoolean(false);
    public AtomicBoolean connectionRequired = new AtomicBoolean(false);
    private int maxRetries = 5;
    public String clientId = "";
    /**
     * Cross-process subscribers. Each receives every command that is not cut short by an early
     * return.
     */
    public RemoteCallbackList commandCallbacks = new RemoteCallbackList<>();
    private ServiceBinder binder = new ServiceBinder();
    public boolean awaitingOrder = false;
    public int adsCount = 0;
    public boolean balanceReceived = false;
    public int prepaidTime = 0;
    public CheckResultListener checkDialog = null;
    private String appVersionName = "0";
    public List<String> features = new ArrayList<>();
    public boolean notificationsEnabled = true;
    public boolean reservedOrderUpdated = false;
    public Integer currentOrderId = null;
    public long lastUpdateTime = 0L;
    public final Map<Integer, RegionInfo> regionMap = new LinkedHashMap<>();
    public Integer currentRegionId = null;
    public Integer queuePosition = null;
    /**
     * In minutes. Refreshed from the taximeter whenever order details arrive.
     */
    public int freeTimeout = 10;
    /**
     * In minutes. Kept between commands and reused when a confirmation is re-sent.
     */
    public Integer arrivalMinutes = 1;
    public boolean newResordProtocol = false;
    private final List pendingOrders = new ArrayList<>();
    private Integer gpsIntervalMs = 30000;
    public User currentUser = null;
    public boolean banned = false;
    public List<Intent> deferredIntents = new ArrayList<>();
    public int activeProfileId = 0;
    public List<Profile> profiles = new ArrayList<>();
    public SparseArray<Profile> profilesById = new SparseArray<>();
    boolean bound = false;

    /**
     * Installs the single listener that receives every command from the connection. It must run
     * after connection exists.
     */
    private void registerCommandHandler() {
        CommandListener listener = new CommandListener() {
            // Every block below is tested in turn rather than as an else-if chain, so the order of
            // the blocks matters only through early returns. A return inside any block skips all
            // later blocks and the forwarding to commandCallbacks at the end. Missing parameters
            // or unparsable numbers throw out of this method and are caught and logged by
            // onCommand.
            private void handleCommand(SkatCommand command) throws Exception {
                // Version and features are reset before parsing, so a bad payload leaves null and
                // an empty list rather than the previous server's values. An error inside the
                // array keeps the features read so far.
                if (command.matchesName("SERVERINFO")) {
                    serverVersion = null;
                    features.clear();
                    try {
                        String params = (String) command.getParams().get(0);
                        JSONObject serverInfo = new JSONObject(params);
                        String version = serverInfo.getString("version");
                        serverVersion = com.github.zafarkhaja.semver.c_2.g(version);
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

                // activeProfileId becomes -1 when "active" is missing. The id map is cleared
                // before parsing, so a JSON error part way leaves it with the entries read so far
                // while profiles keeps the previous list. Switching profiles is offered only with
                // more than one profile.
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
                        String profileName = activeProfileId != -1 && profile != null ? profile.getName() : null;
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

                // A new session. The order of steps matters: the connection state is refreshed and
                // the sid saved, then an unregistered direct order is re-sent, the session is
                // marked active, and only then are the follow-up requests and deferred intents
                // issued.
                if (command.matchesName("SID")) {
                    connection.refresh();
                    setState(connection.isSecondary() ? 3 : 2);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("sid", (String) command.getParams().get(0));
                    editor.apply();
                    // On every new session, an active direct order the server has not registered
                    // yet is sent again with $DORD and the taximeter's tariff id. The server's
                    // DORD reply supplies the real id.
                    synchronized (orderHolder) {
                        if (hasActiveOrder()) {
                            Order activeOrder = orderHolder.currentOrder;
                            if (activeOrder.isDirect() && !activeOrder.isRegisteredOnServer()) {
                                sendCommand("$DORD;" + String.format("{\"attributes\":{\"tariff\":{\"id\":%s}}}",
                                        Integer.valueOf(taximeter.getRateId())));
                            }
                        }
                    }

                    sessionActive = true;

                    Bundle sessionData = new Bundle();
                    sessionData.putString("sessionId", (String) command.getParams().get(0));
                    stateBroadcaster.emitSticky("SkatServiceState", 8, sessionData, true);
                    SkatService.getSessionHandler(SkatService.this).onSessionStarted();
                    LogUtils.logDebug("skat",
                            "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0441\u043f\u0438\u0441\u043e\u043a \u0448\u0430\u0431\u043b\u043e\u043d\u043e\u0432 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439");
                    // Several flags gate one-time downloads. autoStart is cleared when SMSTMPLTS
                    // arrives and extrasRequested when EXTRAS arrives, so those requests stop once
                    // the data has been received.
                    if (autoStart) {
                        sendCommand("$GETSMSTMPLTS");
                    }
                    sendCommandWithParams("GETPROFILESTATUS", "");

                    if (regionsRequested) {
                        LogUtils.logDebug("skat",
                                "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0441\u043f\u0438\u0441\u043e\u043a \u0440\u0430\u0439\u043e\u043d\u043e\u0432");
                        sendCommand("$GETRGNS");
                    }

                    if (isBlocked) {
                        LogUtils.logDebug("skat",
                                "\u041e\u0442\u0441\u044b\u043b\u0430\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0442\u0430\u0440\u0438\u0444\u044b");
                        sendCommand("$GETRTS");
                    }

                    // Order times and settings are requested only while their stored values are
                    // blank, which makes the stored values a cache that survives reconnects.
                    if (AppUtils.isBlank(prefs.getString("orderTimeChoose", ""))) {
                        sendCommand("$GETORDERTIMES");
                    }

                    if (paused) {
                        sendCommand("$GETRATEREGIONS");
                    }

                    if (prefs.getString("ping_timeout", "").equals("")) {
                        sendCommand("$GETSETTINGS");
                    }

                    sendCommand("$RGNS");
                    sendCommand("$BLNC");
                    sendCommand("$GETADS");
                    sendCommand("$BONUSACCOUNT");
                    sendCommand("$GETBUSYSTATE");
                    sendCommand("$GETPREPAIDDATE");

                    if (extrasRequested) {
                        sendCommand("$GETEXTRAS");
                    }
                    if (allowSound) {
                        // Polygons are requested through connection.sendPacket, not sendCommand.
                        connection.sendPacket("$GETPOLYGONS");
                    }

                    eventLog.sendPendingCompletions();

                    // Order status is requested only for the holder's active order. The tariff is
                    // re-sent only while the meter runs a non-fixed rate that has an id.
                    Integer orderId = orderHolder.getActiveOrderId();
                    if (orderId != null) {
                        sendCommand("$GETORDSTATUS;" + orderId);
                        // Отсылаем информацию о тарифе
                        if (taximeter.isTaxometrActive() && taximeter.getCurrentRate() != null
                                && !taximeter.getCurrentRate().isFixed() && taximeter.getCurrentRate().hasId()) {
                            sendCommand(String.format(Locale.ENGLISH, "$CHRATE;%s;%s", orderId,
                                    Integer.valueOf(taximeter.getRateId())));
                        }
                    }
                    // запрашиваем историю чатов по привязанным заказам
                    for (OrderEntity item : (List<OrderEntity>) storage.orders.getAttached()) {
                        sendCommand(String.format("$CHATHISTORY;%s;%s", item.orderId, "order"));
                    }

                    // отсылаем на сервер незарегистрированные самостоятельные заказы
                    List<OrderEntity> ordersList = storage.orders.getUnregistered();
                    LogUtils.logDebug("skat",
                            "\u041a\u043e\u043b-\u0432\u043e \u043d\u0435\u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0445 \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u044b\u0445 \u0437\u0430\u043a\u0430\u0437\u043e\u0432: "
                            + ordersList.size());
                    if (ordersList.size() > 0) {
                        List<String> orders = new ArrayList<>();
                        // Servers listing the "cmd.dordsjson" feature get one JSON array. Others
                        // get the ';'-joined legacy records.
                        if (hasFeature("cmd.dordsjson")) {
                            try {
                                JSONArray dordsJson = new JSONArray();
                                for (OrderEntity orderEntity : ordersList) {
                                    JSONObject orderObject = new JSONObject();
                                    orderObject.put("fare", orderEntity.tripData.price);
                                    orderObject.put("distance", orderEntity.distance);
                                    if (orderEntity.tripData.rateId != null) {
                                        JSONObject tariffObject = new JSONObject();
                                        tariffObject.put("id", orderEntity.tripData.rateId);
                                        orderObject.put("tariff", tariffObject);
                                    }
                                    JSONObject timeObject = new JSONObject();
                                    timeObject.put("standing", orderEntity.standingTime);
                                    timeObject.put("registered", AppUtils.formatIsoDate(orderEntity.registeredAt));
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
                                // distance and standing, and %.2f follows the device's default
                                // locale here.
                                String dords = String.format(
                                        "%s|%.2f|%d|%d",
                                        Long.valueOf(order.registeredAt.getTime() / 1000L),
                                        order.tripData.price,
                                        order.distance,
                                        order.standingTime
                                );
                                orders.add(dords);
                            }
                            sendCommand("$DORDS;" + Joiner.on(';').join(orders));
                        }
                    }
                    proposeProfile();
                    // Intents deferred until a session existed are replayed only now that
                    // sessionActive is true, and the list is cleared afterwards.
                    if (deferredIntents != null && deferredIntents.size() > 0) {
                        for (Intent intent : deferredIntents) {
                            handleIntent(intent);
                        }
                        deferredIntents.clear();
                    }
                }

                // The server asked for a reconnect. The connection is reopened only while
                // connectionRequired is set, and a failed connect is only printed, with no retry
                // here.
                if (command.matchesName("KICK")) {
                    LogUtils.logDebug("skat",
                            "\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u0440\u043e\u0441\u0438\u0442 \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f");
                    connection.disconnect();
                    if (connectionRequired.get()) {
                        try {
                            connection.connect();
                        } catch (SkatException e) {
                            e.printStackTrace();
                        }
                    } else {
                        LogUtils.logDebug("skat", "Connection is not required");
                    }
                }

                if (command.matchesName("PREPAIDTIME")) {
                    prepaidTime = Integer.parseInt((String) command.getParams().get(0));
                    for (StatusCallback callback : (ArrayList<StatusCallback>) statusCallbacks.snapshotListeners()) {
                        try {
                            callback.onPrepaidTime(prepaidTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    statusCallbacks.endBroadcast();
                }

                // Message and amount are reset first, so a command without parameters clears the
                // earlier values. A first parameter requires the second, parsed with
                // Double.valueOf. Invalid JSON in the third parameter leaves the earlier init data
                // in place.
                if (command.matchesName("REQUEST_SESSION_INIT")) {
                    SkatService.setInitMessage(SkatService.this, "");
                    SkatService.setInitAmount(SkatService.this, 0.0);
                    if (command.getParams().size() > 0) {
                        SkatService.setInitMessage(SkatService.this, (String) command.getParams().get(0));
                        SkatService.setInitAmount(SkatService.this, Double.valueOf((String) command.getParams().get(1)));
                    }
                    if (command.getParams().size() > 2) {
                        String params = (String) command.getParams().get(2);
                        try {
                            SkatService.setInitData(SkatService.this, new JSONObject(params));
                        } catch (JSONException e) {
                            LogUtils.logError("skat", "Unable to retrieve profile data");
                        }
                    }
                    showSessionInit();
                }

                // Extras are loaded from the in-memory JSON first. The file copy is written
                // afterwards and a write failure does not undo the load.
                if (command.matchesName("EXTRAS")) {
                    LogUtils.logDebug("skat",
                            "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u044b \u0434\u043e\u043f.\u0443\u0441\u043b\u0443\u0433\u0438");
                    SkatService.setExtrasJson(SkatService.this, (String) command.getParams().get(0));
                    loadExtras(SkatService.getExtrasJson(SkatService.this));
                    extrasRequested = false;
                    OutputStream output = null;
                    try {
                        FileOutputStream fos = openFileOutput("extras", MODE_PRIVATE);
                        output = new BufferedOutputStream(fos);
                        output.write(SkatService.getExtrasJson(SkatService.this).getBytes("UTF-8"));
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

                // The file is closed in finally before the polygons are loaded and
                // auto-registration is checked, so the loader sees the complete file.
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

                // Binding confirmed: the stored order becomes synchronized, assigned and status 2
                // before handleOrder sees the saved copy.
                if (command.matchesName("BINDOK")) {
                    LogUtils.logDebug("skat",
                            "\u041f\u0440\u0438\u0432\u044f\u0437\u043a\u0430 \u0437\u0430\u043a\u0430\u0437\u0430 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c");
                    int id = Integer.parseInt((String) command.getParams().get(0));
                    Order order = storage.orders.findOrder(id);
                    if (order != null) {
                        order.setSynchronized(Boolean.TRUE);
                        order.setAssigned(true);
                        order.setStatus(2);
                        Order savedOrder = storage.orders.saveOrder(order);
                        handleOrder(savedOrder, false);
                    }
                }

                // isSystemBusy compares the array's length with 1 when busy and with 0 when not.
                // For example, busy with two entries is true, busy with one is false, and not busy
                // with one is true. Invalid JSON leaves it false.
                if (command.matchesName("BUSYSTATE")) {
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

                // Rebuilds the regions file, one line per parameter. Entries without a comma get
                // their 1-based position as prefix. For example, ["North","5,South"] gives
                // "1,North" and "5,South". Regions are reloaded even if writing failed part way.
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
                    SkatService.loadRegions(SkatService.this);
                    taximeter.regionTracker.refresh();
                }

                // An order sent during a running trip. It is accepted only when parameter 1 is
                // exactly "1". It is stored before onTheRunManager starts.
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
                        storage.orders.updateData(order.data);
                        onTheRunManager.start(order, accepted);
                    } catch (Exception e) {
                        LogUtils.logError("skat",
                                "\u041d\u0435 \u0423\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u043e \u0437\u0430\u043a\u0430\u0437\u0435 \u0432\u0434\u043e\u0433\u043e\u043d\u043a\u0443");
                    }
                }

                // A new order pushed by the server. It is refused with BUSY when an active order
                // exists and either the active one has no positive id or the ids differ. For
                // example, active 42 and incoming 43 is rejected. Active 42 and incoming 42 clears
                // the holder and takes the new data.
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
                                // Locale.ENGLISH keeps the decimal point as '.' whatever the
                                // device locale. Coordinates go longitude first.
                                sendCommand(String.format(Locale.ENGLISH, "$RJCT;%s;BUSY;%f;%f",
                                        order.getId(),
                                        Double.valueOf(lastLocation.getLongitude()),
                                        Double.valueOf(lastLocation.getLatitude())));
                            } else {
                                sendCommand(String.format(Locale.ENGLISH, "$RJCT;%s;BUSY", order.getId()));
                            }
                            // The rejection message and the Crashlytics record are produced only
                            // when the active order has a positive id.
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
                            // The holder is cleared before the new order is stored, so no timer or
                            // stage from the previous order carries over.
                            orderHolder.clear();
                            storage.orders.updateData(order.data);
                            updateOrder(order);
                        }
                    }
                }

                // A server-side edit of a stored order. Orders not found in storage are ignored.
                // The incoming JSON replaces the order, but several fields keep their local
                // values.
                if (command.matchesName("ORDCH")) {
                    Integer id = Integer.valueOf((String) command.getParams().get(0));
                    LogUtils.logDebug("SkatService", String.format(Locale.US,
                            "\u0417\u0430\u043a\u0430\u0437 %d \u0438\u0437\u043c\u0435\u043d\u0435\u043d \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435",
                            id));
                    Order currentOrder = storage.orders.findOrder(id);
                    if (currentOrder != null) {
                        Order order = new Order((String) command.getParams().get(1));
                        // Read from the incoming JSON before the flag is forced to true. The
                        // change sound plays only if the payload itself marked the order
                        // synchronized.
                        boolean isOldSynchronized = order.isSynchronized();
                        order.setSynchronized(Boolean.TRUE);
                        order.setAssigned(currentOrder.isAssigned());

                        // A missing server status keeps the local one. A local status of 4, or one
                        // that is locally final, also overrides whatever the server sent.
                        if (order.getStatus() == null) {
                            order.setStatus(currentOrder.getStatus());
                        } else if (currentOrder.getStatus() != null && (currentOrder.getStatus().intValue() == 4
                                || OrderStatuses.isLocallyFinal(currentOrder.getStatus()))) {
                            order.setStatus(currentOrder.getStatus());
                        }

                        // Fields the server omits are filled from the stored copy so an edit never
                        // clears them.
                        if (order.getBindMinutes() == null) {
                            order.setBindMinutes(currentOrder.getBindMinutes());
                        }
                        if (order.getDeliveryReported() == null) {
                            order.setDeliveryReported(currentOrder.getDeliveryReported());
                        }
                        if (order.getDelivered() == null) {
                            order.setDelivered(currentOrder.getDelivered());
                        }
                        // A fixed rate gets its parent tariff from the taximeter's rate list by
                        // id.
                        if (order.hasRate() && order.getRate().hasId() && order.getRate().isFixed()) {
                            order.getRate().setParent(taximeter.findRate(order.getRate().getId()));
                        }

                        synchronized (orderHolder) {
                            // Текущий заказ
                            if (orderHolder.currentOrder != null && order.getId().equals(orderHolder.currentOrder.getId())) {
                                taximeter.setOrder(order);
                                orderHolder.setOrder(order);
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

                // Same flow as ORDDETAILS, with the JSON's "orderId" as the id. An order that is
                // already active gets a restartTimer rather than startTimer, and status 10 or 11
                // also starts waiting.
                if (command.matchesName("EXCHANGEORDERDETAILS")) {
                    LogUtils.logDebug("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b\u0438 \u0434\u0435\u0442\u0430\u043b\u0438 \u0437\u0430\u043a\u0430\u0437\u0430 \u0441 \u0431\u0438\u0440\u0436\u0438");
                    if (!eventLog.containsOrder((String) command.getParams().get(0))) {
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
                                    order = storage.orders.findOrder(exchangeOrder.getInt("orderId"));
                                }
                                if (order != null) {
                                    order.updateFromJson(exchangeOrder);
                                    order.setSynchronized(Boolean.TRUE);
                                    if (hasActiveOrder()) {
                                        if (!orderHolder.currentOrder.getId().equals(order.getId())) {
                                            // The order belongs to someone other than the current
                                            // order, so only storage is updated. The return also
                                            // skips forwarding.
                                            storage.orders.updateData(order.data);
                                            return;
                                        }
                                        if (order.getStatus().intValue() == 10) {
                                            orderHolder.startWaiting();
                                        }
                                        if (order.getStatus().intValue() == 3 || order.getStatus().intValue() == 11) {
                                            orderHolder.restartTimer(order.getRate().getWaitMinutes() * 60, true);
                                            if (order.getStatus().intValue() == 11) {
                                                orderHolder.startWaiting();
                                            }
                                        }
                                    } else {
                                        setActiveOrder(order, true);
                                    }
                                    orderHolder.persist();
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

                // Full details for an order. Parameter layout: 0 id, 1 rate code, 2–3 pickup
                // street and house, 4–5 destination street and house, 6 client name, 7 note, 8–9
                // pickup lat/lon, 10–11 destination lat/lon, 12 noncash flag, 13 waypoints JSON,
                // 14 parent tariff id, 15–16 place names, 17–18 place markups, 19 operator markup,
                // 20 extras JSON, 21 status, 22 arrival minutes.
                if (command.matchesName("ORDDETAILS")) {
                    LogUtils.logDebug("skat",
                            "\u041f\u043e\u0441\u0442\u0443\u043f\u0438\u043b\u0438 \u0434\u0435\u0442\u0430\u043b\u0438 \u0437\u0430\u043a\u0430\u0437\u0430");
                    Integer id = Integer.valueOf((String) command.getParams().get(0));
                    // Ids eventLog already contains are skipped entirely.
                    if (!eventLog.containsOrder((String) command.getParams().get(0))) {
                        synchronized (orderHolder) {
                            Order activeOrder;
                            if (hasActiveOrder() && orderHolder.currentOrder.getId().equals(id)) {
                                activeOrder = orderHolder.currentOrder;
                            } else {
                                activeOrder = null;
                            }
                            Order order = activeOrder == null ? storage.orders.findOrder(id.intValue()) : activeOrder;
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

                                // Missing coordinates are written as 0.0 rather than left unset.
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

                                // A trailing '%' means a percent markup, otherwise a fixed amount.
                                // For example, "15%" sets percent 15 and "50" sets a fixed 50.
                                // Blank values leave the place's markup unchanged.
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

                                // Existing extras are replaced only when a non-blank extras array
                                // is present. Rates are resolved by rate id, and global extras
                                // only for positive extra ids.
                                if (command.getParams().size() > 20 && !AppUtils.isBlank((String) command.getParams().get(20))) {
                                    try {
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
                                order.setDestination(to);

                                // An order that already has a rate keeps it. The rate code is
                                // parsed only when there is none, and falls back to an empty Rate.
                                // The code is applied in both cases.
                                Rate rate = order.getRate();
                                if (rate == null) {
                                    rate = taximeter.parseRate(rateCode);
                                }
                                Rate currentRate = rate == null ? new Rate() : rate;
                                order.setRate(currentRate);
                                order.applyRateCode(rateCode);
                                LogUtils.logDebug("skat",
                                        "\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u043c \u0434\u0435\u0442\u0430\u043b\u0438 \u0432 \u0430\u043a\u0442\u0438\u0432\u0438\u0442\u0438");
                                // The server status is taken only if the order has none yet. Every
                                // status except 1 and 5 also marks the order assigned.
                                if (order.getStatus() == null && command.getParams().size() > 21
                                        && !AppUtils.isBlank((String) command.getParams().get(21))) {
                                    int status = Integer.parseInt((String) command.getParams().get(21));
                                    order.setStatus(status);
                                    if (status != 1 && status != 5) {
                                        order.setAssigned(true);
                                    }
                                }
                                // While a different order is active, the details are only stored
                                // and the method returns.
                                if (hasActiveOrder()) {
                                    if (!orderHolder.currentOrder.getId().equals(id)) {
                                        storage.orders.updateData(order.data);
                                        return;
                                    }
                                } else {
                                    // Timers are started only when no order is active. Statuses 2
                                    // and 10 use parameter 22 in minutes, for example "7" gives
                                    // 420 seconds. Statuses 3 and 11 use the rate's wait minutes.
                                    // The order then becomes active.
                                    if ((order.getStatus().intValue() == 2 || order.getStatus().intValue() == 10)
                                            && command.getParams().size() > 22
                                            && !AppUtils.isBlank((String) command.getParams().get(22))) {
                                        orderHolder.startTimer(Integer.parseInt((String) command.getParams().get(22)) * 60);
                                        if (order.getStatus().intValue() == 10) {
                                            orderHolder.startWaiting();
                                        }
                                    }
                                    if (order.getStatus().intValue() == 3 || order.getStatus().intValue() == 11) {
                                        orderHolder.startTimer(order.getRate().getWaitMinutes() * 60);
                                        if (order.getStatus().intValue() == 11) {
                                            orderHolder.startWaiting();
                                        }
                                    }
                                    setActiveOrder(order, true);
                                }
                                LogUtils.logDebug("skat",
                                        "\u0414\u0435\u0442\u0430\u043b\u0438 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u044b, \u0430\u043d\u0430\u043b\u0438\u0437\u0438\u0440\u0443\u0435\u043c \u0442\u0430\u0440\u0438\u0444");
                                // A fixed rate loads its parent tariff from parameter 14 only
                                // while the meter is idle, and is then applied. A non-fixed rate
                                // switches the tariff only while the meter is idle. A running
                                // meter keeps its tariff.
                                if (currentRate.isFixed()) {
                                    try {
                                        if (command.getParams().size() > 14) {
                                            int rateId = Integer.parseInt((String) command.getParams().get(14));
                                            LogUtils.logDebug("skat",
                                                    "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0442\u0430\u0440\u0438\u0444 \u0434\u043b\u044f \u0441\u0442\u043e\u044f\u043d\u043e\u0447\u043d\u043e\u0433\u043e \u0441\u0447\u0435\u0442\u0447\u0438\u043a\u0430. \u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u0432 \u0442\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440");
                                            if (!taximeter.isTaxometrActive()) {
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
                                } else if (!taximeter.isTaxometrActive()) {
                                    taximeter.switchRate(currentRate.getId(), true);
                                } else {
                                    LogUtils.logDebug("skat",
                                            "\u0422\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440 \u0443\u0436\u0435 \u0437\u0430\u043f\u0443\u0449\u0435\u043d, \u0442\u0430\u0440\u0438\u0444 \u043d\u0435 \u043c\u0435\u043d\u044f\u0435\u043c");
                                }
                                orderHolder.persist();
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

                // Payment for an order marks it 100 and drops it. The current order is preferred
                // over the stored copy.
                if (command.matchesName("ORDPAY")) {
                    Integer id = Integer.valueOf((String) command.getParams().get(0));
                    Order activeOrder = orderHolder.currentOrder;
                    Order order;
                    if (activeOrder != null && id.equals(activeOrder.getId())) {
                        order = orderHolder.currentOrder;
                    } else {
                        order = storage.orders.findOrder(id);
                    }
                    if (order != null) {
                        order.setSynchronized(Boolean.TRUE);
                        order.setStatus(100);
                        // Posted to the main looper so the toast is created on the UI thread,
                        // whatever thread delivers the command.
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

                // Server confirmation of the current order. arrivalMinutes changes only when a
                // second parameter is sent, and the old value is kept otherwise. The timer runs
                // for arrivalMinutes × 60 seconds, for example 5 minutes gives 300. Status 10
                // keeps its stage and starts waiting.
                if (command.matchesName("CFRM")) {
                    Integer id = Integer.valueOf((String) command.getParams().get(0));
                    if (command.getParams().size() > 1) {
                        arrivalMinutes = Integer.valueOf((String) command.getParams().get(1));
                    }

                    if (hasActiveOrder() && id.equals(orderHolder.currentOrder.getId())) {
                        if (orderHolder.currentOrder.getStatus().intValue() != 10) {
                            orderHolder.setStage(2);
                        }
                        orderHolder.currentOrder.setSynchronized(Boolean.TRUE);
                        orderHolder.setConfirmed(true);
                        orderHolder.startTimer(arrivalMinutes.intValue() * 60);
                        orderHolder.awaitingConfirmation = false;
                        if (orderHolder.currentOrder.getStatus().intValue() == 10) {
                            orderHolder.startWaiting();
                        }
                        orderHolder.persist();
                        finishOrder(orderHolder.currentOrder);
                    }
                }

                // Приходит при изменении статуса на сервере
                if (command.matchesName("ORDST")) {
                    Integer id = Integer.valueOf((String) command.getParams().get(0));
                    int status = Integer.parseInt((String) command.getParams().get(1));
                    Integer newStatus = status;
                    Order activeOrder = orderHolder.currentOrder;
                    boolean isCurrent = activeOrder != null && id.equals(activeOrder.getId());
                    Order order = storage.orders.findOrder(id);
                    if (order == null && isCurrent) {
                        order = orderHolder.currentOrder;
                    }
                    if (order != null && !order.isEmpty()) {
                        boolean isOldSynchronized = order.isSynchronized();
                        currentOrderStatus = order.getStatus();
                        order.setSynchronized(Boolean.TRUE);
                        synchronized (orderHolder) {
                            if (hasActiveOrder() && id.equals(orderHolder.currentOrder.getId())) {
                                Integer previousStatus = currentOrderStatus;
                                // A repeated status is ignored entirely. The method returns, so
                                // the order is not finished and the command is not forwarded.
                                if (previousStatus != null && previousStatus.equals(newStatus)) {
                                    LogUtils.logDebug("skat",
                                            "\u0421\u0442\u0430\u0442\u0443\u0441 \u0443\u0436\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d. \u0418\u0433\u043d\u043e\u0440\u0438\u0440\u0443\u0435\u043c");
                                    return;
                                }

                                LogUtils.logDebug("skat", "Updating order status");
                                if (status == 10 || status == 11) {
                                    // While the previous status is 4, statuses 10 and 11 are
                                    // dropped without touching the order.
                                    if (currentOrderStatus.intValue() == 4) {
                                        return;
                                    }
                                    if (status == 11) {
                                        // Status 11 stamps delivery time and restarts the holder's
                                        // timer for freeTimeout minutes. For example, freeTimeout
                                        // 10 gives 600 seconds. Both 10 and 11 then start waiting
                                        // and play the confirmation sound.
                                        orderHolder.currentOrder.setDelivered(new Date());
                                        orderHolder.restartTimer(freeTimeout * 60, true);
                                    }
                                    if (status == 10) {
                                        orderHolder.currentOrder.setDeliveryReported(new Date());
                                    }
                                    orderHolder.startWaiting();
                                    soundPlayer.playSound("sound:order:confirmed");
                                }
                                setStatus(newStatus);

                                // A terminal status is handed to updateOrderStatus and the method
                                // returns. The holder is not persisted and finishOrder is not
                                // called here.
                                if (OrderStatuses.isTerminal(newStatus)) {
                                    updateOrderStatus(order.getId(), order.isReserved(), newStatus, isOldSynchronized);
                                    return;
                                }
                                orderHolder.persist();
                                if (status == 100) {
                                    if (orderHolder.currentOrder.isCashless()) {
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
                                    storage.orders.saveOrder(orderHolder.currentOrder);
                                }
                                // From here on the holder's instance is used, so finishOrder sees
                                // the copy that carries the new delivery stamps.
                                order = orderHolder.currentOrder;
                            } else {
                                LogUtils.logDebug("skat",
                                        "\u041f\u0440\u0438\u0448\u043b\u0438 \u0434\u0430\u043d\u043d\u044b\u0435 \u043d\u0435 \u043e \u0442\u0435\u043a\u0443\u0449\u0435\u043c \u0437\u0430\u043a\u0430\u0437\u0435");
                                LogUtils.logDebug("skat",
                                        "\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0435\u043c \u043d\u0430\u0439\u0442\u0438 \u0438 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0435\u0441\u043b\u0438 \u0435\u0441\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b");
                                // This is not the current order, so only the stored row is
                                // updated. Statuses 10 and 11 still record their timestamps.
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
                                storage.orders.saveOrder(order);

                                if (OrderStatuses.isTerminal(newStatus)) {
                                    updateOrderStatus(order.getId(), order.isReserved(), newStatus, isOldSynchronized);
                                }
                            }
                        }
                        // Orders whose new status counts as removed are not passed to finishOrder.
                        if (!OrderStatuses.isRemoved(newStatus)) {
                            finishOrder(order);
                        }
                    } else {
                        LogUtils.logDebug("skat", String.format("Order with id = %s not found", id));
                    }
                }

                // Приходит при изменении статуса на сервере
                if (command.matchesName("ORDSTATUS")) {
                    int idValue = Integer.parseInt((String) command.getParams().get(0));
                    Integer id = idValue;
                    int status = Integer.parseInt((String) command.getParams().get(1));
                    Integer newStatus = status;
                    Order activeOrder = orderHolder.currentOrder;
                    boolean isCurrent = activeOrder != null && id.equals(activeOrder.getId());
                    // Storage is searched first. The holder's current order is used only when
                    // storage has no row for this id.
                    Order order = storage.orders.findOrder(idValue);
                    if (order == null && isCurrent) {
                        order = orderHolder.currentOrder;
                    }

                    // Captured before the flag is forced to true, so updateOrderStatus receives
                    // the value the order had before this command.
                    boolean isOldSynchronized = order != null && order.isSynchronized();
                    if (order != null) {
                        order.setSynchronized(Boolean.TRUE);
                    }
                    synchronized (orderHolder) {
                        // The reconciliation branch needs the id to match the current order and an
                        // order object to exist. Any other id falls through to the plain
                        // stored-order update below.
                        if (hasActiveOrder() && orderHolder.currentOrder.getId().equals(id) && order != null) {
                            currentOrderStatus = orderHolder.currentOrder.getStatus();
                            LogUtils.logDebug("skat",
                                    "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0441\u0442\u0430\u0442\u0443\u0441 \u0437\u0430\u043a\u0430\u0437\u0430 "
                                    + newStatus
                                    + " \u0442\u0435\u043a\u0443\u0449\u0438\u0439 \u0441\u0442\u0430\u0442\u0443\u0441 "
                                    + currentOrderStatus);
                            if (OrderStatuses.isTerminal(newStatus)) {
                                updateOrderStatus(order.getId(), order.isReserved(), newStatus, isOldSynchronized);
                                return;
                            }
                            if (status == 100) {
                                dropOrder(order.getId(), order.isReserved(), newStatus);
                                return;
                            }
                            if (currentOrderStatus.intValue() == 7 && status == 11) {
                                LogUtils.logDebug("skat", "send 7 status to server");
                                sendCommand("$ORDST;" + orderHolder.currentOrder.getId() + ";7");
                                return;
                            }
                            // Дублируем подтверждение, если сервер не получил его
                            if (currentOrderStatus.intValue() == 2 && (status == 1 || status == 5)) {
                                LogUtils.logDebug("skat",
                                        "\u0414\u0443\u0431\u043b\u0438\u0440\u0443\u0435\u043c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f");
                                if (lastLocation != null) {
                                    sendCommand("$CFRM;" + orderHolder.currentOrder.getId() + ";" + arrivalMinutes
                                            + ";" + lastLocation.getLongitude() + ";" + lastLocation.getLatitude());
                                } else {
                                    sendCommand("$CFRM;" + orderHolder.currentOrder.getId() + ";" + arrivalMinutes);
                                }
                                return;
                            }
                            // Local status 3 against server status 10 re-sends $ONPLACE. The local
                            // status stays as it is.
                            if (currentOrderStatus.intValue() == 3 && status == 10) {
                                LogUtils.logDebug("skat",
                                        "\u0414\u0443\u0431\u043b\u0438\u0440\u0443\u0435\u043c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u044a\u0435\u0437\u0434\u0430 \u043d\u0430 \u0437\u0430\u043a\u0430\u0437");
                                if (lastLocation != null) {
                                    sendCommand("$ONPLACE;" + orderHolder.currentOrder.getId() + ";"
                                            + lastLocation.getLongitude() + ";" + lastLocation.getLatitude());
                                } else {
                                    sendCommand("$ONPLACE;" + orderHolder.currentOrder.getId());
                                }
                                return;
                            }
                            // A local status 4 is never replaced by a different server status
                            // here. The client pushes 4 back to the server instead.
                            if (currentOrderStatus.intValue() == 4 && status != 4) {
                                LogUtils.logDebug("skat", "send 4 status to server");
                                if (lastLocation != null) {
                                    sendCommand("$ORDST;" + orderHolder.currentOrder.getId() + ";4;"
                                            + lastLocation.getLongitude() + ";" + lastLocation.getLatitude());
                                } else {
                                    sendCommand("$ORDST;" + orderHolder.currentOrder.getId() + ";4");
                                }
                                return;
                            }
                            if (currentOrderStatus.intValue() == 7 && status == 11) {
                                LogUtils.logDebug("skat",
                                        "\u0421\u0442\u0430\u0442\u0443\u0441 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f \u043d\u0430 \u0431\u043e\u043b\u0435\u0435 \u0440\u0430\u043d\u043d\u0438\u0439. \u0418\u0433\u043d\u043e\u0440\u0438\u0440\u0443\u0435\u043c");
                            } else if (!newStatus.equals(currentOrderStatus) || status == 87) {
                                LogUtils.logDebug("skat",
                                        "\u0421\u0442\u0430\u0442\u0443\u0441 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0441\u044f \u0437\u0430 \u0432\u0440\u0435\u043c\u044f \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0438\u044f \u0441\u0432\u044f\u0437\u0438");
                                if (!OrderStatuses.isTerminal(newStatus)) {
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
                            storage.orders.updateData(order.data);
                            if (OrderStatuses.isTerminal(newStatus)) {
                                updateOrderStatus(order.getId(), order.isReserved(), newStatus, isOldSynchronized);
                            }

                            // Status 100 for a stored non-current order shows a message built from
                            // its pickup address and drops it. This only happens while storage
                            // still has an entity for the id.
                            if (100 == status && storage.orders.getEntity(order.getId()) != null) {
                                sendSkatMessage(102, String.format("%s: %s",
                                        order.getFrom().getAddressText(SkatService.this),
                                        getString(su.zenlebex.client54_deliveio.R.string.order_completed_by_operator)));
                                dropOrder(order.getId(), order.isReserved(), newStatus);
                            }
                        }
                    }
                }

                // Completion acknowledged. A placeholder order is built when storage has none, so
                // removeOrder always runs. It counts as reserved only when the id equals
                // currentOrderId.
                if (command.matchesName("CMPLTOK")) {
                    Integer id = Integer.valueOf((String) command.getParams().get(0));
                    Order order = storage.orders.findOrder(id);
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
                        RegionInfo rgn;
                        // regionMap is read under its own lock. Counters are set on the RegionInfo
                        // outside that lock.
                        synchronized (regionMap) {
                            rgn = regionMap.get(id);
                        }
                        if (rgn == null) {
                            LogUtils.logDebug("skat",
                                    "\u0422\u0430\u043a\u043e\u0433\u043e \u0440\u0430\u0439\u043e\u043d\u0430 \u043d\u0435\u0442 \u0432 \u0441\u043f\u0438\u0441\u043a\u0435");
                            return;
                        }
                        rgn.setDriverCount(Integer.parseInt((String) command.getParams().get(1)));
                        rgn.setFreeOrderCount(Integer.parseInt((String) command.getParams().get(2)));
                        // Every snapshotListeners call here is closed by endBroadcast, and each
                        // callback sits in its own try so one failing listener does not stop the
                        // rest. Keep this pairing in new branches.
                        for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionsCallbacks.snapshotListeners()) {
                            try {
                                callback.onRegionUpdated(id, rgn.getDriverCount(), rgn.getFreeOrderCount());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        regionsCallbacks.endBroadcast();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (command.matchesName("POS")) {
                    currentRegionId = Integer.parseInt((String) command.getParams().get(0));
                    queuePosition = Integer.parseInt((String) command.getParams().get(1));
                    SkatService.updateRegionPosition(SkatService.this);
                    for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionsCallbacks.snapshotListeners()) {
                        try {
                            callback.onPosition(currentRegionId, queuePosition);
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
                            callback.onUnregistered();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    regionsCallbacks.endBroadcast();
                }

                // $SMSOK is sent before anything else. A blank or "0" id means an operator message
                // with no named sender. The group is decided before the id is cleared.
                if (command.matchesName("SMS")) {
                    sendCommand("$SMSOK");
                    ChatChannel channel = ChatChannel.operator();
                    String id = (String) command.getParams().get(0);
                    String text = (String) command.getParams().get(1);
                    String group = !AppUtils.isBlank(id) && !id.equals("0") ? "driver" : "operator";
                    if (AppUtils.isBlank(id) || id.equals("0")) {
                        id = null;
                    }
                    // Имя отправителя может прийти в начале текста: "(имя) текст"
                    if (id == null && text.startsWith("(")) {
                        // Splits on ") ". "(Dispatch) hi" gives sender "Dispatch" and text "hi".
                        // "(Dispatch)" alone gives sender "Dispatch)" and empty text. Only the
                        // segment after the first ") " is kept.
                        String[] arr = text.split("\\) ");
                        String senderName = arr[0].substring(1);
                        try {
                            text = arr[1];
                        } catch (ArrayIndexOutOfBoundsException e) {
                            text = "";
                        }
                        id = senderName;
                    }
                    long ts = DateUtils.toServerTime(new Date().getTime());
                    ChatMember sender = new ChatMember();
                    sender.setName(id);
                    sender.setGroup(group);
                    // The sender id is its display name, so two senders with the same name share
                    // an id.
                    sender.setId(sender.getDisplayName());

                    ChatMessage message = new ChatMessage();
                    message.setTimestamp(ts);
                    // The message id is the timestamp, so two messages in the same millisecond get
                    // the same id.
                    message.setId(String.valueOf(message.getTimestamp()));
                    message.setChannelId((String) channel.getId());
                    message.setSender(sender);
                    message.setText(text);
                    message.setStatus(1);

                    chatCallbacks.notifyMessage((String) message.getId(), message);
                    for (ChatEntity item : (List<ChatEntity>) storage.chats.getEntries()) {
                        chatCallbacks.notifyStatus((String) channel.getId(), item.getId());
                    }
                    // In the foreground the text goes to the app as a message. Otherwise a chat
                    // notification shows the unread count for the operator channel.
                    if (appLifecycle.isInForeground()) {
                        String notice = !AppUtils.isBlank(sender.getDisplayName())
                                ? sender.getDisplayName() + ": " + text : text;
                        sendSkatMessage(100, notice);
                    } else {
                        ChatNotifications.show(SkatService.this, channel, storage.chats.getUnread(channel));
                    }
                }

                // Marks only the last operator message with status 2, then refreshes every chat
                // entry's status.
                if (command.matchesName("SMSOK")) {
                    ChatMessage message = storage.chats.getLastMessage(ChatChannel.operatorId());
                    if (message != null) {
                        message.setStatus(2);
                        chatCallbacks.notifyMessage((String) message.getId(), message);
                        for (ChatEntity item : (List<ChatEntity>) storage.chats.getEntries()) {
                            chatCallbacks.notifyStatus(ChatChannel.operatorId(), item.getId());
                        }
                    }
                }

                // State 12 is emitted for every error, even "badcommand". The listed codes return
                // early. Every other code, including "youban" and "schedule", first empties the
                // free-order list for all listeners.
                if (command.matchesName("ERR")) {
                    stateBroadcaster.emitSticky("SkatServiceState", 12, null, true);
                    if (((String) command.getParams().get(0)).equals("badcommand")) {
                        return;
                    }
                    // Only the SSL port from parameter 2 and the flag are stored. The current
                    // connection is left as it is and the user is told to restart.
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

                    // The saved sid is cleared before logging in again so the stale session is not
                    // reused.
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
                    for (OrdersCallback callback : (ArrayList<OrdersCallback>) ordersCallbacks.snapshotListeners()) {
                        try {
                            callback.notifyFreeOrders(newFreeOrders);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    ordersCallbacks.endBroadcast();

                    // A third parameter with valid JSON sets detailed ban info and returns.
                    // Missing or invalid JSON clears the ban properties and shows the plain
                    // message.
                    if (((String) command.getParams().get(0)).equals("youban")) {
                        String info = (String) command.getParams().get(1);
                        banned = true;
                        // Могут прилетать расширенные данные о бане
                        if (command.getParams().size() > 2) {
                            try {
                                String properties = (String) command.getParams().get(2);
                                JSONObject jsonObj = new JSONObject(properties);
                                setBanInfo(info, jsonObj);
                                return;
                            } catch (JSONException ignored) {
                            }
                        }
                        SkatService.getBanProperties(SkatService.this).clear();
                        sendSkatMessage(101, info);
                        return;
                    }
                    if (((String) command.getParams().get(0)).equals("schedule")) {
                        sendSkatMessage(100, (String) command.getParams().get(1));
                        return;
                    }
                    sendSkatMessage(100, (String) command.getParams().get(1));
                }

                // "noreport" asks with no message. "reject" adds a message only when a reason
                // parameter exists. Unknown statuses change nothing.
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

                // Blank entries are skipped. An empty result is still broadcast, so listeners
                // clear their lists.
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

                // The server's list of attached orders is treated as complete. Each order in it is
                // saved, flagged as synchronized and finished. Only orders whose status counts as
                // assigned are marked assigned, and only the one matching the holder is marked
                // active, and only while the meter runs.
                if (command.matchesName("GETATTACHED")) {
                    LogUtils.logDebug("SkatService", "GETATTACHED " + command.getParams().toString());

                    List<OrderEntity> attachedOrders = storage.orders.getAttached();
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
                                        if (OrderStatuses.isAssignedStatus(actualOrder.getStatus())) {
                                            actualOrder.setAssigned(true);
                                        }
                                        if (taximeter.isTaxometrActive()) {
                                            Order activeOrder = orderHolder.currentOrder;
                                            if (activeOrder != null && activeOrder.getId().equals(actualOrder.getId())) {
                                                actualOrder.setActive(synced);
                                            }
                                        }

                                        fillOrderExtraPrices(actualOrder);

                                        Order savedOrder = storage.orders.saveOrder(actualOrder);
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
                        if (!badOrderEntity.isLocal && !actualOrders.contains(new Order(badOrderEntity))) {
                            storage.orders.delete(badOrderEntity.orderId);
                            closeOrder(badOrderEntity.orderId, badOrderEntity.reserved, 95);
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

                // Everything after the region id is a car entry. A single parameter yields an
                // empty list.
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

                // Balance is merged into the user as a single-key JSON. State 12 is emitted on the
                // first BLNC while balanceReceived is false.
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

                // Receiving templates clears autoStart, which stops SID from requesting them
                // again. The file is overwritten with one template per line.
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

                // Saved with commit. While this value is non-blank, SID does not request order
                // times again.
                if (command.matchesName("ORDERTIMES")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("orderTimeChoose", (String) command.getParams().get(0));
                    editor.commit();
                }

                if (command.matchesName("Q")) {
                    int id = Integer.parseInt((String) command.getParams().get(0));
                    int val = Integer.parseInt((String) command.getParams().get(1));
                    try {
                        RegionInfo rgn;
                        synchronized (regionMap) {
                            rgn = regionMap.get(id);
                        }
                        LogUtils.logDebug("skat", "Driver count change: " + val + " rgn: " + rgn.getDriverCount()
                                + " isTaxometrActive: " + taximeter.isTaxometrActive());
                        rgn.setDriverCount(val);
                        for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionsCallbacks.snapshotListeners()) {
                            try {
                                callback.onDriversCount(id, val);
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
                    int id = Integer.parseInt((String) command.getParams().get(0));
                    int val = Integer.parseInt((String) command.getParams().get(1));
                    try {
                        RegionInfo rgn;
                        synchronized (regionMap) {
                            rgn = regionMap.get(id);
                        }
                        if (rgn == null) {
                            return;
                        }
                        LogUtils.logDebug("skat", "Free order change: " + val + " rgn: " + rgn.getFreeOrderCount()
                                + " isTaxometrActive: " + taximeter.isTaxometrActive());

                        if (val > rgn.getFreeOrderCount().intValue() && !hasActiveOrder()) {
                            soundPlayer.playSound("foSound");
                        }

                        rgn.setFreeOrderCount(val);
                        for (RegionsCallback callback : (ArrayList<RegionsCallback>) regionsCallbacks.snapshotListeners()) {
                            try {
                                callback.onFreeOrdersCount(id, val);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        regionsCallbacks.endBroadcast();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (command.matchesName("RESORDS")) {
                    int id = Integer.parseInt((String) command.getParams().get(0));
                    SkatService.requestReservedOrders(SkatService.this, id);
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
                        props.put(User.KEY_BONUS, balance);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    updateUser(props);
                }

                // Fields are applied to the holder's current order. Parameter 0 is only logged.
                // Layout here differs from ORDDETAILS: 4 pickup street, 5 client name, 6 note, 7–8
                // pickup lat/lon, 9–10 destination lat/lon, 11 waypoints, 12 destination street,
                // 13–14 names, 15–16 place markups, 17 operator markup, 18 extras.
                if (command.matchesName("UPDRESORD")) {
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

                        // Place fields are written only onto places the order already has. No new
                        // Place is created here.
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

                // Asks the driver to confirm a preliminary order. It is stored with status 52
                // before askOrderMode runs.
                if (command.matchesName("CFRMRESORD")) {
                    int orderId = Integer.parseInt((String) command.getParams().get(0));
                    LogUtils.logDebug("skat",
                            "\u043f\u043e\u043b\u0443\u0447\u0435\u043d \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435 \u043f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u0437\u0430\u043a\u0430\u0437\u0430 "
                            + orderId);
                    Order order = storage.orders.findOrder(orderId);
                    order.setSynchronized(Boolean.TRUE);
                    soundPlayer.playSound("sound:preorder:confirm");
                    order.setStatus(52);
                    storage.orders.saveOrder(order);
                    finishOrder(order);
                    askOrderMode(order, 4);
                }

                // Short preliminary-order record with status 50. Name and phone are read only when
                // both are present, and the phone is stored as the note. The priority is set only
                // when exactly 11 parameters arrive: value, foreground and background colour.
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
                        order.setDestination(to);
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

                    refreshReservedOrders();
                }

                // The full layout of a preliminary order. The string "null" counts as no id. The
                // order is built from scratch with status 53, reserved and assigned.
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
                    Order earlyOrder = new Order((OrderEntity) storage.orders.getEntity(orderId));
                    if (!earlyOrder.isEmpty()) {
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
                    // Latitude and longitude share one try, so a bad latitude also leaves
                    // longitude null. The place then keeps null coordinates.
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
                    order.setDestination(to);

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

                // The cipher is finished only when the stream is closed. The finally block
                // therefore has to run before reloadRates reads the file. Without the close, the
                // last encrypted block would be missing. The first parameter is also kept in the
                // static ratesData.
                if (command.matchesName("RTS")) {
                    // Тарифы сохраняются в файл в зашифрованном виде
                    OutputStream output = null;
                    try {
                        try {
                            ratesData = (String) command.getParams().get(0);
                        } catch (Exception ignored) {
                        }
                        CryptoUtils.init();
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
                    taximeter.reloadRates();
                    // Posted through the service handler, so listeners are notified on its looper
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SkatService.onRatesUpdated(SkatService.this);
                        }
                    });
                }

                if (command.matchesName("RATEREGIONS")) {
                    LogUtils.logDebug("skat", "recive rateregions^ " + command.getParams().size());
                    OutputStream output = null;
                    try {
                        FileOutputStream fos = openFileOutput("rateregions", MODE_PRIVATE);
                        output = new BufferedOutputStream(fos);
                        // An empty list writes exactly "none". A single empty parameter writes
                        // "none" followed by an empty line, giving "none\n". Any other list is
                        // written one parameter per line.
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

                // Ban info is cleared before the flag so the two never disagree after this block.
                if (command.matchesName("UNBAN")) {
                    setBanInfo(null, null);
                    banned = false;
                    sendSkatMessage(101, getString(su.zenlebex.client54_deliveio.R.string.unblocked_success));
                }

                // cabinet_enabled is removed first, so it is absent unless this batch sends it
                // again. Each parameter is "key=value" split on '='. In "a=b=c" the value is "b".
                // A parameter without '=' is logged and skipped, and the rest still apply. Boolean
                // keys are true only for "1".
                if (command.matchesName("SETTINGS")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("cabinet_enabled");
                    try {
                        for (String param : (List<String>) command.getParams()) {
                            try {
                                String[] props = param.split("=");
                                LogUtils.logDebug("SkatService",
                                        String.format("Setting update: %s (%s,%s)", param, props[0], props[1]));
                                if (Arrays.asList(SkatService.getBooleanSettingKeys(SkatService.this)).contains(props[0])) {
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
                    // commit, not apply, because the values are read back immediately below.
                    editor.commit();

                    newResordProtocol = prefs.getString("new_resord_protocol", "0").equals("1");

                    // A cancelled Timer cannot schedule again, so a new one replaces it. The
                    // interval is in seconds: the default "30" gives 30000 ms, and the first run
                    // comes after one full interval. A non-numeric gps_interval throws here, so
                    // reloadSettings and the callbacks are skipped.
                    if (SkatService.getGpsTimer(SkatService.this) != null) {
                        SkatService.getGpsTimer(SkatService.this).cancel();
                        SkatService.getGpsTimer(SkatService.this).purge();
                    }

                    int interval = Integer.parseInt(prefs.getString("gps_interval", "30")) * 1000;
                    SkatService.setGpsTimer(SkatService.this, new Timer());
                    Timer timer = SkatService.getGpsTimer(SkatService.this);
                    timer.schedule(SkatService.this.new GpsTrackingTask(), (long) interval, (long) interval);

                    taximeter.reloadSettings();
                    for (StatusCallback callback : (ArrayList<StatusCallback>) statusCallbacks.snapshotListeners()) {
                        try {
                            callback.onSettingsUpdated();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    statusCallbacks.endBroadcast();
                }

                // Сервер присвоил идентификатор самостоятельному заказу
                if (command.matchesName("DORD")) {
                    queuePosition = null;
                    currentRegionId = null;
                    synchronized (orderHolder) {
                        if (hasActiveOrder()) {
                            Integer oldId = orderHolder.currentOrder.getId();
                            int id = Integer.parseInt((String) command.getParams().get(0));
                            Order order = storage.orders.findOrder(oldId);
                            order.setId(id);
                            order.setSynchronized(Boolean.TRUE);

                            orderHolder.setOrderId(id);
                            orderHolder.setRegistered(true);
                            orderHolder.persist();
                            storage.orders.saveOrder(order);
                            for (OrderCallback callback : (ArrayList<OrderCallback>) orderCallbacks.snapshotListeners()) {
                                try {
                                    callback.onOrderIdChanged(oldId, id);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            orderCallbacks.endBroadcast();
                        }
                    }
                }

                // Confirms the batch sent on SID. Only now are the locally stored unregistered
                // orders deleted.
                if (command.matchesName("DORDSOK")) {
                    LogUtils.logDebug("skat",
                            "\u0421\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u0437\u0430\u043a\u0430\u0437\u044b \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u044b \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435");
                    storage.orders.deleteUnregistered();
                }

                if (command.matchesName("USR_JSON")) {
                    String userJson = (String) command.getParams().get(0);
                    try {
                        updateUser(new JSONObject(userJson));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // cityId, serviceId and groupId stay null when unparsable. A bad city id also
                // stops serviceId and groupId from being read, since all share one try.
                // Crashlytics gets the raw strings.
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
                                callback.onFiscalSuccess(orderId, msg, invoice);
                                CheckResultListener dialog = checkDialog;
                                if (dialog != null) {
                                    dialog.onCheckResult(true);
                                }
                                continue;
                            }
                            callback.onFiscalFailure(orderId, (String) command.getParams().get(2),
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

                if (command.matchesName("ADSLIST")) {
                    List<Article> articles = new ArrayList<>();
                    try {
                        // Parameters are joined back with ';' because the JSON payload can contain
                        // ';', which separates command parameters. create_date is in seconds and
                        // "000" turns it into milliseconds, for example "1700000000" becomes
                        // "1700000000000". A null date gives "0".
                        String data = AppUtils.join(command.getParams(), ";");
                        JSONArray arr = new JSONArray(data);
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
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
                        article.setContent(obj.getString("content"));
                        updateArticle(article);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (command.matchesName("PROMISEDPAYMENT")) {
                    String status = (String) command.getParams().get(0);
                    if ("FAIL".equals(status)) {
                        String message = (String) command.getParams().get(1);
                        for (PromisedPaymentsCallback callback : (ArrayList<PromisedPaymentsCallback>) promisedPaymentsCallbacks.snapshotListeners()) {
                            try {
                                callback.onPromisedPaymentFailed(message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        promisedPaymentsCallbacks.endBroadcast();
                    } else if ("OK".equals(status)) {
                        for (PromisedPaymentsCallback callback : (ArrayList<PromisedPaymentsCallback>) promisedPaymentsCallbacks.snapshotListeners()) {
                            try {
                                callback.onPromisedPaymentSucceeded();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        promisedPaymentsCallbacks.endBroadcast();
                    }
                }

                // Parameter layout: 1 amount, 2 default amount, 3 custom flag "True", 4 custom
                // sum, 5 locked, 6 three-day flag, 7 existing amount. Without parameter 7, the
                // default amount stands in for the existing amount. The denied branch catches only
                // RemoteException.
                if (command.matchesName("PROMISEDPAYMENTALLOWED")) {
                    if (!"OK".equals((String) command.getParams().get(0))) {
                        String message = (String) command.getParams().get(1);
                        for (PromisedPaymentsCallback callback : (ArrayList<PromisedPaymentsCallback>) promisedPaymentsCallbacks.snapshotListeners()) {
                            try {
                                callback.onPromisedPaymentDenied(message);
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
                                callback.onPromisedPaymentAllowed(amount, existedAmount, hasExistedAmount, isCustom,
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
                // A subscriber that throws or whose process has died is logged and skipped. The
                // remaining subscribers still receive the command.
                for (int i = 0; i < count; i++) {
                    try {
                        ((CommandCallback) commandCallbacks.getBroadcastItem(i)).onCommandReceived(command);
                    } catch (NullPointerException | RemoteException e) {
                        SkatService.logMessage(SkatService.this, "mCommandCallbacks RemoteException: " + e.getMessage());
                    }
                }
                try {
                    commandCallbacks.finishBroadcast();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onCommand(SkatCommand command) {
                try {
                    handleCommand(command);
                } catch (Exception e) {
                    LogUtils.logException("SkatService", e);
                }
            }
        };
        connection.setCommandListener(listener);
    }
}
