/*
 * Keeps a VIEW intent that carries data as the pending intent instead of the activity's intent,
 * and later reports its assist action status through Firebase user actions. On create it sets up
 * crash reporting, the layout, insets and the keep-keyguard-off option, then checks for updates
 * when the manifest allows it. Each resume checks the package signature on a background thread and
 * exits with a message on failure, sets the status bar look from the theme, and sets StrictMode
 * policies. Back presses go first to an open drawer, then to BackHandler fragments in the nested
 * navigation hosts.
 */
package su.zenlebex.client54_deliveio.foreground;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.AssistActionBuilder;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import app.util2.CrashReports;
import app.util2.LogUtils;
import app.util2.ThemeUtils;

import navigation.BackHandler;

import settings.SettingsChangeHandler;

import updater.UpdateChecker;

import settings.PreferenceDefaults;

import updateoptions.ResponseFormat;
import updateoptions.UpdateMode;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.authorized.StatusPanelFragment;

public class MainActivity extends BaseActivity {
    /**
     * Created in onCreate on the main looper; the integrity check thread posts its exit call
     * through it.
     */
    Handler uiHandler;

    /**
     * Last VIEW intent with data from onCreate or onNewIntent; endAssistAction clears it.
     */
    Intent pendingIntent;

    private void runIntegrityCheck() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; only a non-null error message leads to
                // exitAppWithMessage, which is posted back to the main thread.
                String errorMessage = verifyPackageSignature(MainActivity.this);
                if (errorMessage != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            exitAppWithMessage(errorMessage);
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Reads the "InAppUpgrade" manifest metadata. If the app info cannot be read, or the value is
     * other than "upgradeEnabled", no update check runs.
     */
    private void checkForUpdates() {
        String packageName = getApplication().getPackageName();

        ApplicationInfo ai = null;
        try {
            ai = this.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            Object inAppUpgrade = bundle.get("InAppUpgrade");
            if (!"upgradeEnabled".equals(inAppUpgrade)) {
                LogUtils.logInfo("MainActivity", "InAppUpdates are disabled for this app");
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logError("MainActivity", "Unable to read app metadata. Self-updates will be disabled");
            return;
        }
        // The package name fills the single placeholder in the update URL path.
        String updateUrl = String.format("https://apps.updates.example/%s/latest/compat", packageName);

        new UpdateChecker(this)
                .setFormat(ResponseFormat.JSON)
                .setUrl(updateUrl)
                .setMode(UpdateMode.DIALOG)
                .setNotify(Boolean.FALSE)
                .start();
    }
    private void checkBannedApps() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.logDebug("MainActivity", "Check banned apps");
            }
        }).start();
    }

    private void reportAppIndexingAction(Intent i, String status) {
        String incomingActionToken = i.getStringExtra("actions.fulfillment.extra.ACTION_TOKEN");
        // Only intents that carry an assist action token are reported; others return without a
        // report.
        if (incomingActionToken == null) return;
        Action action = new AssistActionBuilder()
                .setActionToken(incomingActionToken)
                .setActionStatus(status)
                .build();
        FirebaseUserActions.getInstance(this).end(action);
    }

    /**
     * Ends the assist action of the pending intent with the given status.
     */

    public void endAssistAction(String status) {
        reportAppIndexingAction(pendingIntent, status);
        // Cleared after reporting, so the same action is not ended twice.
        pendingIntent = null;
    }


    private String checkPackageSignature() {
        LogUtils.logDebug("MainActivity", "Check package signature");
        // Accepted MD5 digests of the signing certificate, compared as lowercase hex strings.
        List REAL_SIGNATURES =
                Arrays.asList(new String[]{"84de69c4dcfe2149086cc4d28df864d8", "deployment_md5sign"});

        PackageManager pm = getPackageManager();
        Signature sig = null;
        try {
            try {
                PackageInfo packInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                // Only the first signature is checked; a RuntimeException while reading it leaves
                // sig null, and the package info error is returned.
                sig = packInfo.signatures[0];
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (sig == null) {
                return getString(R.string.packageinfo_error);
            }
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(sig.toByteArray());
            BigInteger bi = new BigInteger(1, digest);
            // BigInteger drops leading zeros, so a digest starting with byte 0x0a prints as "a..."
            // with 31 digits; %32s pads it with a space, and replacing spaces with 0 restores
            // "0a...".
            String md5 = String.format("%32s", bi.toString(16)).replace(' ', '0');
            LogUtils.logDebug("client", "md5: " + md5);
            for (Object s : REAL_SIGNATURES) {
                String sig2check = (String)s;
                LogUtils.logDebug("client", "md5 " + md5 + " == " + sig2check);
                if (md5.equals(sig2check)) {
                    LogUtils.logDebug("client", "md5 signature is ok");
                    return null;
                }
            }
            // Returns null on a match and a message otherwise; the caller treats any non-null
            // string as a reason to exit.
            return getString(R.string.app_ismodified);
        } catch (NoSuchAlgorithmException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached when MD5 is unavailable or the package lookup fails.
        return getString(R.string.packageinfo_error);
    }

    /**
     * Follows three levels: the root nav host, then StatusPanelFragment, then its inner nav host,
     * and returns that host's primary fragment; it returns null when any level does not match or a
     * manager throws IllegalStateException.
     */
    public Fragment getCurrentPanelFragment() {
        try {
            Fragment nav = getSupportFragmentManager().getPrimaryNavigationFragment();
            if (nav instanceof NavHostFragment) {
                Fragment statusPanel = nav.getChildFragmentManager().getPrimaryNavigationFragment();
                if (statusPanel instanceof StatusPanelFragment) {
                    Fragment panelNav = statusPanel.getChildFragmentManager().getPrimaryNavigationFragment();
                    if (panelNav instanceof NavHostFragment) {
                        return panelNav.getChildFragmentManager().getPrimaryNavigationFragment();
                    }
                }
            }
        } catch (IllegalStateException ignored) {}
        return null;
    }

    public Intent getPendingIntent() {
        return pendingIntent;
    }

    public void onBackPressed() {
        // An open drawer takes the back press before any fragment sees it.
        DrawerLayout drawerLayout = findViewById(R.id.window);
        if (drawerLayout != null && drawerLayout.isOpen()) {
            drawerLayout.close();
        } else {
            Fragment nav = getSupportFragmentManager().getPrimaryNavigationFragment();
            if (nav instanceof NavHostFragment) {
                Fragment loginFragment = nav.getChildFragmentManager().getPrimaryNavigationFragment();
                // A top-level BackHandler that returns true ends handling here; otherwise the
                // inner panel fragment gets a turn, and only then does the default back handling
                // run.
                if (loginFragment instanceof BackHandler) {
                    if (((BackHandler) loginFragment).handleBack()) return;
                }
                if (loginFragment instanceof StatusPanelFragment) {
                    Fragment panelNav = loginFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                    if (panelNav instanceof NavHostFragment) {
                        Fragment barcodeComputationFragment = panelNav.getChildFragmentManager().getPrimaryNavigationFragment();
                        if (barcodeComputationFragment instanceof BackHandler) {
                            if (((BackHandler) barcodeComputationFragment).handleBack()) return;
                        }
                    }
                }
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent i = getIntent();
        // Captured before super.onCreate; after setIntent(null), getIntent returns null instead of
        // this VIEW intent.
        if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null) {
            pendingIntent = i;
            setIntent(null);
        }
        super.onCreate(savedInstanceState);
        CrashReports.initCrashReporting(this);
        setContentView(R.layout.activity_main);
        setupWindowInsets();

        SettingsChangeHandler.register(this);

        uiHandler = new Handler(getMainLooper());
        // With keepKeyguardOff, the activity shows over the lock screen and turns the screen on.
        if (PreferenceDefaults.getBoolean(prefs, "keepKeyguardOff")) {
            showOverKeyguard();
        }
        checkForUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, which has already unbound the service.
        hideOverKeyguard();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Intent i = intent;
        if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null) {
            pendingIntent = i;
            // The handled intent is replaced with null both in setIntent and in the super call.
            setIntent(intent = null);
        }
        super.onNewIntent(intent);
    }

    protected void onResume() {
        super.onResume();

        // Both background checks start again on every resume, not only at launch.
        runIntegrityCheck();

        checkBannedApps();

        Window window = getWindow();
        int       currentTheme  = ThemeUtils.getThemeStyle(this);
        WindowCompat
                .getInsetsController(window, window.getDecorView())
                .setAppearanceLightStatusBars(currentTheme == R.style.SkatTheme_Light);
        window.setStatusBarColor(ThemeUtils.resolveAttrData(this, R.attr.backColor));

        // With a debugger attached, StrictMode logs every detected violation; otherwise the VM
        // policy is reset to an empty one and the thread policy is left as it is.
        if (Debug.isDebuggerConnected()) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                                               .detectAll()
                                               .penaltyLog()
                                               .build()
            );
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                                           .detectAll()
                                           .penaltyLog()
                                           .build()
            );
        } else {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
    }

    /**
     * Static bridge that the background thread uses to call the private signature check.
     */
    static String verifyPackageSignature(MainActivity mainActivity) {
        return mainActivity.checkPackageSignature();
    }
}
