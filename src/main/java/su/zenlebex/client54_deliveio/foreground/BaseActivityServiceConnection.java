/*
 * Stores the binder in the activity, passes it to the event manager and the fragments, and after
 * an unexpected disconnect schedules a rebind five seconds later unless the user stopped the
 * service.
 */
package su.zenlebex.client54_deliveio.foreground;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.service.SkatServiceBinder;

class BaseActivityServiceConnection implements ServiceConnection {
  final BaseActivity activity;

  BaseActivityServiceConnection(BaseActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder service) {
      LogUtils.logDebug("BaseActivity", "Connected to service");
    activity.service = SkatServiceBinder.Stub.asInterface(service);
    activity.eventManager.setService(activity.service);
    activity.onServiceBound();
    // bindPending is cleared only after the queued actions have run.
    activity.bindPending = false;
  }

  @Override
  public void onServiceDisconnected(ComponentName arg0) {
    LogUtils.logDebug("BaseActivity", "Disconnected from service");
    activity.service = null;
    activity.bindPending = false;
    activity.detachServiceFromFragments();
    if (!activity.userStopped) {
      // After 5000 ms, bindToService does nothing if a bind has started in the meantime.
      BaseActivity.getMainHandler(activity).postDelayed(() -> activity.bindToService(), 5000);
    }
  }
};
