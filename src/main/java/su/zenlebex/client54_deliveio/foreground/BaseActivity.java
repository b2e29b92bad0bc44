/*
 * Starts and binds the foreground service, hands its binder to every BaseFragment in the fragment
 * tree, and queues work until the binding completes. BaseActivityServiceConnection fills in
 * service and clears bindPending; runWhenServiceBound either runs a task at once or queues it for
 * onServiceBound. Before the super call, onCreate applies the saved language and switches the
 * theme when it differs, and the activity recreates itself when the locale or theme preference
 * changes. The saved orientation is applied on each resume, and finishing or destroying the
 * activity unbinds.
 */
package su.zenlebex.client54_deliveio.foreground;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import app.util2.LocaleUtils;
import app.util2.LogUtils;
import app.util2.ThemeUtils;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.event.EventManager;
import su.zenlebex.client54_deliveio.service.SkatService;
import su.zenlebex.client54_deliveio.service.SkatServiceBinder;

public abstract class BaseActivity extends FragmentActivity {

  protected SharedPreferences prefs;

  protected SkatServiceBinder service;

  protected EventManager eventManager;

  /**
   * Set within this class only by exitAppWithMessage.
   */
  protected boolean finishing;

  private SharedPreferences.OnSharedPreferenceChangeListener listener;

  /**
   * Runnables waiting for the service; access is guarded by synchronizing on the list itself, and
   * onServiceBound runs and then clears them.
   */
  private final List pendingActions = new ArrayList();

  private final ServiceConnection serviceConnection = new BaseActivityServiceConnection(this);
  protected boolean bindPending;
  /**
   * Main-thread handler; the service connection uses it to schedule a rebind after a disconnect.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * True after unbindFromService; while it is set, a lost connection is not rebound automatically.
   */
  protected boolean userStopped;

  static Handler getMainHandler(BaseActivity activity) {
    return activity.mainHandler;
  }

  protected void setupWindowInsets() {
    // Content draws under the system bars; the listener then pads the content view top and bottom
    // by the bar sizes and resets left and right padding to 0.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    View content = findViewById(android.R.id.content);
    ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
      Insets ctrl = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      v.setPadding(0, ctrl.top, 0, ctrl.bottom);

      return insets;
    });
    ViewCompat.requestApplyInsets(content);
  }

  private void applyScreenOrientation(Configuration newConfig) {
    String orientation = prefs.getString("screen_orientation", "auto");

    int orientationInt;

    // "port" maps to sensor portrait and "alb" to sensor landscape; "auto" or any other value
    // leaves rotation to the user's settings.
    if ("port".equals(orientation)) {
      orientationInt = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    } else if ("alb".equals(orientation)) {
      orientationInt = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    } else {
      orientationInt = ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    // An IllegalStateException from the platform is swallowed, so the activity keeps its current
    // orientation.
    if (getRequestedOrientation() != orientationInt) {
      try {

        LogUtils.logDebug("BaseActivity", "Set orientation to " + orientationInt);

        setRequestedOrientation(orientationInt);
      } catch (final IllegalStateException ise) {

      }
    }
  }

  public void exitApp() {
    exitAppWithMessage(null);
  }

  public void exitAppWithMessage(String message) {
    // Set before anything else; shutdown, unbind and stop share one catch, so a failure in an
    // earlier step skips the later ones, but the task is still removed.
    finishing = true;
    if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    try {
      if (service != null) service.shutdown();
      unbindFromService();
      stopService(new Intent(this, SkatService.class));
    } catch (Exception e) {
      LogUtils.logDebug("BaseActivity", "Служба еще не запущена");
    }
    finishAndRemoveTask();
    finishAffinity();
  }

  protected void onServiceBound() {
    // The binder reaches the fragments before the queued actions run, so actions that use
    // fragments find the service already attached.
    attachServiceToFragments(getSupportFragmentManager().getFragments(), service);
    synchronized (pendingActions) {
      for (Runnable r : (List<Runnable>) pendingActions) {
        try {
          // A failing action is reported to Crashlytics and does not stop the remaining ones.
          r.run();
        } catch (Exception e) {
          FirebaseCrashlytics.getInstance().recordException(e);
        }
      }
      pendingActions.clear();
    }
  }

  /**
   * Walks the fragment tree depth-first: BaseFragments get the binder and their children are
   * visited, nav hosts are only descended into, and other fragments and their subtrees are
   * skipped; passing null detaches.
   */
  private void attachServiceToFragments(List fragments, SkatServiceBinder service) {
    for (Fragment f : (List<Fragment>) fragments) {
      // An IllegalStateException skips only the fragment that threw it, not its siblings.
      try {
        if (f instanceof BaseFragment) {
          ((BaseFragment) f).bindService(service);
          attachServiceToFragments(((BaseFragment) f).getChildFragmentManager().getFragments(), service);
        } else if (f instanceof NavHostFragment) {
          attachServiceToFragments(f.getChildFragmentManager().getFragments(), service);
        }
      } catch (IllegalStateException ignored) {}
    }
  }

  protected void detachServiceFromFragments() {
    attachServiceToFragments(getSupportFragmentManager().getFragments(), null);
  }

  public void startIntentsFrom(TaskStackBuilder taskStackBuilder) {
    // The current activity finishes first, then each intent of the stack starts with no transition
    // animation.
    finish();
    for (Intent intent : taskStackBuilder.getIntents()) {
      startActivity(intent);
      overridePendingTransition(0, 0);
    }
  }

  protected void runWhenServiceBound(Runnable r) {
    // Queues while a bind is in flight or no service is held; otherwise runs at once on the
    // caller's thread.
    if (bindPending || service == null) {
      synchronized (pendingActions) {
        pendingActions.add(r);
      }
    } else {
      r.run();
    }
  }

  public void bindToService() {
    // Nothing happens while a binder is held or a bind is already pending, which prevents double
    // starts.
    if (service == null && !bindPending) {
      userStopped = false;
      bindPending = true;

      Intent serviceIntent = new Intent(this, SkatService.class);
      // From API 26 the service is started with startForegroundService; starting it as well as
      // binding keeps it running after the activity unbinds.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(serviceIntent);
      } else {
        startService(serviceIntent);
      }

      bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  public void unbindFromService() {
    // Marks the stop as requested, so the connection does not schedule a rebind.
    userStopped = true;
    bindPending = false;
    try {
      // Reached from finish, onDestroy and exitAppWithMessage, so a call on an already unbound
      // connection is expected.
      unbindService(serviceConnection);
      service = null;
      detachServiceFromFragments();
    } catch (IllegalArgumentException ignored) {
      // Not bound: still detach the service from the fragments
      detachServiceFromFragments();
    }
  }

  protected void showOverKeyguard() {
    // API 27 and up use the activity methods; older versions use the equivalent window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    // On API 26 and up, the keyguard is also asked to dismiss itself.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      KeyguardManager kgm = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
      if (kgm != null) kgm.requestDismissKeyguard(this, null);
    }
  }

  protected void hideOverKeyguard() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(false);
      setTurnScreenOn(false);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
  }

  @Override
  public void finish() {
    unbindFromService();
    super.finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // Language and theme are applied before super.onCreate, so the views the platform creates
    // already use them.
    eventManager = new EventManager(this);
    prefs = App.getPreferences(this);
    String supportedLanguage = LocaleUtils.getSupportedLanguage(this);
    LocaleUtils.applyLanguage(this, prefs.getString("locale", supportedLanguage));
    Resources.Theme prev     = getTheme();
    Resources.Theme incoming = ThemeUtils.getCurrentTheme();

    int currentTheme  = ThemeUtils.getThemeName(prev);
    int incomingTheme = ThemeUtils.getThemeName(incoming);
    // The theme is switched only when the current and target theme names differ, and then it is
    // set on the application as well as the activity.
    if (currentTheme != incomingTheme) {
      getApplication().setTheme(ThemeUtils.getThemeStyle(this));
      setTheme(ThemeUtils.getThemeStyle(this));
    }
    super.onCreate(savedInstanceState);
    // Kept in a field because SharedPreferences holds its listeners weakly; a listener held only
    // locally could be collected.
    listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // A locale change reapplies the language before recreating; a theme change only recreates,
        // and onCreate then picks up the new theme.
        if (s.equals("locale")) {
          LocaleUtils.applyLanguage(BaseActivity.this, sharedPreferences.getString("locale", LocaleUtils.getSupportedLanguage(BaseActivity.this)));
          recreate();
        }
        if (s.equals("theme")) {
          recreate();
        }
      }
    };
    prefs.registerOnSharedPreferenceChangeListener(listener);
    // The screen stays on while any of these activities is in front.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  protected void onDestroy() {
    unbindFromService();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    // Every event subscription is dropped on pause when a service is bound.
    eventManager.release();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    applyScreenOrientation(getResources().getConfiguration());
  }
}
