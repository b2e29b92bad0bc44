/*
 * Shows the regions as a grid whose cells come from a RegionsAdapter, and lets the user open a
 * region or toggle automatic registration. Each callback from the service is posted through the
 * main-looper handler to update the adapter: region list, order counts, registrations and their
 * reset. Preferences drive the grid cell size, whether a tap opens a dialog or the free-orders
 * screen, and whether the autoreg checkbox is shown, editable or forced on. When a registration
 * arrives in button mode, the autoreg preference is switched off.
 */
package su.zenlebex.client54_deliveio.ui.regions;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;

import java.util.List;
import java.util.Objects;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.settings.PrefKeys;
import su.zenlebex.client54_deliveio.settings.PrefKeys2;
import su.zenlebex.client54_deliveio.model.Region;
import su.zenlebex.client54_deliveio.service.RegionsService;
import su.zenlebex.client54_deliveio.ui.base.BaseStatusPanelActivity;
import su.zenlebex.client54_deliveio.ui.regions.freeOrders.FreeOrdersActivity;
import su.zenlebex.client54_deliveio.util.AppLog;

/**
 * Активность списка участков.
 */
public class RegionsActivity extends BaseStatusPanelActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Тэг для логов активности.
     */
    private static final String TAG7 = RegionsActivity.class.getSimpleName();

    /**
     * Обратный вызов с информацией об участках.
     */
    RegionsService.RegionsCallback regionsCallback;

    /**
     * Обработчик событий.
     */
    Handler handler;

    /**
     * Адаптер для грида участков.
     */
    RegionsAdapter adapter;

    /**
     * Отключение автобиржи, если включён режим автобиржи по кнопке.
     */
    private void disableAutoregIfNeeded() {
        // Mode "1" means the button mode; any other value, including the default "0", leaves
        // autoreg untouched.
        String mode = prefs.getString(PrefKeys.AUTOREG_BUTTON_MODE, "0");
        boolean buttonMode = mode.equals("1");
        boolean autoregOn = prefs.getBoolean(PrefKeys.AUTOREG, false);

        if (buttonMode && autoregOn) {
            String msg = "Autoreg button mode is activated - disable autoregistry";
            AppLog.log(TAG7, msg);
            // Runs from the onRegistered callback, so in button mode each registration turns the
            // autoreg preference back off.
            prefs.edit().putBoolean(PrefKeys.AUTOREG, false).apply();
        }
    }

    @Override
    protected void onServiceConnected2() {
        super.onServiceConnected2();

        // Регистрируем обратный вызов:
        try {
            // This screen sends no request of its own; the grid fills only from what the callback
            // delivers.
            service.registerRegionsCallback(regionsCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceDisconnected2() {
        super.onServiceDisconnected2();
        // Unregistering needs a live service reference, so nothing is done when none is held.
        if (service == null) return;

        // Убираем обратный вызов:
        try {
            service.unregisterRegionsCallback(regionsCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_regions;
    }

    @Override
    public void setProfileButton(String text, boolean allowChangeConfig) {
        super.setProfileButton(text, allowChangeConfig);

        Button profileSelectButton = findViewById(R.id.profileSelectButton);
        // findViewById returns null when the layout has no such view; the base class handling
        // above still runs in that case.
        if (profileSelectButton == null) return;

        profileSelectButton.setText(text);
        profileSelectButton.setEnabled(allowChangeConfig);
    }

    @SuppressLint("ApplySharedPref")
    public void handleAutoreg(View view) {
        // Обработчик изменения статуса чекбокса автобиржи.

        if (!checkServiceRunning()) return;

        // Если по настройкам принудительно включен режим автобиржи - менять состояние чекбокса нельзя:
        String forceAutoreg = prefs.getString(PrefKeys2.FORCE_AUTOREG, "0");
        // Returns before reading the checkbox, so a forced mode keeps the preference unchanged;
        // updateAutoregCheckbox keeps such a checkbox disabled and checked.
        if (forceAutoreg.equals("1")) return;

        boolean autoreg = ((CheckBox) view).isChecked();

        try {
            // commit writes synchronously, so the new value is stored before refreshAutoreg(true)
            // asks the service to act on it; a RemoteException from that call leaves the
            // preference already saved.
            prefs.edit().putBoolean(PrefKeys.AUTOREG, autoreg).commit();
            service.refreshAutoreg(true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler(getApplicationContext().getMainLooper());

        // Инициализация адаптера участков:
        adapter = new RegionsAdapter(this);
        GridView grid = findViewById(R.id.regionsGrid);
        grid.setOnItemClickListener(this);
        grid.setOnItemLongClickListener(this);
        grid.setAdapter(adapter);

        createCallback();

        applyGridSize();

        updateAutoregCheckbox();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter items are Region objects; their id keys both the dialog state lookup and the
        // free-orders intent.
        Region region = (Region) adapter.getItem(position);

        String showFreeOrders = prefs.getString(PrefKeys2.SHOW_REGION_DIALOG, "1");
        // The default "1" shows the dialog; only an explicit other value opens the free-orders
        // list directly.
        if (Objects.equals(showFreeOrders, "1")) {
            // Открываем диалоговое окно с информацией об участке:
            RegionPickerDialog regionPickerDialog = RegionPickerDialog.newInstance(region, adapter.getRegionState(region.id));
            regionPickerDialog.show(getSupportFragmentManager(), "region");
        } else {
            // Открываем список свободных заказов по этому участку:
            openFreeOrders(region.id);
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Обрабатываем как обычное нажатие:
        onItemClick(parent, view, position, id);
        // Returning true consumes the long press so the grid does not also treat it as a normal
        // click.
        return true;
    }

    public void applyGridSize() {
        String gridSize = prefs.getString(PrefKeys.REGIONS_GRID_SIZE, "normal");
        // Guards a stored null; any value not matched below also keeps the "normal" sizes of 90 dp
        // and text size 16.
        if (gridSize == null) gridSize = "normal";
        float textSize = 16;
        float boundSizeDp = 90;

        switch (gridSize) {
            case "micro" :
                boundSizeDp = 60;
                textSize = 10;
                break;
            case "small" :
                boundSizeDp = 80;
                textSize = 14;
                break;
            case "big" :
                boundSizeDp = 135;
                textSize = 24;
                break;
            case "large" :
                boundSizeDp = 270;
                textSize = 48;
                break;
        }

        // Converts dp to pixels with the display density; for "big" at density 2.0, 135 dp becomes
        // 270 px, truncated toward zero by the int cast.
        int boundSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, boundSizeDp, getResources().getDisplayMetrics());
        GridView grid = findViewById(R.id.regionsGrid);
        grid.setColumnWidth(boundSizePx);
        adapter.setTextSize(textSize);
    }

    public void createCallback() {
        regionsCallback = new RegionsService.RegionsCallback() {
            @Override
            public void onRegions(final List<Region> regions) {
                // Every method of this callback posts its work through the handler, so all adapter
                // changes happen on the main looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setRegions(regions);
                    }
                });
            }

            @Override
            public void onOrdersCount(final int id, final int orderCount) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setOrdersCount(id, orderCount);
                    }
                });
            }

            @Override
            public void onOrdersCounts(final int id, final int freeOrderCount, final int allOrderCount) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setOrdersCounts(id, freeOrderCount, allOrderCount);
                    }
                });
            }

            @Override
            public void onRegistered(final int id, final int orderCount) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setRegistered(id, orderCount);
                        // Checked after setRegistered in the same runnable, so the grid shows the
                        // registration before the preference may be cleared.
                        disableAutoregIfNeeded();
                    }
                });
            }

            @Override
            public void onUnregistered(final int id) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setUnregistered(id);
                    }
                });
            }

            @Override
            public void onFreeOrdersCount(final int id, final int freeOrderCount) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setFreeOrdersCount(id, freeOrderCount);
                    }
                });
            }

            @Override
            public void onRegistrationsReset() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Passing null to setRegisteredRegion clears the registered region in the
                        // grid after a reset.
                        adapter.setRegisteredRegion(null);
                    }
                });
            }
        };
    }

    public void openFreeOrders(int regionId) {
        Intent intent = new Intent(this, FreeOrdersActivity.class);
        // FreeOrdersActivity reads this key back with getInt in its onNewIntent.
        intent.putExtra("regionId", regionId);
        startActivity(intent);
    }

    public void updateAutoregCheckbox() {
        // Выставление статуса чекбокса автобиржи в зависимости от настроек:
        CheckBox autoregCheckbox = findViewById(R.id.autoregCheckbox);
        // Re-enabled first because the forced branch below may have disabled it on an earlier
        // call.
        autoregCheckbox.setEnabled(true);
        String autoregParam = prefs.getString(PrefKeys2.ALLOW_AUTOREG, "0");
        autoregCheckbox.setVisibility(autoregParam.equals("1") ? View.VISIBLE : View.GONE);
        boolean autoreg = prefs.getBoolean(PrefKeys.AUTOREG, false);
        // True exactly when the checkbox disagrees with the stored preference, so toggle brings it
        // in line: preference true with the box unchecked toggles it on, preference false with the
        // box checked toggles it off.
        if (autoreg && !autoregCheckbox.isChecked() || !autoreg && autoregCheckbox.isChecked())
            autoregCheckbox.toggle();

        // Если по настройкам принудительно включен режим автобиржи - менять состояние чекбокса нельзя и он должен быть включен:
        String forceAutoreg = prefs.getString(PrefKeys2.FORCE_AUTOREG, "0");
        if (forceAutoreg.equals("1")) {
            // Forced mode overrides the ALLOW_AUTOREG visibility, showing the box disabled and
            // checked even when autoreg would otherwise be hidden.
            autoregCheckbox.setVisibility(View.VISIBLE);
            autoregCheckbox.setEnabled(false);
            if (!autoregCheckbox.isChecked()) autoregCheckbox.toggle();
        }
    }
}
