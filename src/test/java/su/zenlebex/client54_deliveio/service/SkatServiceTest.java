package su.zenlebex.client54_deliveio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.FileOutputStream;
import java.math.BigDecimal;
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

import app.skat.net.TestServer;
import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.PendingOrder;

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
        waitFor("client told the car is there", () -> service.orderHolder.currentOrder.getDelivered() != null);
        assertEquals(11, (int) binder.getCurrentOrder().getStatus());

        server.send("$ORDST;42;95");
        waitFor("order dropped", () -> service.orderHolder.currentOrder == null);
        assertNull(service.storage.generalStorage.findOrderById(42));
    }

    @Test
    public void completionIsSentOnEverySessionUntilTheServerConfirmsIt() throws Exception {
        start();
        login();
        service.eventLog.addCompletedOrder("77", new BigDecimal("250.5"), 12, 0, 0, 0, "h");
        server.send("$SID;s2");
        assertEquals("$CMPLT;77;250.5;12;0;0;0;h", sent("$CMPLT;"));
        assertTrue("kept across restarts", new CompletedOrderStore(service).containsOrder("77"));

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
}
