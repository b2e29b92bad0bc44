package su.zenlebex.client54_deliveio.foreground.authorized;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import androidx.navigation.NavController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.authorized.orders.OrderAskFragment;
import su.zenlebex.client54_deliveio.foreground.authorized.orders.OrderFragment;

/** The assistant's order actions: its link brings the app back, and OrderActionHandler carries the action out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingResultReceiver.class)
public class AssistActionsTest extends PanelFixture {

    /** The app goes to the background and the assistant brings it back with the action's link. */
    void assist(String uri) {
        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        controller.postResume();
        idle();
    }

    /** The server offers an order, which the panel shows. */
    void offer() throws Exception {
        login();
        server.send("$ORDJSON;{\"orderId\":31,\"attributes\":{\"status\":1,\"from\":{\"street\":\"Main St\"}}}");
        server.await("$RCV;");
        waitFor(() -> inner() instanceof OrderAskFragment);
    }

    @Test
    public void acceptSendsTheMinutesUntilTheAskedTimeWithinTheChoices() throws Exception {
        App.getPreferences(app).edit().putString("orderTimeChoose", "10,15").commit();
        offer();
        String inTenMinutes = new SimpleDateFormat("HH:mm:ss", Locale.GERMAN).format(new Date(System.currentTimeMillis() + 600_000));
        assist("driverapp://order/accept?time=" + inTenMinutes);
        assertEquals("$CFRM;31;10", server.await("$CFRM;").split("\\*")[0]);
    }

    @Test
    public void rejectSendsTheReject() throws Exception {
        offer();
        assist("driverapp://order/reject");
        assertEquals("$RJCT;31", server.await("$RJCT;").split("\\*")[0]);
    }

    @Test
    public void showTheActiveOrderOpensItsScreen() throws Exception {
        offer();
        inner().getView().findViewById(R.id.timeButton1).performClick();
        server.await("$CFRM;31");
        server.send("$CFRM;31;5");
        server.send("$ORDST;31;2");
        waitFor(() -> inner() instanceof OrderFragment);
        // the driver goes back to the menu
        NavController panel = ((StatusPanelFragment) outer()).getNavController();
        panel.popBackStack(panel.getGraph().getStartDestination(), false);
        idle();
        assertEquals(MainMenuFragment.class, inner().getClass());

        assist("driverapp://order/active");
        waitFor(() -> inner() instanceof OrderFragment);
        assertEquals(31, inner().requireArguments().getInt("orderId"));
    }
}
