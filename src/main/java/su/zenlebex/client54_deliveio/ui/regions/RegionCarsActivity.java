/*
 * Shows the car models of one region in a list, asking the bound service for them and filling the
 * list from a callback. The region id comes from the launching intent's "regionId" extra or from
 * saved state. Requests go out both when the service connects and when a new intent arrives, each
 * only once both the service and the id are present. The callback checks the region of each reply
 * against the current id and moves list updates onto the main looper through the handler.
 */
package su.zenlebex.client54_deliveio.ui.regions;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.service.RegionCarsService;
import su.zenlebex.client54_deliveio.ui.base.BaseStatusPanelActivity;

/**
 * Активность отображения автомобилей выбранного участка.
 */
public class RegionCarsActivity extends BaseStatusPanelActivity {
    RegionCarsService.RegionCarsCallback carsCallback;

    Handler handler;

    /**
     * Null until an intent with extras or saved state supplies it; while null, requestCars sends
     * nothing.
     */
    Integer regionId;

    ArrayAdapter<String> modelsAdapter;

    @Override
    protected void onServiceConnected2() {
        super.onServiceConnected2();

        // Регистрируем обратный вызов и запрашиваем автомобили:
        try {
            // Registering before requestCars means the reply to that request already has a
            // receiver.
            service.registerRegionCarsCallback(carsCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        requestCars();
    }

    @Override
    protected void onServiceDisconnected2() {
        super.onServiceDisconnected2();
        if (service == null) return;

        // Убираем обратный вызов:
        try {
            service.unregisterRegionCarsCallback(carsCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_region_cars;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Инициализация весгета списка автомобилей:
        modelsAdapter = new ArrayAdapter<>(this, R.layout.item_list_string);
        ListView carsList = findViewById(R.id.regionCarsList);
        carsList.setEmptyView(findViewById(R.id.emptyList));
        carsList.setAdapter(modelsAdapter);
        // Bound to the main looper so posted runnables touch the adapter on the UI thread,
        // whatever thread the callback arrives on.
        handler = new Handler(getApplicationContext().getMainLooper());

        createCallback();

        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null || intent.getExtras() == null) return;

        // Bundle.getInt yields 0 when the key is absent, so extras without "regionId" still set
        // the id to 0.
        regionId = intent.getExtras().getInt("regionId");
        requestCars();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey("regionId")) {
            regionId = savedInstanceState.getInt("regionId");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (regionId != null) {
            outState.putInt("regionId", regionId);
        }

        super.onSaveInstanceState(outState);
    }

    public void createCallback() {
        carsCallback = new RegionCarsService.RegionCarsCallback() {
            @Override
            public void onRegionCars(int regionId, List<String> models) {
                // Replies for any region other than the one on screen are dropped, e.g. a late
                // answer for region 3 after switching to region 5 changes nothing.
                if (regionId != RegionCarsActivity.this.regionId) return;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        modelsAdapter.clear();
                        modelsAdapter.addAll(models);
                    }
                });
            }
        };
    }

    public void requestCars() {
        if (service == null) return;
        if (regionId == null) return;

        // Запрашиваем автомобили участка:
        modelsAdapter.clear();
        try {
            service.requestRegionCars(regionId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
