package su.zenlebex.client54_deliveio.service;

import android.Manifest;
import android.app.Service;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import events.EventManager;
import location.GpsStatusMonitor;
import location.LocationProvider;
import location.LocationProviderFactory;
import app.skat.net.SkatClient;
import notifications.GpsNotifications;
import app.notify.NotificationHelper;
import notifications.PendingOrderReminders;
import app.notify.ServiceInit;
import notifier.Notifier;
import app.storage.AppStorage;
import taximeter.Taximeter;
import app.util2.AppUtils;
import app.util2.GpsSource;
import app.util2.LogUtils;
import app.util2.MessageSender;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.BonusAccount;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.OrderExtra;
import su.zenlebex.client54_deliveio.model.PendingOrder;
import su.zenlebex.client54_deliveio.model.Place;
import su.zenlebex.client54_deliveio.model.Profile;
import su.zenlebex.client54_deliveio.model.Rate;
import su.zenlebex.client54_deliveio.model.RegionPolygon;
import su.zenlebex.client54_deliveio.model.User;
import su.zenlebex.client54_deliveio.service.connection.SkatException;

public class SkatService extends Service implements LocationProvider.Listener, GpsStatusMonitor.StatusListener,
    GpsSource.GpsSourceListener {

  public static String lastError;
  public AppStorage orderRepository;
  public SharedPreferences prefs;
  public OrderHolder orderHolder;
  protected boolean active;
  protected boolean paused;
  protected Integer currentOrderStatus;
  private String lastMessage;
  private Double cachedDistance;
  private JSONObject cachedProfile;
  private LocationAddressTask locationTask;
  public SkatBinder binder;
  private Thread connectionThread;
  public SkatClient connection;
  private LocationProvider apiClient;
  private GpsStatusMonitor gpsStatusMonitor;
  public Location lastLocation;
  private Location previousLocation;
  private long lastLocationTime;
  public Notifier notifier;
  public EventManager stateBroadcaster;
  public Taximeter taximeter;
  public int serviceState = 1;
  private boolean isRunning = false;
  private int lastStatus = -1;
  public final ListenerList connectionListeners = new ListenerList();
  public final ListenerList locationCallbacks = new ListenerList();
  public final ListenerList bonusListeners = new ListenerList();
  public final ListenerList alarmCallbacks = new ListenerList();
  public final ListenerList orderListeners = new ListenerList();
  public final ListenerList checkListeners = new ListenerList();
  public Handler handler = new Handler();
  protected boolean autoStart = true;
  protected boolean isBlocked = false;
  protected boolean allowSound = true;
  public List smsTemplates = new ArrayList<>();
  /**
   * Список предложеных заказов
   */
  private final Map<Integer, PendingOrder> activeRequests = new HashMap<>();
  public boolean loggedIn = false;
  protected int retryCount = 0;
  public AtomicBoolean reconnectRequested = new AtomicBoolean(false);
  private int reconnectInterval = 5;
  public int messageCount = 0;
  public String statusText = "";
  public RemoteCallbackList remoteCallbacks = new RemoteCallbackList<>();
  private SequenceCounter clock = new SequenceCounter();
  public boolean online = false;
  public int queuePosition = 0;
  public int queueSize = 0;
  private BonusAccount bonusAccount = null;
  public Integer currentRegionId = null;
  public Integer selectedRate = 1;
  private final List<RegionPolygon> regionPolygons = new ArrayList<>();
  private Date lastAutoRegTime = null;
  private int autoRegIntervalSeconds = 60;
  private Integer gpsIntervalMs = 30000;
  public User user = null;
  private Map<String, String> banReasons = new HashMap<>();
  public boolean profileSelected = false;
  public int activeProfileId = 0;
  public List<Profile> profiles = new ArrayList<>();
  public SparseArray<Profile> profilesById = new SparseArray<>();
  private boolean isStarted = false;
  boolean stopping = false;

  public void activatePendingOrder(int orderId) {
    Order order = orderRepository.generalStorage.getOrder(orderId);
    if (order == null) {
      LogUtils.logDebug("skat", "\u041f\u0440\u0435\u0434\u0432\u0430\u0440\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u0432 \u0441\u043f\u0438\u0441\u043a\u0435");
      return;
    }
    setPendingOrder(order);
  }

  /**
   * Empties the pending map up to and including the first entry whose end time has not passed, and
   * returns that entry. Expired entries before it are dropped, with their reminders cancelled.
   * Entries after it stay. HashMap iteration order is not defined, so the returned order is not
   * necessarily the one that ends soonest.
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
              // A type 2 entry also clears the awaiting-start notice, whether it is returned or
              // discarded.
              if (p.getType() == 2) {
                notifyOrderStarted(null, 0);
              }
              // An order whose end time equals the current millisecond still counts as live.
              if (p.getEndTime() >= now) {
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
   * Proposes the nearest profile at most once, until isStarted is reset. Nothing happens while an
   * order is held or when the profile list is empty.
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
      // Sorting puts profiles without a distance first. So if any profile has no distance, or no
      // location is known, nothing is proposed and the proposal is just marked as done.
      if (profile.getDistance() != null && !profile.getId().equals(activeProfileId)) {
        LogUtils.logDebug("skat", "Propose: " + profile.getDistance().toString() + " " + profile.getName());
        // isStarted is set inside the loop. With no listeners registered it stays false, so the
        // next call tries again.
        for (StatusCallback listener : (ArrayList<StatusCallback>) connectionListeners.snapshotListeners()) {
          try {
            isStarted = true;
            listener.onMessageReceived(profile.getName(), profile.getId());
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        // Every snapshotListeners call in this class is followed by endBroadcast once its loop
        // ends. Keep the two paired.
        connectionListeners.endBroadcast();
      } else {
        isStarted = true;
      }
    }
  }

  /**
   * A second call with the same order id replaces the earlier entry.
   */
  public void addPendingOrder(Order order, int type, long endTimestamp) {
    synchronized (activeRequests) {
      activeRequests.put(order.getId(), new PendingOrder(order, type, endTimestamp));
    }
    // For type 2, reminders are scheduled only when notifyOrderStarted returns false.
    if (type == 2) {
      boolean avaitingStarted = notifyOrderStarted(order, endTimestamp);
      if (!avaitingStarted) {
        PendingOrderReminders.schedule(SkatService.this, order, endTimestamp, type);
      }
    } else {
      PendingOrderReminders.schedule(this, order, endTimestamp, type);
    }
  }

  public void notifyStatusListeners() {
    ServiceInit.update(this);
    // c2 already includes c1. Example: one active order and two reserved give c2 = 3 and blink =
    // true. With no active order, blink is always false.
    final int c1 = activeOrderCount();
    final int c2 = countAllOrders();
    final int c3 = orderRepository.generalStorage.getAvailableOrders().size();
    String reservedOrderAddressTo = null;
    // The reserved order's pickup address is sent only while another order is active, and only
    // when the next reserved order is a different one.
    if (hasActiveOrder()) {
      Order r = orderRepository.generalStorage.getNextReservedOrder();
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
    for (TaximeterCallback listener : (ArrayList<TaximeterCallback>) orderListeners.snapshotListeners()) {
      try {
        listener.onRateChanged(fromRateId, toRate);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    orderListeners.endBroadcast();
  }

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
    // Autoregistration runs if the server requires it, or if the user both enabled and activated
    // it. Example: required "0", enable "1", activated false returns here.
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
    // Automatic calls are throttled; manual calls skip the throttle. toSeconds truncates, so 60.9
    // s counts as 60 and, with the default 60 s interval, is still rejected.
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
          // No packet is sent for the region the driver is already in. A point inside several
          // other polygons sends one packet per polygon.
          if (currentRegionId != null && currentRegionId.equals(polygon.getId())) {
            continue;
          }
          // Locale.ENGLISH keeps the decimal separator a dot. Latitude comes first here, the
          // reverse of $TRACK.
          connection.sendPacket(String.format(Locale.ENGLISH, "$AUTOREG;%f;%f", lastLocation.getLatitude(), lastLocation.getLongitude()));
        }
      }
    }
    // Updated even when no packet was sent, so a position outside every region still restarts the
    // throttle.
    lastAutoRegTime = now;
  }

  public void clearCache() {
    lastMessage = null;
    cachedDistance = null;
    cachedProfile = null;
  }

  public void startWaitMode() {
    synchronized (orderHolder) {
      if (!hasActiveOrder()) {
        return;
      }
      LogUtils.logDebug("skat", "\u041a\u043b\u0438\u0435\u043d\u0442 \u043d\u0435 \u0432\u044b\u0445\u043e\u0434\u0438\u0442. \u0417\u0430\u043a\u0430\u0437: " + orderHolder.currentOrder.getId() + " status: " + currentOrderStatus);
      if (currentOrderStatus == null) {
        return;
      }
      if (taximeter.isRunning()) {
        LogUtils.logDebug("skat", "\u0422\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440 \u0443\u0436\u0435 \u0437\u0430\u043f\u0443\u0449\u0435\u043d, \u0438\u0433\u043d\u043e\u0440\u0438\u0440\u0443\u0435\u043c");
        return;
      }
      // Only status 11 leads into waiting. Any other status leaves the order untouched.
      if (currentOrderStatus == 11) {
        LogUtils.logDebug("skat", "\u0417\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u043c \u0440\u0435\u0436\u0438\u043c \u043e\u0436\u0438\u0434\u0430\u043d\u0438\u044f");
        setStatus(7);
        orderHolder.currentOrder.setStatus(7);
        sendCommand(String.format(Locale.ENGLISH, "$ORDST;%s;%s", orderHolder.currentOrder.getId(), currentOrderStatus));
        // State is saved before the taximeter starts.
        orderHolder.saveState();
        taximeter.start(orderHolder.currentOrder, true, true);
        try {
          notifyOrderChanged(orderHolder.currentOrder);
        } catch (RemoteException re) {
          re.printStackTrace();
        }
      }
    }
  }

  public void removeNotification(int id) {
    notifier.cancel(id);
  }

  public void unbindOrder(int orderId) {
    // Negative ids are ignored.
    if (orderId < 0) {
      return;
    }
    // The order is removed locally before the server is asked, so it is gone even if the request
    // fails.
    orderRepository.generalStorage.removeOrder(orderId);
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

  public PendingOrder removePendingOrder(Integer orderId) {
      if (activeRequests.isEmpty()) {
          return null;
      }
      synchronized (activeRequests) {
          // Reminders are cancelled for the id even when it is not in the map.
          PendingOrderReminders.cancel(this, orderId);
          if (activeRequests.containsKey(orderId)) {
            PendingOrder p = activeRequests.remove(orderId);
            if (p != null
                    && p.getType() == 2) {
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

  public void sendCommand(String cmd) {
    // Reads the field once, so a disconnect that nulls it between the check and the send cannot
    // cause a null dereference.
    SkatClient client = connection;
    if (client != null) {
      client.sendPacket(cmd);
    }
  }

  void postCallback(final LocationCallback callback) {
    // Listeners are called on the thread that owns handler, not on the caller's thread.
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          callback.notifyLocationStatus(isSuspended(), getUsedSatellites(SkatService.this), getVisibleSatellites(SkatService.this));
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
    // At most one connection thread at a time; a second call while one exists only logs.
    if (connectionThread != null) {
      LogUtils.logDebug("skat", "\u041f\u043e\u0442\u043e\u043a \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u0443\u0436\u0435 \u0437\u0430\u043f\u0443\u0449\u0435\u043d!");
      return;
    }
    // Set before the thread starts, so the flag is already true while the connection is in
    // progress.
    reconnectRequested.set(true);

    connectionThread = new Thread() {
      @Override
      public void run() {
        LogUtils.logDebug("skat", "run connection thread");
        try {
          if (!connection.connect()) {
            relayToast(SkatService.this, "Inconsistency in Skatable.doConnect()");
          }
        } catch (SkatException ex) {
          // The cause's message is appended so the toast shows the underlying error too.
          String msg = ex.getLocalizedMessage();
          if (ex.getCause() != null) {
            msg += "\n" + ex.getCause().getLocalizedMessage();
          }
          relayToast(SkatService.this, msg);
          relayNotice(SkatService.this, "SkatException in doConnect():");
          ex.printStackTrace();
        } catch (Exception e) {
          relayNotice(SkatService.this, "SkatException in doConnect(): " + e.getLocalizedMessage());
          String m = e.getLocalizedMessage();
          relayToast(SkatService.this, m);
        } finally {
          setWorkerThread(SkatService.this, null);
        }
      }
    };
    connectionThread.start();
    setState(1);
  }

  void postServiceCallback(final StatusCallback callback) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          callback.onDoorStateChanged(isSuspended(), getUsedSatellites(SkatService.this), getVisibleSatellites(SkatService.this));
        } catch (RemoteException re) {
          re.printStackTrace();
        }
      }
    });
  }

  public void disconnect() {
    LogUtils.logDebug("skat", "doDisconnect");
    // Cleared first, so the flag already reads false when the thread is interrupted.
    reconnectRequested.set(false);
    if (connectionThread != null) {
      try {
        connectionThread.interrupt();
      } catch (NullPointerException ignored) {
        ignored.printStackTrace();
      } finally {
        // Nulled even if interrupt throws, so a later connect can start a new thread.
        connectionThread = null;
      }
    }
    if (connection != null) {
      connection.clearSession();
    }
    LogUtils.logDebug("skat", "skat disconnect success");
    connection = null;
    ServiceInit.stop(this);
    stopForeground(true);
  }

  public void changeRate(Integer rateId) {
    synchronized (orderHolder) {
      if (hasActiveOrder()) {
        // State is saved before the command goes out.
        orderHolder.setOrderState(rateId);
        orderHolder.saveState();
        sendCommand(String.format(Locale.ENGLISH, "$CHRATE;%s;%s", orderHolder.currentOrder.getId(), rateId));
      }
    }
  }

  public void fillExtraPrices(Order order) {
    if (order.hasExtras()) {
      for (OrderExtra extra : (List<OrderExtra>) order.getExtras()) {
        // Extras with id 0 are never looked up, and an already attached global extra is kept.
        if (extra.getExtraId() != 0 && extra.getGlobalExtra() == null) {
          extra.setGlobalExtra(getExtra(extra.getExtraId()));
        }
      }
    }
  }

  public String sendCommandWithAck(String cmd, String data) {
    return sendRawCommand(cmd, data, true);
  }

  public void broadcastState() {
    // Switching is offered only with more than one profile.
    boolean hasProfiles = profiles.size() > 1;
    Profile p = null;
    String pName = null;
    // An id of 0 or less means no active profile; profile and name are then sent as null.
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
   * Returns null without a connection. Without ack it returns an empty sequence, which is still
   * sent as the first field. Fields go out as sequence, command, data.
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

  public Order getActiveOrder() {
    Order current = orderHolder.currentOrder;
    if (current == null) {
      return null;
    }
    int state = 0;
    // A null status counts as 0, so such an order is treated as active. Statuses 5 and 1 are not.
    if (current.getStatus() != null) {
      state = current.getStatus();
    }
    if (state != 5 && state != 1) {
      return current;
    }
    return null;
  }

  public void requestCommand(String cmd, String aid, MessageSender callback) {
    connection.sendString(cmd, aid, callback);
  }

  public int activeOrderCount() {
    return getActiveOrder() != null ? 1 : 0;
  }

  public void requestJson(String cmd, JSONObject json, MessageSender callback) {
    connection.sendJson(cmd, json, callback);
  }

  @Override
  public void onStatusChanged(int errCode) {
    LogUtils.logDebug("SkatService", String.format("location error: %d", errCode));
    // Any status report resumes suspended tracking and the taximeter.
    if (isSuspended()) {
      setSuspended(false);
      taximeter.setPaused(false);
    }
    // Code 1 swaps in the native provider, keeping the configured interval (30000 ms unless
    // changed).
    if (errCode == 1) {
      apiClient.stop();
      apiClient = LocationProviderFactory.createNativeProvider(getApplicationContext(), this);
      apiClient.setInterval(gpsIntervalMs);
    }
  }

  public int countAllOrders() {
    return activeOrderCount() + orderRepository.generalStorage.getReservedOrders().size();
  }

  public void trackCurrentOrder() {
    sendTrack(orderHolder.currentOrder);
  }

  @Override
  public void onGnssStarted() {
    resetSatelliteStatus("GNSS started; waiting for satellite status");
  }

  public List<Profile> getSortedProfiles() {
    // Location falls back in turn: last, previous, the system's last GPS fix, then its last
    // network fix. The system is asked only if a location permission is granted.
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
    // Copies the list so the order of profiles is unchanged. The Profile objects are shared,
    // though, so the distances written here are visible through profiles as well.
    List<Profile> sorted = new ArrayList<>(profiles);
    for (Profile p : sorted) {
      Location to = new Location("");
      to.setLatitude(p.getLatitude());
      to.setLongitude(p.getLongitude());
      // Distance is in metres. It is null for every profile when no location is known.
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

  public void sendTrack(Order o) {
    if (o == null) {
      return;
    }
    // Longitude comes before latitude in this packet.
    sendCommand(String.format(Locale.ENGLISH, "$TRACK;%s;%f;%f;%s;%f;%f;%f;%s;%s;%s;%s",
        o.getId(), lastLocation.getLongitude(), lastLocation.getLatitude(),
        taximeter.getState(),
        lastLocation.getSpeed(), lastLocation.getBearing(),
        taximeter.getDistance(), taximeter.getTime(), taximeter.getWaitTime(), taximeter.getIdleTime(), taximeter.getCost()));
  }

  @Override
  public void onGnssChanged() {
    if (GpsSource.isEnabled(this)) {
      GpsNotifications.cancel(this);
    } else {
      GpsNotifications.show(this);
    }
  }

  public List<String> getBanReasons() {
    return buildBanList(true);
  }

  public void updateOrder(Order order) {
    setActiveOrder(order, false);
  }

  @Override
  public void onGnssStopped() {
    resetSatelliteStatus("GNSS stopped");
  }

  public List<String> buildBanList(boolean detailed) {
    List<String> res = new ArrayList<>();
    Iterator<String> it = banReasons.keySet().iterator();
    while (it.hasNext()) {
      String reason = it.next();
      String reasonTitles = "";
      // Unknown reason keys get an empty title.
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
      // The summary list skips empty titles; the detailed list keeps them.
      if (!detailed) {
        if (!AppUtils.isBlank(reasonTitles)) {
          res.add(reasonTitles);
        }
        continue;
      }
      String reasonDescription = banReasons.get(reason);
      if (!AppUtils.isBlank(reasonDescription)) {
        // Example: "balance" with text "x" gives one line "title: x". For "admin" the title and
        // the text go on separate lines.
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
}
