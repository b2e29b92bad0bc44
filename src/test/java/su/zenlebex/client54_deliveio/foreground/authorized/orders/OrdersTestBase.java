package su.zenlebex.client54_deliveio.foreground.authorized.orders;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.skat.net.TestServer;
import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.PendingOrder;
import su.zenlebex.client54_deliveio.service.SkatService;

/**
 * Shared set-up for the order screens: a dispatch server on 127.0.0.1, the real service logged in to it and bound
 * to the {@link OrdersHost} activity as the app binds it.
 */
public abstract class OrdersTestBase {
    protected TestServer server;
    SkatService service;
    ActivityController<OrdersHost> host;

    /** Runs the main looper until the condition holds (work on the connection's threads posts to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }

    /** The next line the app sent that starts with the prefix, running the main looper meanwhile. */
    String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String line = server.received.poll(25, TimeUnit.MILLISECONDS);
            if (line != null && line.startsWith(prefix)) {
                return line;
            }
        }
        throw new AssertionError("no line " + prefix);
    }

    @Before
    public void connect() throws Exception {
        server = new TestServer();
        App.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mainServer", "127.0.0.1").putString("mainPort", String.valueOf(server.port()))
                .putString("login", "driver7").putString("password", "secret")
                // two minutes to answer an offer, so a slow machine does not see it expire
                .putString("timeselect_timeout", "120").commit();
        service = Robolectric.buildService(SkatService.class).create().startCommand(0, 0).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SkatService.class), service.onBind(null));
        await("$LGN;");
        server.send("$SID;s-1");
    }

    @After
    public void close() throws Exception {
        if (host != null) {
            host.pause().stop().destroy();
        }
        service.connection.close();
        server.close();
    }

    /** The server offers an order; the screen opens it as the status panel does from the pending order. */
    OrderAskFragment offer(String json) throws Exception {
        server.send("$ORDJSON;" + json);
        await("$RCV;");
        PendingOrder[] pending = new PendingOrder[1];
        waitFor(() -> (pending[0] = service.pollPendingOrder()) != null);
        return open(pending[0]);
    }

    /** Opens the offer screen with the pending order's arguments, as the status panel does. */
    OrderAskFragment open(PendingOrder pending) {
        Bundle args = new Bundle();
        args.putInt("mode", pending.getMode());
        args.putParcelable("order", pending.getOrder());
        args.putLong("timeoutTimestamp", pending.getTimeoutTimestamp());
        return (OrderAskFragment) open(R.id.orderAskFragment, args);
    }

    Fragment current() {
        NavHostFragment nav = (NavHostFragment) host.get().getSupportFragmentManager().getPrimaryNavigationFragment();
        return nav.getChildFragmentManager().getPrimaryNavigationFragment();
    }


    /** Opens a destination of the panel graph in the host (started on first use). */
    Fragment open(int destination, Bundle args) {
        if (host == null) {
            host = Robolectric.buildActivity(OrdersHost.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
        host.get().nav.navigate(destination, args);
        shadowOf(Looper.getMainLooper()).idle();
        return current();
    }

    /** The positive button of the dialog shown last. */
    static void confirmDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
