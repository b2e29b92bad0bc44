/*
 * On every resume, picks the next screen from stored settings, checking privacy consent first,
 * then server setup, permissions and the overlay permission, in that order. Only when all checks
 * pass does it subscribe to the service state event and move to the status panel on a result.
 * Notification channels and the push token refresh run once privacy is accepted, before the other
 * checks.
 */
package su.zenlebex.client54_deliveio.foreground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.LogUtils;
import app.util2.MiuiUtils;
import app.util2.NotificationChannels;
import app.util2.AppUtils;

import overlay.OverlayUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.event.EventReceiver;
import su.zenlebex.client54_deliveio.foreground.not_authorized.PermissionsFragment;
import su.zenlebex.client54_deliveio.push.FCMessagingService;

public class LoaderFragment extends BaseFragment {
    View rootView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        return rootView;
    }

    protected boolean isPrivacyAccepted() {
        return prefs.getBoolean("privacyAccepted", false);
    }

    protected boolean isServerConfigured() {
        // Server, port, login and password must all be non-blank; a missing key reads as empty and
        // fails the check.
        if (AppUtils.isBlank(prefs.getString("mainServer", ""))) return false;
        if (AppUtils.isBlank(prefs.getString("mainPort", ""))) return false;
        if (AppUtils.isBlank(prefs.getString("login", ""))) return false;
        if (AppUtils.isBlank(prefs.getString("password", ""))) return false;
        return true;
    }

    public void onResume() {
        super.onResume();
        navigateToNextScreen();
    }

    protected void navigateToNextScreen() {
        if (!isPrivacyAccepted()) {
            navController.navigate(R.id.action_loaderFragment_to_privacyFragment);

        } else {
            NotificationChannels.createNotificationChannels(getContext(), getParentFragmentManager());
            try {
                // A NullPointerException here is logged and ignored, so navigation still goes on.
                FCMessagingService.refreshPushToken();
            } catch (NullPointerException e) {
                LogUtils.logError("LoaderFragment", "Fcm push token is not sent");
            }
            if (!isServerConfigured()) {
                navController.navigate(R.id.action_loaderFragment_to_welcomeFragment);

            } else if (!PermissionsFragment.hasAllPermissions()) {
                navController.navigate(R.id.action_loaderFragment_to_permissionsFragment);

            } else if (!prefs.getBoolean("overlay_do_not_ask", false) &&
                    MiuiUtils.isMiui() && !MiuiUtils.canDrawOverlays(requireContext())) {
                LogUtils.logInfo("LoaderFragment", "MiUi device: Screen Overlay Not allowed");
                navController.navigate(R.id.action_loaderFragment_to_overlayPermissionFragment);

            } else if (!prefs.getBoolean("overlay_do_not_ask", false) &&
                    OverlayUtils.getOverlayIntent(getContext()) != null) {
                LogUtils.logInfo("LoaderFragment", "SDK_INT > 23: Screen Overlay Not allowed");
                navController.navigate(R.id.action_loaderFragment_to_overlayPermissionFragment);

            } else {
                // Subscribes through runOnActivity; every result of the service state event with
                // code 12 navigates to the status panel.
                runOnActivity(new Runnable() {
                    @Override
                    public void run() {
                        eventReceiver.subscribe(
                                "SkatServiceState",
                                12,
                                new EventReceiver.ResultListener() {
                                    @Override
                                    public void onResult(int resultCode, Bundle data) {
                                        navigate(R.id.action_loaderFragment_to_statusPanelFragment);
                                    }
                                }
                        );
                    }
                });
                // Runs right after the subscription is scheduled, without waiting for a result.
                resetActivityState();
            }
        }
    }
}
