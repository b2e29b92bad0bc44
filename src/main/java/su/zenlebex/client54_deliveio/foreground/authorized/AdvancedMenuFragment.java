/*
 * A grid menu of extra actions on the fragment_main_menu layout, filled by MainMenuListAdapter. A
 * tap reads the item's key and either navigates through an action from this screen, opens the
 * photo report dialog, opens the drawer or asks the service to resend its data. Any exception
 * raised while handling a tap is printed and dropped.
 */
package su.zenlebex.client54_deliveio.foreground.authorized;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.LogUtils;
import app.util2.PhotoReportDialogUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;

public class AdvancedMenuFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    View rootView;
    MainMenuListAdapter menuAdapter;

    public AdvancedMenuFragment() {
    }

    /**
     * The seven commands go out in a fixed order inside one try, so a RemoteException skips the
     * rest. Without a binder nothing is sent and checkServiceReady shows its toast.
     */
    public void syncData() {
        if (checkServiceReady()) {
            try {
                service.sendCommand("$GETEXTRAS");
                service.sendCommand("$GETSETTINGS");
                service.sendCommand("$GETRTS");
                service.sendCommand("$GETORDERTIMES");
                service.sendCommand("$GETRATEREGIONS");
                service.sendCommand("$GETRGNS");
                service.sendCommand("$GETSMSTMPLTS");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_menu, container, false);
        menuAdapter = new MainMenuListAdapter(requireContext());
        GridView gridView = rootView.findViewById(R.id.mainMenuGrid);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(menuAdapter);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Items are cast to MainMenuBaseAdapter.MenuItem; keys not named in the switch do nothing.
        MainMenuBaseAdapter.MenuItem item = (MainMenuBaseAdapter.MenuItem) menuAdapter.getItem(position);
        LogUtils.logDebug("AdvancedMenuFragment", "Menu item selected: " + item.key);
        try {
            switch (item.key) {
                case "pay":
                    navigate(R.id.action_advancedMenuFragment_to_paymentFragment);
                    break;
                case "promised_payment":
                    navigate(R.id.action_advancedMenuFragment_to_promisedPaymentFragment);
                    break;
                case "photo":
                    PhotoReportDialogUtils.showPhotoReportDialog(this, null);
                    break;
                case "sync":
                    syncData();
                    break;
                case "gps":
                    navigate(R.id.action_advancedMenuFragment_to_gpsStatusFragment);
                    break;
                case "about":
                    openDrawer();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
