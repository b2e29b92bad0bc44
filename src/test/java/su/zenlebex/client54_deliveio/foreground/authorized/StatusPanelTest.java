package su.zenlebex.client54_deliveio.foreground.authorized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.LoaderFragment;
import su.zenlebex.client54_deliveio.foreground.authorized.assignedOrders.AssignedOrdersFragment;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.messages.GlobalChatChannelFragment;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.preferences.PreferencesFragment;
import su.zenlebex.client54_deliveio.model.GpsSatellite;
import su.zenlebex.client54_deliveio.service.SkatService;

/** The authorized panel inside MainActivity: reached from the loader, driver and state shown, drawer, exit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingResultReceiver.class)
public class StatusPanelTest extends PanelFixture {

    @Test
    public void loggingInLeadsFromTheLoaderToThePanelOnceTheServiceIsReady() throws Exception {
        serviceController.startCommand(0, 1);
        server.await("$LGN;driver;secret");
        server.send("$SID;abc");
        server.await("$GETPOLYGONS");
        idle();
        assertTrue("no panel before the service is ready", outer() instanceof LoaderFragment);

        server.send("$BLNC;125.5");
        waitFor(() -> outer() instanceof StatusPanelFragment);
        assertTrue(inner() instanceof MainMenuFragment);
    }

    static GpsSatellite satellite(boolean used) throws Exception {
        GpsSatellite s = new GpsSatellite();
        s.fromJson(new org.json.JSONObject("{\"id\":1,\"usedInFix\":" + used + "}"));
        return s;
    }

    @Test
    public void panelShowsTheDriverBalanceGpsAndConnectionAndFollowsThem() throws Exception {
        login();
        ImageView connection = view(R.id.connectionStatusImage);
        assertEquals(R.drawable.connectok, shadowOf(connection.getDrawable()).getCreatedFromResId());
        TextView balance = view(R.id.balanceText);
        assertTrue(balance.getText().toString(), balance.getText().toString().startsWith("125"));
        server.send("$USR_JSON;{\"code\":\"77\",\"name\":\"Ivan Petrov\"}");
        waitFor(() -> "77".contentEquals(((TextView) view(R.id.navigationUserCodeText)).getText()));
        assertEquals("Ivan Petrov", ((TextView) view(R.id.navigationUserNameText)).getText().toString());
        server.send("$BLNC;80");
        waitFor(() -> balance.getText().toString().startsWith("80"));

        service.setSuspended(true);
        service.onSatellitesChanged(Arrays.asList(satellite(true), satellite(true), satellite(false)));
        idle();
        assertEquals("2/3", ((TextView) view(R.id.gpsStatusText)).getText().toString());
        assertEquals(R.drawable.gpsok, shadowOf(((ImageView) view(R.id.gpsStatusImage)).getDrawable()).getCreatedFromResId());

        server.drop();
        waitFor(() -> shadowOf(connection.getDrawable()).getCreatedFromResId() == R.drawable.connecterr);
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        login();
        click(R.id.navigationMenuAssignedOrdersButton);
        assertTrue(String.valueOf(inner()), inner() instanceof AssignedOrdersFragment);
        click(R.id.navigationMenuMessagingButton);
        assertTrue(String.valueOf(inner()), inner() instanceof GlobalChatChannelFragment);
        click(R.id.navigationMenuSettingsButton);
        assertTrue(String.valueOf(inner()), inner() instanceof PreferencesFragment);
        click(R.id.navigationMenuButton);
        assertTrue(String.valueOf(inner()), inner() instanceof MainMenuFragment);
    }

    @Test
    public void exitAsksThenStopsTheServiceAndCloses() throws Exception {
        StatusPanelFragment panel = login();
        click(R.id.exitButton);
        DialogFragment ask = (DialogFragment) panel.getChildFragmentManager().findFragmentByTag("exit");
        assertNotNull(ask);
        assertFalse(activity.isFinishing());

        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        server.await("$EXIT");
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(SkatService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
