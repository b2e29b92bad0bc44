package overlay;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Whether the app may open its screen over other apps, and whether its screen is in front now
 * (the screens tell the service through setVisible).
 */
public class OverlayUtils {
    private final Service service;
    private boolean enabled = true;
    private boolean visible = false;

    public OverlayUtils(Service service) {
        this.service = service;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isInForeground() {
        return enabled && visible;
    }

    public static boolean canShowActivity(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * The system screen that grants drawing over other apps, or null where no grant is needed.
     */
    public static Intent getOverlayPermissionIntent(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
    }

    /**
     * As getOverlayPermissionIntent, but null once the grant is given.
     */
    public static Intent getOverlayIntent(Context context) {
        return canShowActivity(context) ? null : getOverlayPermissionIntent(context);
    }
}
