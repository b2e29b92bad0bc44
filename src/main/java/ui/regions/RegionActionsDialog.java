/*
 * Shows the action dialog for one region and carries out the chosen action: register, open the
 * region's free orders list, open its cars list, or unregister. newInstance packs the region's
 * fields into the argument bundle. onCreate unpacks them and reads the stored auto-registration
 * activation flag, and onCreateView inflates the layout and routes all four buttons to onClick.
 * onClick closes the dialog first, then reads the auto-registration flags from preferences and
 * dispatches on the clicked view's id, using the service and navigation controller inherited from
 * ServiceFragment.
 */
package ui.regions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.util2.LogUtils;

import settings.ConfirmFlags;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.ServiceFragment;
import su.zenlebex.client54_deliveio.model.Region;

public class RegionActionsDialog extends ServiceFragment implements View.OnClickListener {

    /**
     * Filled in by onCreate from the argument bundle; they keep their defaults when no arguments
     * were set.
     */
    int regionId;
    String regionName;
    int carCount;
    int freeOrderCount;
    boolean isRegistered;
    boolean autoRegisterActive;

    // создание фрагмента с параметрами района
    public static RegionActionsDialog newInstance(Region region, boolean isRegistered) {
        RegionActionsDialog dialogFragment = new RegionActionsDialog();

        // The keys used here must match those read back in onCreate; otherwise the values come
        // back as 0, null or false.
        Bundle args = new Bundle();
        args.putInt("id", region.id);
        args.putString("name", region.name);
        args.putInt("cars", region.cars);
        args.putInt("freeOrders", region.freeOrders);
        args.putBoolean("isRegistered", isRegistered);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public void onClick(View v) {
        // If dismissing throws IllegalStateException, the whole click is dropped and no action
        // runs.
        try {
            dismiss(); // закрываем диалог
        } catch ( IllegalStateException ex ) {
            // Исключение не регистрируем
            return;
        }

        SharedPreferences preferences = App.getDefaultPreferences();
        // The flags are read fresh on every click, so a click sees their current stored values.
        boolean autoRegisterMandatory = ConfirmFlags.getBoolean(preferences, "autoreg_required");
        boolean autoRegisterEnabled = ConfirmFlags.getBoolean(preferences, "autoreg_enable");
        boolean autoRegisterActivated = preferences.getBoolean("autoreg_activated", false);

        int id = v.getId();
        if ( id == R.id.regionActionsRegister ) { // регистрация
            // Because && binds tighter than ||, registering is refused when registration is
            // mandatory, or when it is both enabled and activated; for example, mandatory false,
            // enabled true and activated false lets the request through.
            if ( autoRegisterMandatory || autoRegisterEnabled && autoRegisterActivated ) {
                String tag = "RegionActionsDialogFragment";
                LogUtils.logDebug(tag, "Игнорируем кнопку регистрации на районе, т.к. включена авторегистрация");
                Toast.makeText(requireContext(), R.string.auto_register_enabled, Toast.LENGTH_SHORT).show();
                return;
            }

            // The request is sent only when getLogin() returns true. A RemoteException is printed,
            // and the user is shown a short message.
            if ( getLogin() ) {
                try {
                    service2.registerInRegion(regionId);
                } catch ( RemoteException e ) {
                    e.printStackTrace();
                    Toast.makeText(requireContext(), "The request was not sent, please try again", Toast.LENGTH_SHORT).show();
                }
            }

        } else if ( id == R.id.regionActionsOrdersList ) { // лента заказов района
            // The region id is passed to the destination under "regionId". If navigate throws
            // IllegalArgumentException it is swallowed, so the click does nothing beyond closing
            // the dialog.
            Bundle bundle = new Bundle();
            bundle.putInt("regionId", regionId);
            try {
                navController2.navigate(R.id.action_districtsFragment_to_freeOrdersFragment, bundle);
            } catch ( IllegalArgumentException ex ) {
                // Не регистрируем
            }

        } else if ( id == R.id.regionActionsCarsList ) { // список машин
            // Same pattern as the orders list, but with the cars list destination.
            Bundle bundle = new Bundle();
            bundle.putInt("regionId", regionId);
            try {
                navController2.navigate(R.id.action_districtsFragment_to_districtCarsFragment, bundle);
            } catch ( IllegalArgumentException ex ) {
                // Не регистрируем
            }

        } else if ( id == R.id.regionActionsUnregister ) { // отмена регистрации
            // Unlike registration, unregistering is refused only when registration is mandatory;
            // an auto-registration that is enabled and activated is switched off in the
            // confirmation handler instead.
            if ( autoRegisterMandatory ) {
                String tag = "RegionActionsDialogFragment";
                LogUtils.logDebug(tag, "Игнорируем кнопку снятия регистрации на районе, т.к. включена принудительная авторегистрация");
                Toast.makeText(requireContext(), R.string.auto_register_enabled, Toast.LENGTH_SHORT).show();
                return;
            }

            // getLogin is checked here before asking for confirmation, and again when the user
            // confirms.
            if ( getLogin() ) {
                // The negative button has no listener, so choosing it only closes the confirmation
                // and changes no flag.
                new AlertDialog.Builder(requireContext())
                        .setTitle(R.string.confirmation)
                        .setMessage(R.string.unreg_confirm)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uses the flag values read at click time. The stored activation
                                // flag is cleared before the command is sent and set again if
                                // sending fails.
                                if ( autoRegisterEnabled && autoRegisterActivated ) {
                                    String tag = "RegionActionsDialogFragment";
                                    LogUtils.logDebug(tag, "Снимаем автоматическую регистрацию (пользователь нажал 'Сняться с регистрации')");
                                    preferences.edit().putBoolean("autoreg_activated", false).apply();
                                }

                                if ( getLogin() ) {
                                    try {
                                        service2.sendCommand("$UNREG");
                                    } catch ( RemoteException e ) {
                                        e.printStackTrace();
                                        // The flag is restored only under the same condition that
                                        // cleared it, so the stored value ends up as it was before
                                        // the click.
                                        if ( autoRegisterEnabled && autoRegisterActivated ) {
                                            preferences.edit().putBoolean("autoreg_activated", true).apply();
                                        }
                                        Toast.makeText(((AlertDialog) dialog).getContext(), "The request was not sent, please try again", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation; the register button's visibility in onCreateView depends only on
        // this value.
        autoRegisterActive = App.getPreferences(requireContext()).getBoolean("autoreg_activated", false);

        Bundle arguments = getArguments();
        // With no arguments the region fields keep their defaults, so the title is then set from a
        // null name.
        if ( arguments == null ) return;

        regionId = arguments.getInt("id");
        regionName = arguments.getString("name");
        carCount = arguments.getInt("cars");
        freeOrderCount = arguments.getInt("freeOrders");
        isRegistered = arguments.getBoolean("isRegistered");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_region_actions_dialog, container, false);

        TextView regionTitle = view.findViewById(R.id.regionActionsTitle);
        regionTitle.setText(regionName);

        Button regisBtn = view.findViewById(R.id.regionActionsRegister);
        regisBtn.setOnClickListener(this);
        // When auto-registration is active the register button is removed from the layout, while
        // the unregister button stays visible.
        regisBtn.setVisibility(autoRegisterActive ? View.GONE : View.VISIBLE);

        Button ordersTapeBtn = view.findViewById(R.id.regionActionsOrdersList);
        ordersTapeBtn.setOnClickListener(this);

        Button carListBtn = view.findViewById(R.id.regionActionsCarsList);
        carListBtn.setOnClickListener(this);

        Button unregisterBtn = view.findViewById(R.id.regionActionsUnregister);
        unregisterBtn.setOnClickListener(this);

        return view;
    }
}
