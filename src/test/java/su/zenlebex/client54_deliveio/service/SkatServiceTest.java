package su.zenlebex.client54_deliveio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Locale;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import app.skat.net.TestServer;
import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.Article;
import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMessage;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.PendingOrder;
import su.zenlebex.client54_deliveio.model.Rate;
import su.zenlebex.client54_deliveio.model.Region;
import su.zenlebex.client54_deliveio.model.TaximeterData;
import su.zenlebex.client54_deliveio.taxometr.TaxometrResult;

/**
 * The service as the app starts it, logged in to a dispatch server on 127.0.0.1: session start,
 * order offers and their answers, status pushes, completions and exit.
 */
@RunWith(RobolectricTestRunner.class)
public class SkatServiceTest {
    static final String OFFER = "$ORDJSON;{\"id\":%d,\"attributes\":{\"status\":1}}";

    TestServer server;
    ServiceController<SkatService> controller;
    SkatService service;
    SkatServiceBinder binder;
    final BlockingQueue<String> states = new LinkedBlockingQueue<>();
    final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    @Before
    public void prepare() throws Exception {
        server = new TestServer();
        App.getDefaultPreferences().edit().putString("mainServer", "127.0.0.1")
                .putString("mainPort", String.valueOf(server.port()))
                .putString("login", "driver").putString("password", "secret").commit();
    }

    /** Starts the service as the app does and subscribes to its state codes through the binder. */
    void start() throws Exception {
        controller = Robolectric.buildService(SkatService.class).create().startCommand(0, 1);
        service = controller.get();
        binder = SkatServiceBinder.Stub.asInterface(service.onBind(new Intent()));
        for (int code = 1; code <= 13; code++) {
            binder.listen("SkatServiceState", code, new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle data) {
                    states.add(resultCode + (data == null ? "" : " " + describe(data)));
                }
            });
        }
    }

    static String describe(Bundle data) {
        List<String> parts = new ArrayList<>();
        for (String key : data.keySet()) {
            parts.add(key + "=" + data.get(key));
        }
        return String.join(",", parts);
    }

    /** Logs in: $LGN, then the session id, then waits for the last start-up request. */
    void login() throws Exception {
        server.await("$LGN;");
        server.send("$SID;s1");
        server.await("$GETPREPAIDDATE");
    }

    @After
    public void stop() throws Exception {
        if (service != null) {
            service.disconnect();
        }
        server.close();
    }

    /** The packet the app sent that starts with the prefix, without its checksum. */
    String sent(String prefix) throws InterruptedException {
        String line = server.await(prefix);
        return line.substring(0, line.lastIndexOf('*'));
    }

    /** Every packet the app sends up to and including the one that starts with the prefix. */
    List<String> sentUntil(String prefix) throws InterruptedException {
        List<String> lines = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        for (String line; (line = server.received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            lines.add(line.substring(0, Math.max(0, line.lastIndexOf('*'))));
            if (line.startsWith(prefix)) {
                return lines;
            }
        }
        throw new AssertionError("no line " + prefix + " in " + lines);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    static String next(BlockingQueue<String> queue, String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (String item; (item = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (item.startsWith(prefix)) {
                return item;
            }
        }
        throw new AssertionError("nothing starting with " + prefix);
    }

    /** A status panel bound to the service: each call is written down as text. */
    class StatusPanel extends StatusCallback.StatusCallbackStub {
        public void onOrderFinished(Order order, long time) {}
        public void onIdle() {}
        public void onStatusCode(int statusCode) { calls.add("status " + statusCode); }
        public void onBalanceChanged(String accountName, double balance) {}
        public void onShiftChanged(int preOrdersCount) {}
        public void onPaymentRecorded(String accountName, double balance, String lastPayment) {}
        public void onSpeedChanged(int prepaidTime) {}
        public void onDoorStateChanged(boolean gpsActive, int usedSatellites, int satellites) {}
        public void onStarted() { calls.add("settings"); }
        public void onTariffChanged(int orderCount, int availableCount, boolean blink, String nextAddress) {}
        public void onStopped() {}
        public void onFareUpdated(String accountName, double balance, int duration) {}
        public void onOrderUpdated(Order order, int mode, long timeout) { calls.add("offer " + order.getId() + " " + mode); }
        public void onMessageReceived(String profileName, int profileId) {}
    }

    @Test
    public void startsInForegroundLogsInWithStoredCredentialsAndAsksForTheSessionData() throws Exception {
        start();
        assertNotNull("foreground notification", shadowOf(service).getLastForegroundNotification());
        binder.registerStatusCallback(new StatusPanel());

        String lgn = sent("$LGN;");
        assertTrue(lgn, lgn.startsWith("$LGN;driver;secret;a") && lgn.contains(";" + service.deviceUuid + ";"));
        server.send("$SID;s1");
        // no regions file yet, so the district list is asked for too
        List<String> requests = sentUntil("$GETPOLYGONS");
        List<String> expected = List.of("$GETSMSTMPLTS", "$;;GETPROFILESTATUS;", "$GETRGNS", "$GETRTS", "$GETORDERTIMES",
                "$GETRATEREGIONS", "$GETSETTINGS", "$RGNS", "$BLNC", "$GETADS", "$BONUSACCOUNT", "$GETBUSYSTATE",
                "$GETPREPAIDDATE", "$GETEXTRAS", "$GETPOLYGONS");
        assertEquals(expected, requests.subList(requests.size() - expected.size(), requests.size()));

        assertEquals("status 2", next(calls, "status 2"));
        assertEquals("8 sessionId=s1", next(states, "8 "));
        assertEquals("s1", App.getDefaultPreferences().getString("sid", null));
    }

    @Test
    public void districtListNotAskedForWhenStored() throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("regions", 0)) {
            out.write("1,North\n".getBytes(StandardCharsets.UTF_8));
        }
        start();
        server.await("$LGN;");
        server.send("$SID;s1");
        List<String> requests = sentUntil("$GETPOLYGONS");
        assertFalse(requests.toString(), requests.contains("$GETRGNS"));
        assertEquals("North", binder.getRegions().get(0).name);
    }

    @Test
    public void offerIsStoredAndPendingWithItsTimeoutThenRejectedAndABusyDriverRefusesTheNext() throws Exception {
        App.getDefaultPreferences().edit().putString("timeselect_timeout", "20").commit();
        start();
        login();
        long before = System.currentTimeMillis();
        server.send(String.format(OFFER, 42));
        assertEquals("$RCV;42", sent("$RCV;"));
        waitFor("pending offer", service::hasPendingRequests);
        long after = System.currentTimeMillis();
        assertNotNull(service.storage.generalStorage.findOrderById(42));

        PendingOrder pending = binder.getCurrentPendingOrder();
        assertEquals(42, (int) pending.getOrder().getId());
        assertEquals(1, pending.getMode());
        assertTrue(pending.getTimeoutTimestamp() >= before + 20000 && pending.getTimeoutTimestamp() <= after + 20000);
        assertNull("taken off the list", binder.getCurrentPendingOrder());

        binder.rejectOrder(42);
        assertEquals("$RJCT;42", sent("$RJCT;"));

        // order 42 is still held until the server drops it, so another offer is refused
        server.send(String.format(OFFER, 43));
        assertEquals("$RJCT;43;BUSY", sent("$RJCT;"));
        assertEquals(42, (int) service.orderHolder.currentOrder.getId());
    }

    @Test
    public void boundScreensGetTheOfferAndTheNotificationDismissRejectsIt() throws Exception {
        start();
        login();
        binder.registerStatusCallback(new StatusPanel());
        server.send(String.format(OFFER, 42));
        assertEquals("offer 42 1", next(calls, "offer"));
        assertFalse("offered to the screen, not queued", service.hasPendingRequests());

        controller.withIntent(new Intent("order.dismiss").putExtra("order.order_id", 42)).startCommand(0, 2);
        assertEquals("$RJCT;42", sent("$RJCT;"));
    }

    @Test
    public void confirmationKeepsTheMinutesWhichAreSentAgainWhenTheServerMissedTheAccept() throws Exception {
        start();
        login();
        server.send(String.format(OFFER, 42));
        sent("$RCV;");
        server.send("$CFRM;42;7");
        waitFor("confirmed", () -> !service.orderHolder.awaitingConfirmation && service.orderHolder.currentPage == 2);
        assertEquals(7 * 60, (int) service.orderHolder.getTimerRemaining());

        server.send("$ORDST;42;2");
        waitFor("status 2", () -> Integer.valueOf(2).equals(service.orderHolder.currentOrder.getStatus()));
        server.send("$ORDSTATUS;42;1");
        assertEquals("$CFRM;42;7", sent("$CFRM;"));
    }

    @Test
    public void statusPushesMoveTheOrderAndAFinalStatusRemovesIt() throws Exception {
        start();
        login();
        server.send(String.format(OFFER, 42));
        sent("$RCV;");
        server.send("$ORDST;42;3");
        waitFor("status 3", () -> Integer.valueOf(3).equals(service.orderHolder.currentOrder.getStatus()));
        assertEquals(3, (int) service.storage.generalStorage.findOrderById(42).getStatus());

        server.send("$ORDST;42;11");
        waitFor("status 11", () -> Integer.valueOf(11).equals(service.orderHolder.currentOrder.getStatus()));
        assertNotNull("arrival stamped", binder.getCurrentOrder().getDelivered());

        server.send("$ORDST;42;95");
        waitFor("order dropped", () -> service.orderHolder.currentOrder == null);
        waitFor("order removed", () -> service.storage.generalStorage.findOrderById(42) == null);
    }

    @Test
    public void completionIsSentOnEverySessionUntilTheServerConfirmsIt() throws Exception {
        start();
        login();
        service.eventLog.addCompletedOrder("77", new BigDecimal("250.5"), 12, 0, 0, 0, "h");
        server.send("$SID;s2");
        assertEquals("$CMPLT;77;250.5;12;0;0;0;h", sent("$CMPLT;"));
        assertTrue("kept across restarts", new CompletedOrderStore(service).containsOrder("77"));
        // the exchange's details of an order completed here don't make it active again
        service.storage.generalStorage.save(new Order("{\"orderId\":77,\"attributes\":{\"status\":4}}").data);
        server.send("$EXCHANGEORDERDETAILS;{\"orderId\":77,\"attributes\":{\"status\":4}}");
        server.send("$SID;s3");
        assertEquals("$CMPLT;77;250.5;12;0;0;0;h", sent("$CMPLT;"));
        assertNull(service.orderHolder.currentOrder);

        server.send("$CMPLTOK;77");
        waitFor("confirmed", () -> !service.eventLog.containsOrder("77"));
        assertFalse(new CompletedOrderStore(service).containsOrder("77"));
    }

    @Test
    public void exitTellsTheServerAndStopsTheService() throws Exception {
        start();
        login();
        binder.shutdown();
        assertEquals("$EXIT", sent("$EXIT"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    static final String RATE = "$RTS;9;1|Town|20|1|5|50|100|10|0|0|0|0|0|0";

    static Location fix(double lat, double lon, float speed) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void sessionDataIsStoredReachesTheScreensAndIsNotAskedForAfterARestart() throws Exception {
        start();
        login();
        binder.registerStatusCallback(new StatusPanel());
        service.regionsCallbacks.listeners.register(new RegionsCallback.RegionsCallbackStub() {
            public void onRegionStatus(int regionId, int queuePosition) {}
            public void onRegionCount(int regionId, int driverCount) {}
            public void onRegionSelected(int regionId, int freeOrderCount) {}
            public void onRegionsLoaded(List<Region> regions) {}
            public void onRegionsCleared() {}
            public void onRegionRemoved(int regionId) {}
            public void onRegionRange(int regionId, int drivers, int freeOrders) { calls.add("region " + regionId + " " + drivers + " " + freeOrders); }
        });
        service.articleListeners.listeners.register(new ArticlesCallback.ArticlesCallbackStub() {
            public void onArticlesLoaded(List<Article> list) { calls.add("news " + list.get(0).getTitle()); }
            public void onArticleReceived(Article article) {}
        });

        server.send("$SETTINGS;ping_timeout=60;cfrmTime=1");
        server.send(RATE);
        server.send("$EXTRAS;[{\"id\":3,\"name\":\"Baby seat\",\"price\":\"50\"}]");
        server.send("$SMSTMPLTS;Coming;Wait a minute");
        server.send("$RGNSLST;1,North;South");
        server.send("$RGN;1;5;3");
        server.send("$PROFILESTATUS;{\"active\":2,\"available\":[{\"id\":2,\"city\":{\"name\":\"Moscow\",\"latitude\":55.7,\"longitude\":37.6}},"
                + "{\"id\":3,\"city\":{\"name\":\"Tver\",\"latitude\":56.8,\"longitude\":35.9}}]}");
        server.send("$BLNC;150.5");
        server.send("$ADSLIST;[{\"id\":5,\"title\":\"Road works\",\"create_date\":1700000000,\"priority\":1}]");

        assertEquals("settings", next(calls, "settings"));
        assertEquals("60", App.getDefaultPreferences().getString("ping_timeout", null));
        assertTrue(App.getDefaultPreferences().getBoolean("cfrmTime", false));
        assertEquals("region 1 5 3", next(calls, "region"));
        assertEquals("$RGNS", sent("$RGNS"));
        assertTrue(next(states, "3 ").contains("profileName=Moscow"));
        assertEquals(2, binder.getProfiles().size());
        assertTrue(next(states, "9 ").contains("user="));
        assertEquals("12", next(states, "12"));
        assertEquals(150.5, service.getCurrentUser().getBalance(), 0.001);
        // a JSON null leaves its field as it is, and the keys after it are still read
        server.send("$USR_JSON;{\"cityId\":null,\"balance\":80,\"photo\":null}");
        waitFor("balance", () -> service.getCurrentUser().getBalance() == 80);
        assertFalse(service.getCurrentUser().hasPhoto());
        assertEquals("news Road works", next(calls, "news"));
        assertEquals("Road works", ((Article) new Article((app.db.entity.Contact) service.storage.articles.get(5))).getTitle());

        assertEquals("9", SkatService.ratesData);
        assertEquals(List.of(1), ids(binder.getRates()));
        assertEquals("Baby seat", service.getExtras().get(0).getName());
        assertEquals(List.of("Coming", "Wait a minute"), binder.getChatTemplates());
        Region north = binder.getRegions().get(0);
        assertEquals("North 5 3", north.name + " " + north.cars + " " + north.freeOrders);
        assertEquals("South", binder.getRegions().get(1).name);

        // a new service reads all of it back from its files and asks for none of it again
        controller.destroy();
        start();
        assertEquals(List.of("Coming", "Wait a minute"), binder.getChatTemplates());
        assertEquals(2, binder.getRegions().size());
        assertEquals(List.of(1), ids(binder.getRates()));
        assertEquals("Baby seat", service.getExtras().get(0).getName());
        server.await("$LGN;");
        server.send("$SID;s2");
        List<String> requests = sentUntil("$GETPREPAIDDATE");
        for (String request : List.of("$GETSMSTMPLTS", "$GETRGNS", "$GETRTS", "$GETSETTINGS")) {
            assertFalse(request, requests.contains(request));
        }
    }

    static List<Integer> ids(List<Rate> rates) {
        List<Integer> ids = new ArrayList<>();
        for (Rate rate : rates) {
            ids.add(rate.getId());
        }
        return ids;
    }

    @Test
    public void chatMessagesAreStoredAndReachTheScreensAndTheDriversMessageGoesOut() throws Exception {
        start();
        login();
        ChatCallback.ChatCallbackStub screen = new ChatCallback.ChatCallbackStub() {
            public void onMessage(ChatMessage message) { calls.add("message " + message.getText()); }
            public void onChannel(ChatChannel channel) {}
            public void onStatus(String channelId, String status) {}
        };
        // held as another process holds it: the service reaches it through the proxy and a parcel
        android.os.Binder remote = new android.os.Binder() {
            protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
                return screen.transact(code, data, reply, flags);
            }
        };
        service.alarmCallbacks2.listeners.register(ChatCallback.ChatCallbackStub.asInterface(remote));

        server.send("$SMS;0;(Dispatch) Hello");
        assertEquals("$SMSOK", sent("$SMSOK"));
        assertEquals("message Hello", next(calls, "message"));
        server.send("$CHATMSG;{\"channel\":{\"id\":\"42\",\"group\":\"order\"},\"message\":{\"id\":\"m1\",\"text\":\"Where are you?\",\"timestamp\":1700000000},"
                + "\"sender\":{\"id\":\"c1\",\"name\":\"Client\",\"group\":\"client\"}}");
        // the second broadcast gets through too, so the first one was ended
        assertEquals("message Where are you?", next(calls, "message"));
        List<ChatMessage> stored = binder.getChannelMessages(new ChatChannel("42", "order"));
        assertEquals("Where are you?", stored.get(0).getText());

        ChatMessage reply = new ChatMessage();
        reply.setText("On my way");
        binder.sendChatMessage(ChatChannel.createGlobal(), reply, false);
        assertEquals("$SMS;0;On my way", sent("$SMS;"));
    }

    @Test
    public void taximeterRunsFromTheServiceWithGpsSecondsTrackAndFare() throws Exception {
        App.getDefaultPreferences().edit().putString("gps_interval", "1").commit();
        start();
        login();
        server.send("$ORDJSON;{\"id\":42,\"attributes\":{\"status\":2,\"isAssigned\":true,"
                + "\"tariff\":{\"id\":1,\"farePerKm\":\"20\",\"pickUp\":\"50\",\"minFare\":\"100\"}}}");
        sent("$RCV;42");
        List<TaximeterData> data = new ArrayList<>();
        TaxometrResult[] result = new TaxometrResult[1];
        binder.registerTaximeterListener(new TaximeterCallback.TaximeterCallbackStub() {
            public void onOrderAssigned(Order order) {}
            public void onTaximeterData(int orderId, TaximeterData taximeterData) { data.add(taximeterData); }
            public void onResultReady(Order order, TaxometrResult taxometrResult) { result[0] = taxometrResult; }
            public void onRateChanged(int fromRateId, Rate rate) {}
        });

        binder.startOrderTaximeter(42);
        assertEquals("$ORDST;42;4", sent("$ORDST;"));
        assertTrue(service.taximeter.isActive());

        service.onLocationChanged(fix(55.0, 37.0, 10));
        // the meter counts real seconds on the main looper
        for (int second = 0; second < 2; second++) {
            Thread.sleep(1050);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        service.onLocationChanged(fix(55.001, 37.0, 10)); // about 111 m north in 20 s
        assertEquals(111, service.taximeter.getDistance(), 1);
        assertTrue("data each second: " + data.size(), data.size() >= 3);
        String track = sent("$TRACK;42;");
        assertTrue(track, track.startsWith("$TRACK;42;37.000000;55.00"));
        assertTrue("the position keeps going out after a track", sent("$GPS;").startsWith("$GPS;37.000000;55.00"));

        service.taximeter.finishOrder(null);
        // 50 pick-up and 2 km x 20 is below the minimum of 100
        assertEquals(0, new BigDecimal("100").compareTo(result[0].price));
        String completion = sent("$CMPLT;");
        assertTrue(completion, completion.startsWith("$CMPLT;42;100.00;111;"));
        assertTrue(service.eventLog.containsOrder("42"));
    }

    @Test
    public void positionIsSentPeriodicallyAndADistrictEnteredRegistersTheDriver() throws Exception {
        App.getDefaultPreferences().edit().putString("gps_interval", "1").putString("autoreg_required", "1").commit();
        start();
        login();
        server.send("$POLYGONS;[{\"id\":7,\"coordinates\":[{\"lat\":55,\"lon\":37},{\"lat\":55,\"lon\":38},"
                + "{\"lat\":56,\"lon\":38},{\"lat\":56,\"lon\":37}]}]");
        waitFor("polygons loaded", () -> !service.polygonsMissing);
        service.onLocationChanged(fix(55.5, 37.5, 10));
        assertEquals("$AUTOREG;55.500000;37.500000", sent("$AUTOREG;"));
        assertEquals("$GPS;37.500000;55.500000;10.000000;0.000000", sent("$GPS;"));
        assertEquals("$GPS;37.500000;55.500000;10.000000;0.000000", sent("$GPS;"));
    }

    @Test
    public void addressIsLookedUpAtMostOnceADay() throws Exception {
        start();
        geocoder().setFromLocation(List.of(address("Moscow")));
        service.onLocationChanged(fix(55.5, 37.5, 0));
        waitFor("address stored", () -> "RU, Region, Moscow".equals(App.getDefaultPreferences().getString("location_address", null)));

        // the next start of the service, the same day, in another town
        controller.destroy();
        start();
        geocoder().setFromLocation(List.of(address("Tver")));
        service.onLocationChanged(fix(56.8, 35.9, 0));
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(service, "locationTask");
        waitFor("lookup done", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return task.getStatus() == AsyncTask.Status.FINISHED;
        });
        assertEquals("RU, Region, Moscow", App.getDefaultPreferences().getString("location_address", null));
    }

    @Test
    public void gpsSwitchedOffPostsTheGpsNotificationAndSwitchedOnCancelsIt() throws Exception {
        start();
        LocationManager locations = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
        int before = notifications.size();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, notifications.size());
        String title = service.getString(R.string.gps_required);
        assertTrue(notifications.getAllNotifications().stream().anyMatch(n -> title.equals(shadowOf(n).getContentTitle())));

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, notifications.size());
    }

    org.robolectric.shadows.ShadowGeocoder geocoder() {
        Object task = ReflectionHelpers.getField(service, "locationTask");
        return shadowOf((android.location.Geocoder) ReflectionHelpers.getField(task, "geocoder"));
    }

    static Address address(String town) {
        Address address = new Address(Locale.ENGLISH);
        address.setCountryCode("RU");
        address.setAdminArea("Region");
        address.setLocality(town);
        return address;
    }
}
