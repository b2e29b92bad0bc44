/*
 * Reacts to a broadcast only when its data URI names this app's own package: it logs a warning and
 * clears everything in the app's storage singleton, and it ignores broadcasts for other packages.
 */
package su.zenlebex.client54_deliveio.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.storage.AppStorage;

import app.util2.LogUtils;

public class UpgradeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        if (!data.toString().equals("package:" + context.getPackageName())) return;
        LogUtils.logWarning("client", "Приложение обновилось. Очищаем базу");
        AppStorage db = AppStorage.getInstance(context.getApplicationContext());
        db.clearAll();
    }
}
