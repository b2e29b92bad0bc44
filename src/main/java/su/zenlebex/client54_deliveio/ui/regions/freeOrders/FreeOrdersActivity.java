/*
 * Lists the free orders of one region in a tabbed pager, asking the service for them with a text
 * command and receiving them through a callback. The region id comes from the "regionId" extra or
 * saved state. Requests go out on service connection, on each new intent, on every countdown
 * timeout and, when auto update is enabled in preferences, on each free-order count notification.
 * Location callbacks pass position data to the pager adapter. All callback work is posted to the
 * main looper through the handler, and the timer runs only between onResume and onPause.
 */
package su.zenlebex.client54_deliveio.ui.regions.freeOrders;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.Locale;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.settings.PrefKeys2;
import su.zenlebex.client54_deliveio.model.FreeOrder;
import su.zenlebex.client54_deliveio.model.GpsSatellite;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.Region;
import su.zenlebex.client54_deliveio.service.FreeOrdersService;
import su.zenlebex.client54_deliveio.service.GpsService;
import su.zenlebex.client54_deliveio.service.RegionsService;
import su.zenlebex.client54_deliveio.taxometr.TaximeterTimers;
import su.zenlebex.client54_deliveio.ui.base.BaseStatusPanelActivity;
import su.zenlebex.client54_deliveio.util.NoSwipeViewPager;
import su.zenlebex.client54_deliveio.util.AppLog;

public class FreeOrdersActivity extends BaseStatusPanelActivity {
    /**
     * Тэг для логов активности.
     */
    private static final String TAG8 = FreeOrdersActivity.class.getSimpleName();

    /**
     * Receives free-order lists; registered with the service on connection and removed on
     * disconnection.
     */
    FreeOrdersService.FreeOrdersCallback ordersCallback;

    GpsService.GpsCallback gpsCallback;

    /**
     * Stays null unless the FREE_ORDERS_AUTO_UPDATE preference is "1", hence the null checks
     * around registering and unregistering it.
     */
    RegionsService.RegionsCallback autoUpdateCallback;

    Handler handler;

    Integer regionId = null;

    TabLayout tabLayout;

    NoSwipeViewPager viewPager;

    FreeOrdersPagerAdapter pagerAdapter;

    boolean autoUpdateEnabled = false;

    /**
     * Zero or less means no timer is built.
     */
    int refreshIntervalSeconds = 0;

    AutoUpdateTimer autoUpdateTimer;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_free_orders;
    }

    @Override
    protected void onServiceConnected2() {
        super.onServiceConnected2();

        try {
            // Регистрируем обратные вызовы:
            service.registerFreeOrdersCallback(ordersCallback);
            service.registerGpsCallback(gpsCallback);
            if (autoUpdateCallback != null)
                service.registerRegionsCallback(autoUpdateCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        requestFreeOrders();
    }

    @Override
    protected void onServiceDisconnected2() {
        super.onServiceDisconnected2();
        if (service == null) return;

        try {
            // Убираем обратные вызовы:
            service.unregisterFreeOrdersCallback(ordersCallback);
            service.unregisterGpsCallback(gpsCallback);
            if (autoUpdateCallback != null)
                service.unregisterRegionsCallback(autoUpdateCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        autoUpdateEnabled = prefs.getString(PrefKeys2.FREE_ORDERS_AUTO_UPDATE, "0").equals("1");

        String refreshInterval = prefs.getString(PrefKeys2.FREE_ORDERS_REFRESH_INTERVAL, "0");
        try {
            refreshIntervalSeconds = Integer.parseInt(refreshInterval);
        } catch (Exception e) {
            refreshIntervalSeconds = 0;
        }

        if (refreshIntervalSeconds > 0) {
            // A stored "30", for example, gives a countdown of 30000 ms.
            autoUpdateTimer = new AutoUpdateTimer(refreshIntervalSeconds, this);
        }

        pagerAdapter = new FreeOrdersPagerAdapter(this, getSupportFragmentManager());

        viewPager = findViewById(R.id.freeOrdersViewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.S(1);

        tabLayout = findViewById(R.id.freeOrdersTabLayout);
        tabLayout.setupWithViewPager(viewPager);

        handler = new Handler(getApplicationContext().getMainLooper());

        createCallbacks();

        // Feeds the launching intent through the same path as later intents; if the service is not
        // connected yet the request is skipped here and made again in onServiceConnected2.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null || intent.getExtras() == null) return;

        regionId = intent.getExtras().getInt("regionId");
        requestFreeOrders();
    }

    @Override
    protected void onPause() {
        // Stopping here keeps the timer from sending requests while the screen is not in the
        // foreground; onResume starts it again.
        if (autoUpdateTimer != null)
            autoUpdateTimer.stop();

        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey("regionId"))
            regionId = savedInstanceState.getInt("regionId");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (autoUpdateTimer != null)
            autoUpdateTimer.start(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (regionId != null)
            outState.putInt("regionId", regionId);

        super.onSaveInstanceState(outState);
    }

    public void createCallbacks() {
        ordersCallback = new FreeOrdersService.FreeOrdersCallback() {
            // Only free orders are of interest here; preorders and active orders are ignored.
            @Override
            public void onPreorders(List<Order> orders) {}

            @Override
            public void onActiveOrders(List<Order> orders) {}

            @Override
            public void onFreeOrders(List<FreeOrder> orders) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showFreeOrders(orders);
                    }
                });
            }
        };

        gpsCallback = new GpsService.GpsCallback() {
            @Override
            public void onLocation(double lat, double lon, float acc, float spd, float brg) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only latitude, longitude, accuracy and speed are passed on; the bearing
                        // is not used.
                        pagerAdapter.setLocation(lat, lon, acc, spd);
                    }
                });
            }

            @Override
            public void onSatellites(List<GpsSatellite> satellites) {}
        };

        if (autoUpdateEnabled) {
            autoUpdateCallback = new RegionsService.RegionsCallback() {
                @Override
                public void onRegions(List<Region> regions) {}

                @Override
                public void onOrdersCount(int regionId, int orderCount) {}

                @Override
                public void onOrdersCounts(int id, int freeOrderCount, int allOrderCount) {}

                @Override
                public void onRegistered(int id, int freeOrderCount) {}

                @Override
                public void onUnregistered(int id) {}

                // Any free-order count change, for whichever region id, triggers a new request for
                // the region on screen.
                @Override
                public void onFreeOrdersCount(int id, int freeOrderCount) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.log(TAG8, "freeOrdersAutoUpdate");
                            requestFreeOrders();
                        }
                    });
                }

                @Override
                public void onRegistrationsReset() {}
            };
        }
    }

    public void requestFreeOrders() {
        if (service == null) return;
        if (regionId == null) return;

        try {
            // The command carries the region id in decimal; Locale.ENGLISH keeps the digits ASCII,
            // e.g. region 12 gives "$NFORDS;12".
            service.sendCommand(String.format(Locale.ENGLISH, "$NFORDS;%d", regionId));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void showFreeOrders(List<FreeOrder> orders) {
        pagerAdapter.setFreeOrders(orders);
    }

    /**
     * Nested static timer whose timeout re-requests the free orders of the activity it holds.
     */
    public static class AutoUpdateTimer extends TaximeterTimers.CountdownTimer {
        FreeOrdersActivity activity;

        public AutoUpdateTimer(int refreshIntervalSeconds, FreeOrdersActivity activity) {
            // Seconds are converted to milliseconds, e.g. 30 becomes 30000.
            super(false, refreshIntervalSeconds * 1000);
            this.activity = activity;
        }

        @Override
        public void onTimeout() {
            // With no activity to refresh, the timer is stopped and no request is made.
            if (activity == null) {
                stop();
                return;
            }

            AppLog.log(TAG8, "freeOrdersAutoUpdateTimeout");
            // requestFreeOrders itself skips the call while no service is bound or no region id is
            // set.
            activity.requestFreeOrders();
        }
    }
}
