/*
 * Shows the advanced menu in the same grid layout as the main menu, filled by AdvancedMenuAdapter,
 * and maps each tapped key to an action. These actions are opening the drawer, sending a set of
 * data requests to the service, opening payment or GPS screens, taking a photo, or showing the
 * update dialog. Unlike the main menu, the switch has no catch around it, so any exception from a
 * case is thrown out of onItemClick.
 */
package su.zenlebex.client54_deliveio.ui.menu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.fragment.app.r;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.ui.PaymentActivity;
import su.zenlebex.client54_deliveio.ui.PromisedPaymentActivity;
import su.zenlebex.client54_deliveio.ui.base.BaseStatusPanelActivity;
import su.zenlebex.client54_deliveio.ui.gps.GpsStatusActivity;
import su.zenlebex.client54_deliveio.ui.menu.update.UpdateFragment;
import su.zenlebex.client54_deliveio.util.AppLog;
import su.zenlebex.client54_deliveio.util.PhotoCapture;
import su.zenlebex.client54_deliveio.util.StringUtils;

public class MainMenuAdvancedActivity extends BaseStatusPanelActivity
            implements AdapterView.OnItemClickListener {
    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_main_menu;
    }

    AdvancedMenuAdapter adapter;
    private static final String logTag = MainMenuAdvancedActivity.class.getSimpleName();

    @Override
    protected void onPreferenceChanged(SharedPreferences sp, String key) {
        super.onPreferenceChanged(sp, key);
        // Rebuilds the grid contents after any preference change.
        adapter.reload();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new AdvancedMenuAdapter( this );

        GridView gv = findViewById(R.id.mainMenuGrid);
        gv.setOnItemClickListener(this);
        gv.setAdapter(adapter);
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MenuData.MenuItem item = (MenuData.MenuItem) adapter.getItem(position);
        AppLog.log(logTag, "Menu item selected: " + item.key  );

        // A key with no matching case is ignored.
        switch (item.key) {
            case "about":
                openNavigationDrawer();
                break;

            case "sync":           // Синхронизация
                requestDataSync();
                break;

            case "pay":          // платежи
                startActivity(new Intent(this, PaymentActivity.class));
                break;

            case "promised_payment":     // обещанный платеж
                startActivity(new Intent(this, PromisedPaymentActivity.class));
                break;

            case "photo":        // Фотографии
                // The photo is taken with a null second argument.
                PhotoCapture.takePhoto(this, null);
                break;

            case "update":      // Обновление
                showUpdateDialog();
                break;

            case "gps":      // Состояние GPS
                startActivity(new Intent(this, GpsStatusActivity.class));
                break;
        }
    }

    public void showUpdateDialog() {
        // With no server address set, a short toast is shown and no dialog is built, because the
        // download address below depends on the server.
        if ( StringUtils.isEmpty( getServer().getAddress() ) ) {
            // Сервер не настроен
            Toast.makeText(this, getString(R.string.setup_server_first), Toast.LENGTH_SHORT).show();
            return;
        }

        // The download address is getBaseUrl() with "/dist/skat_last.apk" appended.
        UpdateFragment du = UpdateFragment.newInstance(getBaseUrl() + "/dist/skat_last.apk");
        r ft = x().m();

        // The fragment is added under the tag "update" before h() is called on the same object.
        ft.d(du, "update");
        ft.h();
    }

    // Обновление данных
    public void requestDataSync() {
        // No command is sent unless the service is running.
        if (!checkServiceRunning()) return;
        try {
            // The seven commands are sent one after another in a fixed order inside one try block,
            // so a RemoteException on any of them skips every command after it.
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
