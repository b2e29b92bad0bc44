package app.notify;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import app.util2.ContextHelper;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.service.SkatService;

/**
 * The service's own notification on channel SKAT, which keeps it in the foreground, and an alarm
 * that starts the service again after a failed connection.
 */
public abstract class ServiceInit {
    // Group "0" is a single fixed id.
    private static final int NOTIFICATION_ID = NotificationHelper.getNotificationId("0", 0);

    private static final long RESTART_DELAY_MS = 60 * 1000;

    // update and publish re-post the notification only between init and stop.
    private static boolean foreground;

    @NonNull
    private static Notification buildNotification(@NonNull SkatService service) {
        // serviceState reaches 2 once the server has given a session.
        int stateText = service.serviceState >= 2 ? R.string.service_state_connected : R.string.service_state_disconnected;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "SKAT")
                .setSmallIcon(NotificationHelper.getSmallIconRes())
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setContentTitle(ContextHelper.getThemeColor(service))
                .setContentText(service.getText(stateText));

        Intent launchIntent = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
        if (launchIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(service, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /**
     * Puts the service in the foreground with its notification. Calling it again only refreshes
     * the notification.
     */
    public static void init(@NonNull SkatService service) {
        service.startForeground(NOTIFICATION_ID, buildNotification(service));
        foreground = true;
    }

    public static void update(@NonNull SkatService service) {
        if (!foreground) return;
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, buildNotification(service));
    }

    /**
     * Shows a changed service state in the notification.
     */
    public static void publish(@NonNull SkatService service) {
        update(service);
    }

    public static void stop(@NonNull SkatService service) {
        foreground = false;
        service.stopForeground(true);
    }

    @NonNull
    private static PendingIntent getRestartIntent(@NonNull SkatService service) {
        Intent intent = new Intent(service, SkatService.class);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 26 a service started in the background must go to the foreground, which init does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(service, 0, intent, flags);
        }
        return PendingIntent.getService(service, 0, intent, flags);
    }

    /**
     * Starts the service again after RESTART_DELAY_MS, should its process be gone by then. A later
     * call replaces the pending alarm.
     */
    public static void scheduleRestart(@NonNull SkatService service) {
        AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + RESTART_DELAY_MS, getRestartIntent(service));
    }

    public static void cancelRestart(@NonNull SkatService service) {
        AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getRestartIntent(service));
    }
}
