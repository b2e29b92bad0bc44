package app.notify;

import androidx.annotation.NonNull;

import su.zenlebex.client54_deliveio.service.SkatService;

/**
 * Ends the service for good: no restart alarm, no foreground notification.
 */
public abstract class ExitHelper {
    public static void finish(@NonNull SkatService service) {
        ServiceInit.cancelRestart(service);
        ServiceInit.stop(service);
        service.stopSelf();
    }
}
