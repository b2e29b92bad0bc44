package su.zenlebex.client54_deliveio.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.SparseArray;
import android.widget.Toast;

import currency.SoundPlayer;
import db.AppDatabase;
import app.db.entity.FilterEntity;
import location.GpsStatusMonitor;
import location.LocationProvider;
import modules.ServiceModule;
import app.skat.net.SkatClient;
import app.notify2.NotificationManager2;
import notify.OrderNotifier;
import app.notify.ServiceInit;
import app.order.CodePredicates;
import persistence.Taxometr;
import app.util2.AppUtils;
import app.util2.GpsSource;
import app.util2.LogUtils;
import app.util2.MessageSender;
import app.util2.SpeechHelper;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.BonusAccount;
import su.zenlebex.client54_deliveio.model.GlobalExtra;
import su.zenlebex.client54_deliveio.model.GpsSatellite;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.Place;
import su.zenlebex.client54_deliveio.model.Rate;
import su.zenlebex.client54_deliveio.model.User;

public class SkatService extends Service implements LocationProvider.Listener, GpsStatusMonitor.StatusListener, GpsSource.GpsSourceListener
{

    public AppDatabase orderRepository;
    public SharedPreferences prefs;
    private Geocoder geocoder;
    public OrderHolder orderHolder;
    protected boolean active;
    private String lastServerText;
    public ChatCallbackHandler autoRegRegion;
    public SkatClient connection;
    private LocationProvider apiClient;
    private GpsStatusMonitor locationListener;
    public Location lastLocation;
    private Location previousLocation;
    private PowerManager.WakeLock wakeLock;
    private RemoteOrderApi.Stub orderHandler;
    private long lastFixTime;
    public com.github.zafarkhaja.semver.c_2 appVersion;
    public ServiceModule serviceModule;
    public NotificationManager2 notifier;
    private Timer timer;
    public Taxometr taximeter;
    public SoundPlayer soundPlayer;
    public SpeechHelper notificationHelper;
    public int serviceState = 1;
    private boolean isRunning = false;
    /**
     * Both counts stay at -1 until the first satellite update.
     */
    private int lastStatus = -1;
    private int currentStatus = -1;
    private List lastRegions = Collections.EMPTY_LIST;
    public final ListenerList connectionListeners = new ListenerList();
    public final ListenerList orderListeners = new ListenerList();
    public final ListenerList chatListeners = new ListenerList();
    public final ListenerList locationListeners = new ListenerList();
    public final ListenerList messageListeners = new ListenerList();
    public final ListenerList balanceListeners = new ListenerList();
    public final ListenerList settingsListeners = new ListenerList();
    public Handler handler = new Handler();
    protected boolean smsTemplatesLoaded = true;
    protected boolean extrasRequested = true;
    public List smsTemplates = new ArrayList<>();
    private final Map pendingRequests = new HashMap<>();
    protected int retryCount = 0;
    public String statusText = "";
    private StateTracker stateTracker = new StateTracker();
    public boolean awaitingOrder = false;
    public int messageCount = 0;
    public boolean messagePending = false;
    public int queuePosition = 0;
    public PendingRequest currentRequest = null;
    private BonusAccount bonusAccount = null;
    private String balance = "0";
    public List features = new ArrayList<>();
    public boolean soundEnabled = true;
    public boolean demoMode = false;
    public Integer bonusPoints = null;
    public Integer lastOrderId = null;
    /**
     * The value is in minutes and is replaced when a rate is applied.
     */
    public int freeTimeout = 10;
    public User currentUser = null;
    private Map extraValues = new HashMap<>();
    public int activeProfileId = 0;
    public SparseArray orderItems = new SparseArray<>();

    @Override
    public IBinder onBind(Intent intent)
    {
        // The same binder is returned for every bind intent.
        return orderHandler;
    }

    /**
     * The toast is posted to the handler, so this can be called from any thread.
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
     * Makes the given order the active one, or clears it on null. A running taximeter causes a
     * different incoming order to be rejected rather than replacing the current one. Otherwise the
     * holder is reset and its timers are armed from the order's status and timestamps.
     */
    public void setActiveOrder(Order order, boolean autoAccept)
    {
        LogUtils.logDebug("skat", "Установка активного заказа");
        if(order == null) {
            orderHolder.clearOrder();
            return;
        }
        // The preference is stored as a string, and "15" is used when it is absent. A non-numeric
        // value makes parseInt throw before any state changes.
        int timeout = Integer.parseInt(prefs.getString("timeselect_timeout", "15"));

        if(!order.isAssigned()) {
            order.setStatus(5);
            finishOrder(order);
        }

        final Integer orderId = order.getId();
        Integer status = order.getStatus();
        Rate rate = order.getRate();

        this.awaitingOrder = false;

        // While the taximeter is running, the active order is never replaced. A repeat of the
        // active order is ignored silently, and any other order is rejected as busy.
        if (taximeter.isStarted())
        {
            LogUtils.logDebug("skat", "Запущен таксометр, игнорируем заказ");
            // Если заказ уже активный, то ничего не делаем

            if(!orderId.equals(orderHolder.getActiveOrderId())) {
                LogUtils.logDebug("skat", "Отклоняем заказ [C]");
                // The receipt is sent before the rejection so the order is acknowledged first.
                // Auto-accepted orders skip the receipt.
                if (!autoAccept)
                    sendCommand("$RCV;" + orderId);
                if (lastLocation != null) {
                    // Locale.ENGLISH keeps a '.' decimal separator whatever the device locale is.
                    // Longitude goes before latitude.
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

        // Values left by a previous order are cleared before the new one is set.
        lastOrderId = null;
        bonusPoints = null;

        // The drop, set, timer and save steps run under the holder's lock, so code that locks the
        // same holder never sees them half done.
        synchronized (orderHolder) {
            orderHolder.dropOrder();
            orderHolder.setCurrentOrder(order);

            if (order.isAssigned()) {
                LogUtils.logDebug("skat", "Заказ уже подтвержден, таймер не запускаем");

                // A null, 5 or 1 status on an assigned order moves the service to status 2.
                if (orderHolder.currentOrder.getStatus() == null || orderHolder.currentOrder.getStatus() == 5 || orderHolder.currentOrder.getStatus() == 1)
                    setStatus(2);

                if (orderHolder.currentOrder.getStatus() != null &&
                    (orderHolder.currentOrder.getStatus() == 3 ||
                     orderHolder.currentOrder.getStatus() == 11)
                ) orderHolder.arrivePlace();
            } else {
                // An unassigned order gets a fresh countdown of the preference timeout, starting
                // immediately.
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

            // After applyRate, the order carries the taximeter's rate object rather than the one
            // it arrived with.
            order.setRate(taximeter.getCurrentRate());

            finishOrder(order);
            fillOrderExtraPrices(order);

            // Passive statuses get no prompt, sound or speech.
            if(!CodePredicates.isPassive(status)) {
                askOrder(order);
                final String description = order.getDescription(this);
                notificationHelper.cacheSpeech(description);
                // The speech is cached before the sound starts so it is ready when playback ends.
                soundPlayer.playSoundThen("orderSound", () -> notificationHelper.speak(description));
            }

            // The status is read again from the holder instead of reusing the value taken at
            // entry, because setStatus and the later steps ran in between.
            status = orderHolder.currentOrder.getStatus();

            if(status != null){
                if (status == 10 ||
                    status == 11) {
                    DateTime now = DateTime.now();

                    if (status == 11) {
                        int elapsed = Seconds.secondsBetween(new DateTime(orderHolder.currentOrder.getDelivered()), now).getSeconds();
                        // freeTimeout is in minutes. With 10 minutes and delivery 240 s ago, the
                        // timer gets 600 - 240 = 360 s. Once the free time has passed, the value
                        // is negative.
                        orderHolder.startTimer(freeTimeout * 60 - elapsed);
                        orderHolder.arrivePlace();
                    }

                    if (status == 10) {
                        int elapsed = Seconds.secondsBetween(new DateTime(orderHolder.currentOrder.getDeliveryReported()), now).getSeconds();

                        if (orderHolder.currentOrder.getBindMinutes() != null) {
                            orderHolder.startTimer(orderHolder.currentOrder.getBindMinutes() * 60 - elapsed);
                        } else {
                            // With no bind minutes, the timer starts at minus the elapsed time.
                            // For example, a report 90 s ago gives -90.
                            orderHolder.startTimer(-elapsed);
                        }
                    }

                    orderHolder.resumeTimer();
                    soundPlayer.playSound("sound:order:confirmed");
                }

                if ((status == 60 || status == 2)
                    && orderHolder.currentOrder.getConfirmed() != null
                    && orderHolder.currentOrder.getBindMinutes() != null
                ) {
                    DateTime now = DateTime.now();
                    int elapsed = Seconds.secondsBetween(new DateTime(orderHolder.currentOrder.getConfirmed()), now).getSeconds();
                    // With 5 bind minutes confirmed 120 s ago, the timer gets 300 - 120 = 180 s.
                    orderHolder.startTimer(orderHolder.currentOrder.getBindMinutes() * 60 - elapsed);
                    orderHolder.resumeTimer();
                    soundPlayer.playSound("sound:order:confirmed");
                }
            }

        }
    }

    @Override
    public void onSatellitesChanged(List satellites) {
        int used = 0;
        // lastStatus holds the visible count and currentStatus holds the used-in-fix count. For
        // example, 9 visible and 6 used give 9 and 6.
        for (GpsSatellite s : (List<GpsSatellite>) satellites) if (s.isUsedInFix()) used++;
        // The list is copied, so later changes to the caller's list do not reach listeners.
        lastRegions = Collections.unmodifiableList(new ArrayList<>(satellites));
        lastStatus = satellites.size();
        currentStatus = used;
        lastFixTime = SystemClock.elapsedRealtime();
        // The removal is done first so only one timeout is pending. The timeout fires 15 s after
        // the latest update.
        handler.removeCallbacks(satelliteTimeoutTask);
        handler.postDelayed(satelliteTimeoutTask, 15000);
        notifyListenersAndClear();
        notifyAddressList();
    }

    public User getUser()
    {
        // The user is parsed once from prefs and cached. A blank or missing value returns null and
        // is retried on the next call.
        if (currentUser == null) {
            String userStr = prefs.getString("user", null);
            if (!AppUtils.isBlank(userStr))
                currentUser = new User(userStr);
        }
        return currentUser;
    }

    public void setProfile(final int id) {
        connection.sendNumber("SETPROFILE", id, new MessageSender() {
            @Override
            public void sendWithRecipients(String name, String content, List recipients) {
                // A null content means success. Otherwise content names the error, and for
                // ProfileException the first recipient is shown as the message text.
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

    public synchronized GlobalExtra getExtra(int extra_id) {
        FilterEntity extra = orderRepository.extras.findById(extra_id);
        if (extra == null) return null;
        GlobalExtra globalExtra = new GlobalExtra(extra);
        return globalExtra;
    }

    public void applyRate(Rate rate)
    {
        if (rate == null) {
            LogUtils.logError("skat", "Тариф отсутсвует");
            return;
        }

        taximeter.reset();
        taximeter.applyRate(rate);
        // The free timeout is stored in minutes, and setActiveOrder multiplies it by 60. A null
        // rate leaves the taximeter and the previous freeTimeout unchanged.
        freeTimeout = taximeter.getFreeTimeout();
    }

    public synchronized List<GlobalExtra> getExtras() {
        List<GlobalExtra> extrasList = new ArrayList<>();
        List<FilterEntity> extras = orderRepository.extras.findAll();
        if (extras == null) return extrasList;

        for (FilterEntity extra : extras) {
            extrasList.add(new GlobalExtra(extra));
        }
        return extrasList;
    }

    public void setExtraValues(String text, JSONObject values) {
        // Values are cleared first, so null or empty input leaves the map empty. Listeners are
        // still published, but message 101 is not sent.
        extraValues.clear();
        if (values == null || values.length() == 0) {
            ServiceInit.publish(this);
            return;
        }

        try {
            Iterator<String> iter = values.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                // A JSON null is kept as a Java null rather than the string "null".
                extraValues.put(key, values.isNull(key) ? null : values.getString(key));
            }
        } catch (JSONException ignored) {

        }

        ServiceInit.publish(this);
        sendSkatMessage(101, text + "\n" + AppUtils.join(buildBanList(true), "\n"));
    }

    public boolean isSuspended() {
        return isRunning;
    }

    public void setState(int state) {
        serviceState = state;
        ServiceInit.publish(this);
        // Each listener's exception is caught, so one failure does not skip the others and
        // endBroadcast is always reached.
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

    public synchronized void loadExtras(String json) {
        // Existing extras are deleted before parsing. Malformed JSON leaves the table empty, and a
        // bad element keeps only the elements inserted before it.
        orderRepository.extras.deleteAll();
        try {
            JSONArray array = new JSONArray(json);
            for (int index = 0; index < array.length(); index++) {
                GlobalExtra extra = new GlobalExtra(array.getJSONObject(index));
                // The price comes from the rate the taximeter holds right now.
                if (extra.getPriceCode() != null) {
                    extra.setPrice(taximeter.getExtraPrice(extra.getPriceCode()));
                }
                orderRepository.extras.insert(extra.entity);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public String getBalance() {
        return balance;
    }

    public void setSuspended(boolean suspended) {
        isRunning = suspended;
        notifyListenersAndClear();
    }

    public void handleIntent(Intent intent) {
        // Each action is checked on its own, and unknown actions are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("chat.reply")) {
                    autoRegRegion.handleReply(intent);
                }
                if (action.equals("notify.hide")) {
                    int notifyId = intent.getIntExtra("notify.id", -1);
                    notifier.hide(notifyId);
                }
                if (action.equals("order.dismiss")) {
                    // A missing extra gives -1, which is still passed to the dismiss calls.
                    int dismissedId = intent.getIntExtra("order.order_id", -1);
                    OrderNotifier.dismiss(this, dismissedId);
                    removePendingOrder(dismissedId);
                    try {
                        orderHandler.dismissOrder(dismissedId);
                    } catch (RemoteException ignored) {
                    }
                }
            }
        }
    }

    public boolean hasPendingRequests() {
        return !pendingRequests.isEmpty();
    }

    public boolean hasFeature(String feature) {
        return features.contains(feature);
    }

    protected void loadExtrasFile() {
        LogUtils.logInfo("skat", "Загружаем допы");
        BufferedReader reader = null;
        String content;
        try {
            // Lines are concatenated without separators, so line breaks are dropped.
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

        // This is reached only when both the read and the close succeeded.
        loadExtras(content);

        // The flag is cleared only after a successful load.
        extrasRequested = false;
    }

    protected void loadSmsTemplates() {
        LogUtils.logInfo("skat", "Загружаем шаблоны сообщений");
        // The list is cleared first. A read error partway leaves the lines read so far in place.
        smsTemplates.clear();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(openFileInput("smstemplates"), "UTF-8"));
            String line;

            // Each line becomes one template.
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
        smsTemplatesLoaded = false;
    }
}
