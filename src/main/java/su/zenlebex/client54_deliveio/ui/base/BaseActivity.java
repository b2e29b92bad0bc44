/*
 * Base for activities that work through the DeliveryService binder that SkatService exposes.
 * bindToService starts and binds the service. The connection callbacks store or clear the proxy in
 * service, then call the onServiceConnected2 and onServiceDisconnected2 hooks, which subclasses
 * override while calling super. Those hooks pass the proxy to attached service-aware fragments
 * and, on connect, run the actions queued by runWhenConnected. onCreate applies language, theme
 * and orientation from shared preferences and watches them, recreating the activity on language or
 * theme changes; finish and onDestroy unbind.
 */
package su.zenlebex.client54_deliveio.ui.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.Server;
import su.zenlebex.client54_deliveio.service.DeliveryService;
import su.zenlebex.client54_deliveio.service.SkatService;
import su.zenlebex.client54_deliveio.settings.PrefKeys;
import su.zenlebex.client54_deliveio.settings.PrefKeys2;
import su.zenlebex.client54_deliveio.ui.menu.MainMenuActivity;
import su.zenlebex.client54_deliveio.util.AppLog;
import su.zenlebex.client54_deliveio.util.CredentialUtil;
import su.zenlebex.client54_deliveio.util.LanguageUtil;
import su.zenlebex.client54_deliveio.util.StringUtils;
import su.zenlebex.client54_deliveio.util.ThemeUtil;

public abstract class BaseActivity extends FragmentActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();
    protected final SharedPreferences prefs = App.getPrefs();
    public DeliveryService service;
    /**
     * True from bindToService until a connection callback arrives, so runWhenConnected queues work
     * during that window.
     */
    protected boolean connecting;
    /**
     * Null until the first getLogin or getAddress call. loadCredentials always leaves both fields
     * non-null, so they load once per activity instance.
     */
    private String login;
    private String address;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Guarded by synchronizing on the list itself. It is drained and cleared in
     * onServiceConnected2.
     */
    private final List<Runnable> pendingActions = new ArrayList<>();
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            AppLog.i(TAG, "Connected to service");
            BaseActivity.this.service = DeliveryService.Stub.asInterface(serviceBinder);
            connecting = false;
            onServiceConnected2();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            AppLog.i(TAG, "Disconnected from service");
            service = null;
            connecting = false;
            onServiceDisconnected2();
        }
    };

    /**
     * In anonymous mode both values start empty. If either is empty and a service is bound, the
     * service's credentials replace them: index 0 becomes the login and index 1, trimmed, becomes
     * the address. Without a service the empty strings remain.
     */
    private void loadCredentials() {
        login = prefs.getBoolean(PrefKeys.ANONYMOUS, false) ? "" : prefs.getString(PrefKeys.LOGIN, "");
        address = prefs.getBoolean(PrefKeys.ANONYMOUS, false) ? "" : CredentialUtil.getPassword(prefs);

        if (service != null && (StringUtils.isEmpty(login) || StringUtils.isEmpty(address))) {
            try {
                List<String> cred = service.getCredentials();
                login = cred.get(0);
                address = cred.get(1).trim();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Fragments attached before the connection get the proxy later, from onServiceConnected2.
        if (service == null)
            return;

        if (fragment instanceof ServiceFragment) {
            ((ServiceFragment) fragment).setService(service);
        } else if (fragment instanceof ServiceAwareFragment) {
            ((ServiceAwareFragment) fragment).setService(service);
        }
    }

    public void exit() {
        stopServiceAndExit(null);
    }

    /**
     * Each step swallows its own failure, so the activity still closes when the service is gone or
     * was never started.
     */
    public void stopServiceAndExit(String msg) {
        if (msg != null) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        try {
            if (service != null)
                service.shutdown();
        } catch (Exception ignore) {
        }
        try {
            stopService(new Intent(this, SkatService.class));
        } catch (Exception ignore) {
            AppLog.i(TAG, "Служба еще не запущена");
        }

        finishAndRemoveTask();
        finishAffinity();
    }

    protected String getAddress() {
        if (address == null)
            loadCredentials();
        return address;
    }

    protected String getLogin() {
        if (login == null)
            loadCredentials();
        return login;
    }

    /**
     * Prefers the service's server. If service is null, the resulting NullPointerException, like a
     * RemoteException, falls through to a server built from preferences.
     */
    public Server getServer() {
        try {
            return service.getServer();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            AppLog.w(TAG, "Not connected to service, getting server from preferences");
        }
        Server server = new Server();
        server.setName("main");
        server.setHost(prefs.getString(PrefKeys.SERVER, ""));

        int port = 1050;
        try {
            // A stored port that is not a number, e.g. "abc", keeps the default 1050.
            port = Integer.parseInt(Objects.requireNonNull(prefs.getString(PrefKeys.PORT, "1050")));
        } catch (NumberFormatException ignore) {
        }
        server.setPort(port);

        return server;
    }

    public String getBaseUrl() {
        return String.format("http://%s:%s", getServer().getHost(), prefs.getString(PrefKeys2.WEB_PORT, "80"));
    }

    public boolean checkServiceRunning() {
        if (service != null)
            return true;

        Toast.makeText(this, R.string.skat_service_not_run, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Subclasses call super first, so the service is marked active, fragments hold the proxy and
     * queued actions have run.
     */
    protected void onServiceConnected2() {
        // notify all fragments that service guaranteed to be started
        try {
            // Failures here are ignored, so fragments and queued actions are still served.
            service.setClientActive(true);
        } catch (RemoteException | NullPointerException ignore) {
        }

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof ServiceFragment) {
                ((ServiceFragment) fragment).setService(service);
            } else if (fragment instanceof ServiceAwareFragment) {
                ((ServiceAwareFragment) fragment).setService(service);
            }
        }

        synchronized (pendingActions) {
            for (Runnable task : pendingActions) {
                // A task's exception is sent to Crashlytics and the loop continues, so one failing
                // action does not block the rest. The list is cleared afterward, so each action
                // runs at most once.
                try {
                    task.run();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            pendingActions.clear();
        }
    }

    /**
     * Does not clear service. The platform callback nulls it before calling this hook, while the
     * fallback in unbindFromService leaves it set.
     */
    protected void onServiceDisconnected2() {
        // notify all fragments that service guaranteed to be down
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof ServiceFragment) {
                ((ServiceFragment) fragment).setService(null);
            } else if (fragment instanceof ServiceAwareFragment) {
                ((ServiceAwareFragment) fragment).setService(null);
            }
        }
    }

    protected void runWhenConnected(Runnable runnable) {
        // Queued while a bind is in progress or no proxy exists; otherwise the action runs at once
        // on the caller's thread.
        if (connecting || service == null) {
            synchronized (pendingActions) {
                pendingActions.add(runnable);
            }
        } else {
            runnable.run();
        }
    }

    public void bindToService() {
        connecting = true;
        // Replays the connect hook so a subclass re-registers its callbacks and pending actions
        // run, without a second bind.
        if (service != null) {
            // already bound
            connecting = false;
            onServiceConnected2();
            return;
        }
        Intent intent = new Intent(BaseActivity.this, SkatService.class);
        // From Android O on, a service started while the app may be in the background has to be
        // started as a foreground service.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // BIND_AUTO_CREATE creates the service for this binding if it is not already running.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindFromService() {
        connecting = false;
        try {
            // unbindService throws IllegalArgumentException when not bound, and the catch then
            // runs onServiceDisconnected2 directly so fragments and subclasses let go of the
            // proxy. Both finish and onDestroy call this method, so the second call takes that
            // path while service is still set.
            unbindService(serviceConnection);
        } catch (IllegalArgumentException ignore) {
            // not bound
            onServiceDisconnected2();
        }
    }

    public void exitWithConfirmation() {
        // Skips the dialog when the preference to exit without confirmation is set.
        if (prefs.getBoolean(PrefKeys.EXIT_WITHOUT_CONFIRM, false)) {
            exit();
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(ExitDialogFragment.newInstance(), "exit");
            ft.commit();
        }
    }

    @Override
    public void finish() {
        unbindFromService();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // getParent is non-null only for an activity embedded in another activity. There, if
        // up-navigation fails, the main menu is opened before finishing, unless this activity is
        // the main menu itself.
        if (getParent() != null) {
            if (!onNavigateUp()) {
                if (!(this instanceof MainMenuActivity)) {
                    startActivity(new Intent(this, MainMenuActivity.class));
                }
                finish();
            }
        } else {
            try {
                super.onBackPressed();
            } catch (IllegalStateException ignore) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Locale and theme are applied before super.onCreate, so views inflated afterward use
        // them.
        LanguageUtil.setLocale(this,
                prefs.getString(PrefKeys.LANGUAGE, LanguageUtil.getDefaultLanguage(this)));

        Resources.Theme appTheme = getTheme();
        Resources.Theme theme = ThemeUtil.resolveTheme();
        if (ThemeUtil.getThemeId(theme) != ThemeUtil.getThemeId(appTheme)) {
            // Applied to both the application and the activity when the preferred theme differs
            // from the current one.
            getApplication().setTheme(ThemeUtil.getThemeStyle());
            setTheme(ThemeUtil.getThemeStyle());
        }

        super.onCreate(savedInstanceState);

        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Language and theme changes rebuild the activity. Every other key goes to
                // onPreferenceChanged for subclasses.
                if (key.equals(PrefKeys.LANGUAGE)) {
                    LanguageUtil.setLocale(BaseActivity.this,
                            prefs.getString(PrefKeys.LANGUAGE, LanguageUtil.getDefaultLanguage(BaseActivity.this)));
                    recreate();
                } else if (key.equals(PrefKeys.THEME)) {
                    recreate();
                } else {
                    BaseActivity.this.onPreferenceChanged(prefs, key);
                }
            }
        };
        // Registered on the app-wide preferences, so onDestroy must unregister it to release this
        // activity.
        prefs.registerOnSharedPreferenceChangeListener(listener);

        // keep device from sleeping while activity on screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // apply the orientation chosen in preferences
        int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        // "port" selects sensor portrait and "alb" selects sensor landscape. Any other value,
        // including the default "auto", keeps the user setting and requests no orientation.
        String orientation = prefs.getString(PrefKeys.ORIENTATION, "auto");

        if ("port".equals(orientation)) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else if ("alb".equals(orientation)) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }

        int currentScreenOrientation = getResources().getConfiguration().orientation;
        if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_USER &&
                currentScreenOrientation != screenOrientation) {

            AppLog.i(TAG, "Set orientation to " + screenOrientation);
            setRequestedOrientation(screenOrientation);
        }
    }

    @Override
    protected void onDestroy() {
        if (listener != null)
            prefs.unregisterOnSharedPreferenceChangeListener(listener);
        unbindFromService();
        super.onDestroy();
    }

    /**
     * Hook for subclasses; it receives every changed key except language and theme.
     */
    protected void onPreferenceChanged(SharedPreferences prefs, String key) {
        // do nothing
    }

}
