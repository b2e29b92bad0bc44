package compat;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Platform notification channel, API 26 only. Callers must check the SDK level.
 */
public abstract class NotificationChannelFactory {
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel create(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
