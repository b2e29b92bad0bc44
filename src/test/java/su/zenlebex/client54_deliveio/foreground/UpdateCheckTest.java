package su.zenlebex.client54_deliveio.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check MainActivity starts on creation, against a stand-in update server (the installed build is 0). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in's TLS is the JDK's own
public class UpdateCheckTest {
    private static final String LATEST = "apps.updates.example/su.zenlebex.client54_deliveio/latest/compat";

    /** Starts MainActivity with the server answering this, and returns once the check has finished. */
    private static void startWithLatest(String json) throws Exception {
        try (HttpsStandIn updates = new HttpsStandIn()) {
            updates.bodies.put(LATEST, json);
            Host.created();
            Host.waitFor(() -> !updates.requests.isEmpty(), 10000);
            assertEquals(LATEST, updates.requests.get(0));
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("UpdateChecker")) thread.join(10000);
            }
            Host.waitFor(() -> true, 0);
        }
    }

    @Test
    public void newerBuildOfferedInADialog() throws Exception {
        startWithLatest("{\"latestVersionCode\":7,\"latestVersion\":\"2.1\",\"url\":\"https://apps.updates.example/app.apk\","
                + "\"releaseNotes\":\"Faster maps\"}");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update available", shadowOf(dialog).getTitle().toString());
        assertEquals("Version 2.1 is available.\n\nFaster maps", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void noCheckWhenTheManifestDisablesUpgrades() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("su.zenlebex.client54_deliveio").applicationInfo.metaData
                .putString("InAppUpgrade", "upgradeDisabled");
        try (HttpsStandIn updates = new HttpsStandIn()) {
            Host.created();
            Host.waitFor(() -> !updates.requests.isEmpty(), 3000);
            assertTrue(updates.requests.isEmpty());
        }
    }

    @Test
    public void nothingShownWhenNothingNewer() throws Exception {
        startWithLatest("{\"latestVersionCode\":0,\"latestVersion\":\"1.0\",\"url\":\"https://apps.updates.example/app.apk\"}");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
