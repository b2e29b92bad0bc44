/*
 * Walks the user through runtime permissions one at a time, in the order of requiredPermissions.
 * onStart finds the first permission not yet granted and shows its explanation layout, or pops the
 * fragment when all are granted. The OK button requests currentPermission, or opens the app
 * settings screen for background location on Android 11 and later. A granted result moves on to
 * the next permission; a denial shows a toast and finishes the activity. currentPermission
 * survives recreation through saved state.
 */
package su.zenlebex.client54_deliveio.foreground.not_authorized;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;

public class PermissionsFragment extends BaseFragment {
    /**
     * Built once when the class loads, based on the device's SDK. On Android 13 it holds fine
     * location, background location, notifications and phone state. On Android 9 it holds fine
     * location, external storage and phone state. The order sets the order in which permissions
     * are asked.
     */
    private static final List requiredPermissions = new ArrayList() {
        {
            add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS);
            }
            add(Manifest.permission.READ_PHONE_STATE);
        }
    };
    /**
     * The permission whose explanation is on screen. The OK button requests it, and the result
     * callback checks the grant for this one key.
     */
    private String currentPermission;
    private ActivityResultLauncher<String[]> permissionLauncher;
    private View rootView;

    /**
     * Static, and uses the application context, so it can be checked without this fragment being
     * attached.
     */
    public static boolean hasAllPermissions() {
        for (Object permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(App.getAppContext(), (String) permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void requestCurrentPermission() {
        if (currentPermission == null) {
            return;
        }
        if (currentPermission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Fine location is requested together with coarse location; the result callback checks
            // only the fine entry.
            permissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        } else if (currentPermission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Background location can only be granted from the app settings screen
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", requireContext().getPackageName(), null));
            // No result comes back from the settings screen. When the user returns, onStart runs
            // requestNextPermission again and detects the grant.
            startActivity(intent);
        } else {
            permissionLauncher.launch(new String[]{currentPermission});
        }
    }

    /**
     * Each call rescans from the start, so a permission revoked meanwhile is asked again before
     * later ones.
     */
    public void requestNextPermission() {
        for (Object permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(requireContext(), (String) permission) == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            showPermissionDialog((String) permission);
            return;
        }
        navController.popBackStack();
    }

    public void showPermissionDialog(String permission) {
        int layoutId = 0;
        switch (permission) {
            case Manifest.permission.POST_NOTIFICATIONS:
                layoutId = R.layout.fragment_permissions_dialog_notification;
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                layoutId = R.layout.fragment_permissions_dialog_disk;
                break;
            case Manifest.permission.READ_PHONE_STATE:
                layoutId = R.layout.fragment_permissions_dialog_calls;
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                layoutId = R.layout.fragment_permissions_dialog_location;
                break;
        }
        // A permission without a layout leaves currentPermission and the screen unchanged.
        if (layoutId == 0) {
            return;
        }
        FrameLayout permissionsContent = rootView.findViewById(R.id.permissionsContent);
        // Only one explanation is shown at a time; the previous one is removed first.
        permissionsContent.removeAllViews();
        View view = LayoutInflater.from(getContext()).inflate(layoutId, permissionsContent, false);
        permissionsContent.addView(view);
        // Fine location shares the location layout but gets the precise-location title and
        // description; background location keeps the layout's own texts.
        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            TextView permissionLocationTitle = view.findViewById(R.id.permissionLocationTitle);
            TextView permissionLocationDescription = view.findViewById(R.id.permissionLocationDescription);
            permissionLocationTitle.setText(R.string.permission_precise_location);
            permissionLocationDescription.setText(R.string.permission_precise_location_description);
        }
        Button okButton = rootView.findViewById(R.id.okButton);
        // The label matches requestCurrentPermission: "settings" when that step opens app
        // settings, "ok" otherwise.
        okButton.setText((permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? su.zenlebex.client54_deliveio.R.string.settings : R.string.ok);
        currentPermission = permission;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
            @Override
            public void onActivityResult(Map<String, Boolean> result) {
                handleResult(result);
            }

            public void handleResult(Map<String, Boolean> result) {
                // A null currentPermission or a missing or false entry for it counts as a denial,
                // which ends the whole activity rather than skipping the permission.
                if (currentPermission == null ||
                        !Boolean.TRUE.equals(result.get(currentPermission))) {
                    Toast.makeText(requireContext(), getString(R.string.insufficient_permissions), Toast.LENGTH_SHORT).show();
                    requireActivity().finish();
                    return;
                }
                requestNextPermission();
            }
        });
        if (savedInstanceState == null) {
            return;
        }
        // Restored so onCreateView can show the same explanation again.
        currentPermission = savedInstanceState.getString("currentPermission", null);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(su.zenlebex.client54_deliveio.R.layout.fragment_permissions, container, false);
        Button okButton = rootView.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCurrentPermission();
            }
        });
        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().finish();
            }
        });
        // After recreation, shows the saved permission's explanation before onStart recomputes
        // which one is next.
        if (currentPermission != null) {
            showPermissionDialog(currentPermission);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("currentPermission", currentPermission);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs each time the fragment becomes visible, including after returning from the settings
     * screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        requestNextPermission();
    }
}
