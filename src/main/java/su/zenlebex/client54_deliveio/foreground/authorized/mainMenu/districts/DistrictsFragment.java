/*
 * Shows the regions in a grid driven by RegionListAdapter and kept current by regionsListener,
 * whose service callbacks each post one adapter update to the main looper. Preferences set the
 * cell size and the state of the autoregistration checkbox. A checkbox click writes the preference
 * and asks the service to refresh autoregistration. A tap on a region opens RegionActionsDialog
 * or, with registration turned off, the free orders of that region. The profile button takes its
 * text and visibility from "SkatServiceState" events with code 3, subscribed on each resume.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import app.util2.LogUtils;

import profile.ProfileSelectDialog;

import settings.ConfirmFlags;

import ui.regions.RegionActionsDialog;
import ui.regions.RegionListAdapter;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.event.EventReceiver;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.model.Region;
import su.zenlebex.client54_deliveio.service.RegionsCallback;

public class DistrictsFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    View rootView;
    RegionsCallback.RegionsCallbackStub regionsListener;
    RegionListAdapter regionsAdapter;
    Handler handler;

    /**
     * Static entry used from regionsListener; it only forwards to resetAutoregMode.
     */
    static void reloadAutoreg(DistrictsFragment districtsFragment) {
        districtsFragment.resetAutoregMode();
    }

    /**
     * In manual button mode ("autoreg_button_mode" equal to "1") an active autoregistration is
     * switched off in prefs; any other mode leaves it. It runs after every region status update.
     */
    private void resetAutoregMode() {
        boolean manualMode = prefs.getString("autoreg_button_mode", "0").equals("1");
        boolean activated = prefs.getBoolean("autoreg_activated", false);
        if(manualMode && activated) {
            LogUtils.logDebug("DistrictsFragment", "Autoreg button mode is activated - disable autoregistry");
            prefs.edit().putBoolean("autoreg_activated", false).apply();
        }
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        if(service != null) {
            try {
                service.registerRegionsCallback(regionsListener);
            } catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        if(service != null) {
            try {
                service.unregisterRegionsCallback(regionsListener);
            } catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void applyRegionSize() {
        String regionSize = prefs.getString("regionSize", "normal");
        // Guards against a stored null, since a switch on a null String throws
        // NullPointerException.
        if(regionSize == null) { regionSize = "normal"; }

        int regionPx = 0;
        float textSize = 0;
        // Each size picks a column width in dp and a text size; "normal" and any unknown value
        // fall to 90 dp and 16. Example: "small" gives 80 dp, which applyDimension turns into 160
        // px on a display with density 2.0.
        switch(regionSize) {
            case "big":
                regionPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 135, getResources().getDisplayMetrics());
                textSize = 24;
                break;
            case "large":
                regionPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 270, getResources().getDisplayMetrics());
                textSize = 48;
                break;
            case "small":
                regionPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
                textSize = 14;
                break;
            case "micro":
                regionPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                textSize = 10;
                break;
            default:
                regionPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
                textSize = 16;
        }

        // Needs rootView and regionsAdapter set, so it runs from onCreateView after the grid gets
        // its adapter.
        GridView grid = (GridView) rootView.findViewById(R.id.regionsGrid);
        grid.setColumnWidth(regionPx);
        regionsAdapter.setTextSize(textSize);
    }

    public void createListener() {
        // Every callback posts to handler, so the adapter only changes on the main looper;
        // onRegionStatus also reruns the autoreg mode check.
        regionsListener = new RegionsCallback.RegionsCallbackStub() {
            @Override
            public void onRegionStatus(int regionId, int regionStatus) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        regionsAdapter.setSelection(regionId, regionStatus);
                        reloadAutoreg(DistrictsFragment.this);
                    }
                });
            }

            @Override
            public void onRegionCount(int regionId, int regionCarCount) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        regionsAdapter.setRegionCarCount(regionId, regionCarCount);
                    }
                });
            }

            @Override
            public void onRegionSelected(int regionId, int regionFreeOrders) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        regionsAdapter.setRegionFreeOrders(regionId, regionFreeOrders);
                    }
                });
            }

            @Override
            public void onRegionsLoaded(List regions) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        regionsAdapter.setRegions(regions);
                    }
                });
            }

            @Override
            public void onRegionsCleared() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        regionsAdapter.setSelectedRegionId(null);
                    }
                });
            }

            @Override
            public void onRegionRemoved(final int regionId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        regionsAdapter.highlightRegion(regionId);
                    }
                });
            }

            @Override
            public void onRegionRange(final int regionId, final int carCount, final int freeOrderCount) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        regionsAdapter.updateRegionCounts(regionId, carCount, freeOrderCount);
                    }
                });
            }
        };
    }

    public void toggleAutoreg(View theCheckbox) {
        // Returns without change while the service is not ready or "autoreg_required" is the
        // string "1".
        if(!checkServiceReady()) { return; }
        String autoregMode = prefs.getString("autoreg_required", "0");
        if(autoregMode.equals("1")) { return; }

        boolean checked = ((CheckBox) theCheckbox).isChecked();
        try {
            // commit writes synchronously, so the preference already holds the new state when
            // refreshAutoreg is called.
            prefs.edit().putBoolean("autoreg_activated", checked).commit();
            service.refreshAutoreg(true);
        } catch(RemoteException e) {
            e.printStackTrace();
        }
    }

    public void showRegionPicker() {
        if(!checkServiceReady()) { return; }
        try {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // The profiles are copied into a new ArrayList for the dialog, which is added under
            // tag "region".
            transaction.add(ProfileSelectDialog.newInstance(new ArrayList<>(service.getProfiles())), "region");
            transaction.commit();
        } catch(RemoteException e) {
            e.printStackTrace();
        }
    }

    public void openFreeOrders(int regionId) {
        Bundle extras = new Bundle();
        extras.putInt("regionId", regionId);
        navigateWithArgs(R.id.action_districtsFragment_to_freeOrdersFragment, extras);
    }

    public void updateProfileButton(String profileName, boolean changeEnabled) {
        Button button = (Button) rootView.findViewById(R.id.profileSelectButton);
        // Returns quietly when the layout has no profile button.
        if(button == null) { return; }

        button.setText(profileName);
        // When the profile cannot be changed the button is hidden, but its text is still updated.
        button.setVisibility(changeEnabled ? View.VISIBLE : View.GONE);
    }

    public void setupAutoregCheckbox() {
        CheckBox autoreg = (CheckBox) rootView.findViewById(R.id.autoregCheckbox);
        autoreg.setEnabled(true);

        autoreg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View theCheckbox) {
                toggleAutoreg(theCheckbox);
            }
        });

        // Shown only when "autoreg_enable" is set; the required case below can still force it
        // visible.
        autoreg.setVisibility(ConfirmFlags.getBoolean(prefs, "autoreg_enable") ? View.VISIBLE : View.GONE);

        boolean autoregActivated = prefs.getBoolean("autoreg_activated", false);
        // The condition holds exactly when the checkbox and "autoreg_activated" differ; toggle
        // brings them back in line without running the click listener.
        if(
            (autoregActivated && !autoreg.isChecked()) ||
            (!autoregActivated && autoreg.isChecked())
        ) {
            autoreg.toggle();
        }

        // A required autoregistration is always shown, checked and locked
        if(ConfirmFlags.getBoolean(prefs, "autoreg_required")) {
            autoreg.setVisibility(View.VISIBLE);
            // Disabled, so a click can no longer reach toggleAutoreg.
            autoreg.setEnabled(false);
            if(!autoreg.isChecked()) {
                autoreg.toggle();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Adapter, handler and listener exist before super.onCreate, so the grid and the callbacks
        // find them set.
        regionsAdapter = new RegionListAdapter(requireContext());
        handler = new Handler(requireContext().getMainLooper());
        createListener();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_districts, container, false);
        GridView grid = (GridView) rootView.findViewById(R.id.regionsGrid);
        grid.setOnItemClickListener(this);
        grid.setOnItemLongClickListener(this);
        grid.setAdapter(regionsAdapter);

        // Both steps read views, so they run after inflation and after the adapter is attached.
        applyRegionSize();
        setupAutoregCheckbox();

        Button profileSelectButton = (Button) rootView.findViewById(R.id.profileSelectButton);
        profileSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegionPicker();
            }
        });

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Region region = (Region) regionsAdapter.getItem(position);
        // "register_enable" defaults to true, so without the flag a tap opens the dialog.
        if(ConfirmFlags.readBoolean(prefs, "register_enable", true)) {
            // The dialog is told whether the region is currently selected.
            DialogFragment dialog = RegionActionsDialog.newInstance(region, regionsAdapter.isSelected(region.id));
            try {
                // show can throw IllegalStateException once the fragment state has been saved; the
                // tap then does nothing.
                dialog.show(getChildFragmentManager(), "region");
            } catch(IllegalStateException ex) { }
        } else {
            openFreeOrders(region.id);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press does the same as a tap, and returning true consumes it.
        onItemClick(parent, view, position, id);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                // Results carry "profileName" and "profileChangeEnabled", the latter false when
                // absent.
                eventReceiver.subscribe("SkatServiceState", 3, new EventReceiver.ResultListener() {
                    @Override
                    public void onResult(int resultCode, Bundle resultData) {
                        updateProfileButton(resultData.getString("profileName"), resultData.getBoolean("profileChangeEnabled", false));
                    }
                });
            }
        });
    }
}
