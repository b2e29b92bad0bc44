/*
 * Entry screen that decides where the app goes on each resume. When the network is available,
 * checkStartup runs a fixed chain of steps: it checks the signing certificate and installed
 * packages, sets StrictMode, and confirms privacy acceptance, stored settings, the startup gate
 * and the session. The first step that fails opens its own screen and stops the chain. If every
 * step passes, it binds the service and, once the service connects, routes to a pending order
 * prompt, the order list, a single order or the main menu. The service is unbound in onPause, so
 * every resume binds it again. A privacy refusal is remembered in privacyRejected and ends the
 * activity on the next resume.
 */
package su.zenlebex.client54_deliveio.ui.launch;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.RemoteException;
import android.os.StrictMode;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.prefs.PrefKeys;
import su.zenlebex.client54_deliveio.prefs.PrefKeys2;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.PendingOrder;
import su.zenlebex.client54_deliveio.push.PushManager;
import su.zenlebex.client54_deliveio.service.session.SessionHelper;
import su.zenlebex.client54_deliveio.ui.base.BaseActivity;
import su.zenlebex.client54_deliveio.ui.base.ErrorDialogs;
import su.zenlebex.client54_deliveio.ui.base.StartupGate;
import su.zenlebex.client54_deliveio.ui.menu.MainMenuActivity;
import su.zenlebex.client54_deliveio.ui.orders.AssignedOrdersActivity;
import su.zenlebex.client54_deliveio.ui.orders.OrderActivity;
import su.zenlebex.client54_deliveio.ui.orders.OrderAskActivity;
import su.zenlebex.client54_deliveio.util.AppLog;
import su.zenlebex.client54_deliveio.util.NetworkChecker;
import su.zenlebex.client54_deliveio.util.StringUtils;

public class LaunchActivity extends BaseActivity implements StartupGate.RetryListener, ErrorDialogs.PermissionListener {

    public static final String TAG5 = LaunchActivity.class.getSimpleName();

    /**
     * Registered in onCreate, because the Activity Result API requires registration before the
     * activity is started; openPrivacy relies on it already being set.
     */
    private ActivityResultLauncher<Intent> launcher;
    
    /**
     * Set by the launcher callback when PrivacyActivity returns RESULT_CANCELED, which includes
     * leaving it with Back, since that is an activity's default result; onResume then finishes
     * instead of rerunning checkStartup.
     */
    protected boolean privacyRejected = false;
    

    /**
     * Compares every installed package against a comma-separated list kept in prefs, matching
     * either the package name or the visible label. Matching is exact and case-sensitive, and
     * entries are not trimmed, so "a.b, Foo" holds " Foo" and does not match a label "Foo".
     * Scanning stops at the first hit, after stopServiceAndExit.
     */
    private void checkBannedApps() {
        AppLog.d(TAG5, "Check banned apps");
        String bannedApps = prefs.getString(PrefKeys2.BANNED_APPS, "");
        // With no list stored, no packages are scanned.
        if (StringUtils.isEmpty(bannedApps))
            return;
        List<String> bannedApp = Arrays.asList(bannedApps.split(","));

        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packageList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo ai : packageList) {
            String packageName = ai.packageName;
            String applicationName = ai.loadLabel(pm).toString();
            if (bannedApp.contains(packageName) || bannedApp.contains(applicationName)) {
                // The detected application's label is appended to the message shown to the user.
                stopServiceAndExit(getString(R.string.restricted_software_detected) + applicationName);
                break;
            }
        }
    }
    
    
    // Returns an error message if the APK signature is not one of the known ones, otherwise null
    @SuppressLint("PackageManagerGetSignatures")
    private String checkAppSignature() {
        // Accepted digests are compared as lowercase 32-character hex strings, which is the form
        // built below.
        List<String> goodSignatures = Arrays.asList(
                "84de69c4dcfe2149086cc4d28df864d8",
                "deployment_md5sign");
        try {
            Signature signature = null;
            try {
                // Only the first signer is checked; a RuntimeException here leaves signature null,
                // which yields packageinfo_error.
                signature = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (signature != null) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] digest = md.digest(signature.toByteArray());
                // BigInteger.toString(16) drops leading zeros, so %32s left-pads with spaces that
                // are then turned into '0'. A digest starting with byte 0x0f gives 31 hex digits
                // "f…", which becomes "0f…".
                String md5 = String.format("%32s", new BigInteger(1, digest).toString(16)).replace(' ', '0');
                AppLog.d("skat", "md5: " + md5);
                boolean isSignatureOk = false;
                for (String goodSignature: goodSignatures) {
                    AppLog.d("skat", "md5 " + md5 + " == " + goodSignature);
                    if (md5.equals(goodSignature)) {
                        isSignatureOk = true;
                        AppLog.d("skat", "md5 signature is ok");
                        break;
                    }
                }
                // Returning null means the check passed; any non-null string is the error shown by
                // performStartupChecks.
                if (!isSignatureOk)
                    return getString(R.string.app_ismodified);
                return null;
            }
            // Reached when the signature could not be read.
            return getString(R.string.packageinfo_error);
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return getString(R.string.packageinfo_error);
    }

    
    /**
     * Must run only after the service connects, since every branch queries it. A pending order
     * takes priority, then more than one order opens the list, and exactly one order opens that
     * order. Otherwise, including a single order whose current order is null or a RemoteException,
     * it falls through to the main menu.
     */
    private void routeToNextScreen() {
        try {
            PendingOrder pendingOrder = service.getPendingOrder();
            if (pendingOrder != null) {
                openOrderAsk(pendingOrder.getOrder(), pendingOrder.getMode(), pendingOrder.getTimeout());
                return;
            }
            int ordersCount = service.getOrdersCount();
            if (ordersCount > 1) {
                openAssignedOrders();
                return;
            } else if (ordersCount == 1) {
                Order currentOrder = service.getCurrentOrder();
                if (currentOrder != null) {
                    openOrder(currentOrder);
                    return;
                }
            }
        } catch (RemoteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        openMainMenu();
    }

    
    /**
     * The order, mode and timeout travel as extras. NEW_TASK with MULTIPLE_TASK starts the prompt
     * in a separate task, and NO_HISTORY keeps it off the back stack once the user leaves it.
     */
    private void openOrderAsk(Order order, int mode, long timeout) {
        Intent orderIntent = new Intent(this, OrderAskActivity.class);
        orderIntent.putExtra("mode", mode);
        orderIntent.putExtra("order", order);
        orderIntent.putExtra("timeoutTimestamp", timeout);
        orderIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        finish();
        startActivity(orderIntent);
    }

    
    protected boolean isPrivacyAccepted() {
        return prefs.getBoolean(PrefKeys.PRIVACY_ACCEPTED, false);
    }

    
    /**
     * Settings count as complete only when server, login, address and password are all non-empty;
     * the first empty one returns false.
     */
    protected boolean isSettingsComplete() {
        String str = prefs.getString(PrefKeys.KEY_SERVER, "");
        if (StringUtils.isEmpty(str))
            return false;
        str = prefs.getString(PrefKeys.KEY_LOGIN, "");
        if (StringUtils.isEmpty(str))
            return false;
        str = prefs.getString(PrefKeys.KEY_ADDRESS, "");
        if (StringUtils.isEmpty(str))
            return false;
        str = prefs.getString(PrefKeys.KEY_PASSWORD, "");
        return !StringUtils.isEmpty(str);
    }

    
    protected void openGateSettings() {
        StartupGate.showGateSettings(getSupportFragmentManager());
    }


    protected void openErrorDialog() {
        ErrorDialogs.showErrorDialog(getSupportFragmentManager());
    }


    /**
     * StartupGate reports a finished update here, and the whole startup chain is rerun from the
     * start.
     */
    @Override
    public void onUpdateComplete() {
        checkStartup();
    }


    /**
     * Returns false only when the signature check fails. A banned package is handled inside
     * checkBannedApps. The rest applies process-wide settings: with a debugger attached,
     * StrictMode logs every thread and VM violation; otherwise it installs an empty VM policy that
     * detects nothing. The status bar colour is set only on API 21 and later, where that call
     * exists.
     */
    protected boolean performStartupChecks() {
        String error = checkAppSignature();
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return false;
        }

        checkBannedApps();

        if (Debug.isDebuggerConnected()) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        } else {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.mainBackground));
        }

        return true;
    }


    /**
     * Reached from onResume, onUpdateComplete and onUpdateRetry. The order matters because each
     * later step assumes the earlier ones passed; for example, the session check runs only once
     * settings are present. A non-null result from SessionHelper.checkSession is treated as an
     * error.
     */
    protected void checkStartup() {
        if (!performStartupChecks()) {
            exit();
            return;
        }
        if (!isPrivacyAccepted()) {
            openPrivacy();
            return;
        }
        if (!isSettingsComplete()) {
            openLogin();
            return;
        }
        if (!StartupGate.isGatePassed()) {
            openGateSettings();
            return;
        }
        if (SessionHelper.checkSession(this) != null) {
            openErrorDialog();
            return;
        }
        // Routing is deferred through runWhenConnected, because routeToNextScreen calls the bound
        // service and would fail before the connection exists.
        bindToService();
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                routeToNextScreen();
            }
        });
    }

    
    /**
     * Opens the order list at page 0 and finishes this screen so Back does not return to the
     * launcher.
     */
    protected void openAssignedOrders() {
        finish();
        Intent ordersIntent = new Intent(this, AssignedOrdersActivity.class);
        ordersIntent.putExtra("page", 0);
        startActivity(ordersIntent);
    }


    @Override
    public void onUpdateRetry() {
        checkStartup();
    }


    protected void openLogin() {
        finish();
        startActivity(new Intent(this, LoginActivity.class));
    }


    protected void openMainMenu() {
        finish();
        startActivity(new Intent(this, MainMenuActivity.class));
    }


    /**
     * Denied and refused permissions are handled the same way: a toast, then this screen closes.
     */
    @Override
    public void onPermissionDenied() {
        Toast.makeText(this, getString(R.string.insufficient_permissions), Toast.LENGTH_LONG).show();
        finish();
    }


    protected void openOrder(Order order) {
        finish();
        Intent orderIntent = new Intent(this, OrderActivity.class);
        orderIntent.putExtra("orderId", order.getId());
        startActivity(orderIntent);
    }


    /**
     * Started through the launcher so that a cancelled result can be seen and recorded in
     * privacyRejected.
     */
    protected void openPrivacy() {
        launcher.launch(new Intent(this, PrivacyActivity.class));
    }


    @Override
    public void onPermissionRefused() {
        Toast.makeText(this, getString(R.string.insufficient_permissions), Toast.LENGTH_LONG).show();
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Push registration runs on every creation of this activity, before any startup check.
        PushManager.register(this);
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_CANCELED)
                    privacyRejected = true;
            }
        });
    }

    
    @Override
    protected void onPause() {
        // Pairs with bindToService in checkStartup; because of this, each resume that reaches the
        // end of the chain binds again.
        unbindFromService();
        super.onPause();
    }

    
    @Override
    protected void onResume() {
        super.onResume();
        if (privacyRejected) {
            finish();
            return;
        }
        // Without a network nothing runs, and the screen stays as it is until the next resume.
        if (NetworkChecker.isNetworkAvailable(this)) {
            checkStartup();
        }
    }
}
