package app.util2;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import java.io.IOException;

/**
 * MIUI keeps its own switch for drawing over other apps, set on its own permission screen.
 */
public abstract class MiuiUtils {

    /**
     * A MIUI build names its UI version in build.prop; an unreadable build.prop counts as not MIUI.
     */
    public static boolean isMiui() {
        try {
            BuildProperties properties = BuildProperties.load();
            return properties.getProperty("ro.miui.ui.version.name") != null
                    || properties.getProperty("ro.miui.ui.version.code") != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the "draw over other apps" operation for this app; before Android M no grant is needed.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) return false;
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * MIUI's permission screen for the given package.
     */
    public static Intent getOverlayPermissionIntent(Context context, String packageName) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
