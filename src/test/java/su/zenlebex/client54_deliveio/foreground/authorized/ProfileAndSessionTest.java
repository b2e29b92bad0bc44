package su.zenlebex.client54_deliveio.foreground.authorized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.location.Location;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.service.SkatServiceBinder;

/** The driver's profile chosen in the drawer or proposed by the service, and the paid session confirmed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingResultReceiver.class)
public class ProfileAndSessionTest extends PanelFixture {
    static final String PROFILES = "$PROFILESTATUS;{\"active\":1,\"available\":["
            + "{\"id\":1,\"city\":{\"name\":\"North\",\"latitude\":56.5,\"longitude\":37.6}},"
            + "{\"id\":2,\"city\":{\"name\":\"Centre\",\"latitude\":55.75,\"longitude\":37.6}}]}";

    /** The next raw request ("$;number;NAME;data") of that name, without its checksum. */
    String awaitRequest(String name) throws InterruptedException {
        for (;;) {
            String line = server.await("$;");
            if (line.contains(";" + name + ";")) {
                return line.replaceAll("\\*[0-9A-F]+$", "");
            }
        }
    }

    @Test
    public void profileChosenInTheDrawerIsSentAndShownOnceTheServerAcceptsIt() throws Exception {
        StatusPanelFragment panel = login();
        server.send(PROFILES);
        Button profile = view(R.id.navigationMenuProfileButton);
        waitFor(() -> "North".contentEquals(profile.getText()) && profile.isEnabled());

        click(R.id.navigationMenuProfileButton);
        DialogFragment select = (DialogFragment) panel.getChildFragmentManager().findFragmentByTag("region");
        android.app.AlertDialog dialog = (android.app.AlertDialog) select.getDialog();
        assertEquals("Centre", dialog.getListView().getAdapter().getItem(1).toString());
        dialog.getListView().performItemClick(null, 1, 1);
        idle();
        String request = awaitRequest("SETPROFILE");
        assertTrue(request, request.endsWith(";SETPROFILE;2"));

        server.send(request.replace("SETPROFILE;2", "SETPROFILE;"));
        waitFor(() -> "Centre".contentEquals(profile.getText()));
    }

    static Dialog latest() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** "Yes" of the platform's or appcompat's alert dialog. */
    static void yes(Dialog dialog) {
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
    }

    @Test
    public void sessionConfirmDialogsAnswerTheServer() throws Exception {
        StatusPanelFragment panel = login();
        server.send("$REQUEST_SESSION_INIT;Day shift;150");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog start = latest();
        assertEquals("Start a session on the tariff Day shift for 150.00?", message(start));
        yes(start);
        server.await("$SESSION_INIT");

        // a prepaid session names its duration
        server.send("$REQUEST_SESSION_INIT;Week;700;{\"type\":\"prepay\",\"duration\":1500}");
        waitFor(() -> ShadowDialog.getLatestDialog() != start);
        Dialog prepaid = latest();
        assertTrue(message(prepaid), message(prepaid).contains("Tariff: Week\nDuration: 1:01:00\nPrice: 700.00"));
        yes(prepaid);
        server.await("$SESSION_INIT");

        // "yes" while the service is not ready sends nothing, and the next request is asked again
        server.send("$REQUEST_SESSION_INIT;Night;90");
        waitFor(() -> ShadowDialog.getLatestDialog() != prepaid);
        Dialog unready = latest();
        SkatServiceBinder ready = panel.service;
        panel.service = null;
        yes(unready);
        panel.service = ready;
        server.send("$REQUEST_SESSION_INIT;Day shift;150");
        waitFor(() -> ShadowDialog.getLatestDialog() != unready);
        yes(latest());
        server.await("$SESSION_INIT");
    }

    @Test
    public void profileProposalOnANewSessionSelectsTheNearestProfile() throws Exception {
        login();
        Location fix = new Location("gps");
        fix.setLatitude(55.76);
        fix.setLongitude(37.6);
        service.onLocationChanged(fix);
        server.send(PROFILES);
        waitFor(() -> "North".contentEquals(((Button) view(R.id.navigationMenuProfileButton)).getText()));

        server.send("$SID;abd");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog proposal = latest();
        assertEquals("Switch to the profile Centre?", message(proposal));
        yes(proposal);
        assertTrue(awaitRequest("SETPROFILE").endsWith(";SETPROFILE;2"));
    }
}
