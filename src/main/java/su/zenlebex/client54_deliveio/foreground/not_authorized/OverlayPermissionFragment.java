/*
 * Asks the user to grant the draw-over-other-apps permission. The OK button opens a system
 * settings screen, using a MIUI-specific intent when MIUI reports the permission missing and the
 * generic overlay intent otherwise. Returning from that screen pops this fragment whatever the
 * result. Cancel stores "overlay_do_not_ask" and pops.
 */
package su.zenlebex.client54_deliveio.foreground.not_authorized;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.LogUtils;
import app.util2.MiuiUtils;

import overlay.OverlayUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;

public class OverlayPermissionFragment extends BaseFragment {
    View rootView;
    /**
     * Registered in onCreate, as activity result launchers must be registered before the fragment
     * is started.
     */
    ActivityResultLauncher<Intent> overlayLauncher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overlayLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                handleResult(result);
            }

            public void handleResult(ActivityResult result) {
                // The result is not inspected; coming back from settings just leaves this screen.
                OverlayPermissionFragment.this.navController.popBackStack();
            }
        });
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_overlay_permission, container, false);
        Button okButton = rootView.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = requireContext();
                Intent intent = null;
                // The MIUI branch is taken only while MIUI reports no overlay permission.
                // Otherwise the generic intent is used if one exists.
                if (MiuiUtils.isMiui() && !MiuiUtils.canDrawOverlays(context)) {
                    LogUtils.logInfo("OverlayPermissionFragment", "MiUi device: Screen Overlay request");
                    intent = MiuiUtils.getOverlayPermissionIntent(context, context.getPackageName());
                } else if (OverlayUtils.getOverlayPermissionIntent(context) != null) {
                    LogUtils.logInfo("OverlayPermissionFragment", "SDK_INT > 23: Screen Overlay request");
                    intent = OverlayUtils.getOverlayPermissionIntent(context);
                }
                // With no intent from either source the click does nothing and the screen stays.
                if (intent != null) {
                    try {
                        overlayLauncher.launch(intent);
                    } catch (ActivityNotFoundException ex) {
                        // Fall back to the generic overlay settings screen
                        LogUtils.logWarning("OverlayPermissionFragment", "ActivityNotFoundException: " + ex.toString());
                        // Retries with the generic overlay intent when the first settings activity
                        // cannot be found.
                        intent = OverlayUtils.getOverlayPermissionIntent(context);
                        if (intent != null) {
                            overlayLauncher.launch(intent);
                        }
                    }
                }
            }
        });
        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes the preference synchronously before navigating away.
                prefs.edit().putBoolean("overlay_do_not_ask", true).commit();
                navController.popBackStack();
            }
        });
        // The section for Android 11 and later is hidden on Android 10 (Q) and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            LinearLayout androidSDK30 = rootView.findViewById(R.id.androidSdk30);
            androidSDK30.setVisibility(View.GONE);
        }
        return rootView;
    }
}
