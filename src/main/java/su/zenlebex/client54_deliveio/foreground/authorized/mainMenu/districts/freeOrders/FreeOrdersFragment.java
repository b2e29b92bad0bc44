/*
 * Shows one region's free orders in two tabbed pages, a list and a map, and loads them from the
 * bound service. loadOrders sends a command carrying the region id. The service's notifyFreeOrders
 * callback is posted to the main looper and handed to the pager adapter, which forwards the list
 * to each page. Orders can be reloaded in two optional ways. A repeating timer reloads while the
 * fragment is resumed. When the "fo_autoupdate" flag is set, a region listener reloads whenever
 * the selected region matches this fragment's region.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts.freeOrders;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.List;
import java.util.Locale;

import settings.ConfirmFlags;
import app.ticker.RepeatingTask;
import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.service.LocationCallback;
import su.zenlebex.client54_deliveio.service.OrdersCallback;
import su.zenlebex.client54_deliveio.service.RegionsCallback;

public class FreeOrdersFragment extends BaseFragment {
    /**
     * Repeating task that reloads the host fragment's orders on every tick; it runs only between
     * onResume and onPause.
     */
    public static class AutoUpdateTimer extends RepeatingTask {
        FreeOrdersFragment fragment;

        public AutoUpdateTimer(int intervalSeconds, FreeOrdersFragment fragment) {
            // The interval preference is in seconds and the task takes milliseconds, so a setting
            // of 30 gives a 30000 ms period.
            super(false, intervalSeconds * 1000);
            this.fragment = fragment;
        }

        @Override
        public void onTick() {
            // With no fragment to reload, the timer cancels itself instead of ticking on.
            if (fragment == null) {
                cancel();
                return;
            }

            LogUtils.logDebug("FreeOrdersFragment", "freeOrdersAutoUpdateTimeout");
            fragment.loadOrders();
        }
    }

    View view;
    ViewPager2 viewPager;
    FreeOrdersPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    TabLayoutMediator tabLayoutMediator;
    List orders;
    Integer regionId;
    OrdersCallback.Stub ordersListener;
    LocationCallback.Stub stateListener;
    RegionsCallback.RegionsCallbackStub positionListener;
    Handler handler;
    AutoUpdateTimer autoUpdateTimer;
    boolean autoUpdateEnabled = false;
    int updateInterval = 0;

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        try {
            service.registerOrdersCallback(ordersListener);
            if (stateListener != null) service.registerGpsListener(stateListener);

            if (positionListener != null) {
                service.registerRegionsCallback(positionListener);
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }

        loadOrders();
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        // Unregistering is only attempted while a service reference is still held.
        if (service != null) {
            try {
                service.unregisterOrdersCallback(ordersListener);
                if (stateListener != null) service.unregisterGpsListener(stateListener);
                if (positionListener != null) {
                    service.unregisterRegionsCallback(positionListener);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Depends on autoUpdateEnabled and handler already being set, so onCreate calls it after both;
     * positionListener is left null when auto-update is off, which makes the register and
     * unregister calls skip it.
     */
    public void createListeners() {
        ordersListener = new OrdersCallback.Stub() {
            @Override
            public void notifyFreeOrders(final List freeOrders) {
                // Service callbacks can arrive off the main thread; posting to handler moves the
                // pager update onto the main looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onOrdersReceived(freeOrders);
                    }
                });
            }

            @Override
            public void notifyOrdersPending(List orders) {
            }

            @Override
            public void notifyOrdersReady(List orders) {
            }
        };

        if (autoUpdateEnabled) {
            positionListener = new RegionsCallback.RegionsCallbackStub() {
                @Override
                public void onRegionSelected(int regionId, int regionPos) {
                    // The int argument is compared numerically with the unboxed regionId;
                    // selections of other regions are ignored.
                    if (regionId != FreeOrdersFragment.this.regionId) {
                        return;
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.logDebug("FreeOrdersFragment", "freeOrdersAutoUpdate");
                            loadOrders();
                        }
                    });
                }

                @Override
                public void onRegionCount(int i, int i1) {
                }

                @Override
                public void onRegionsCleared() {
                }

                @Override
                public void onRegionRemoved(int i) {
                }

                @Override
                public void onRegionStatus(int i, int i1) {
                }

                @Override
                public void onRegionRange(int i, int i1, int i2) {
                }

                @Override
                public void onRegionsLoaded(List list) {
                }
            };
        }
    }

    public void loadOrders() {
        // Does nothing until the service is bound and a region is known. For region 5 the command
        // is "$NFORDS;5"; Locale.US keeps the digits ASCII.
        if (service != null && regionId != null) {
            try {
                service.sendCommand(String.format(Locale.US, "$NFORDS;%d", regionId));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void onOrdersReceived(List orders) {
        // The list is kept so that a pager adapter created later in onCreateView can start with
        // it.
        this.orders = orders;
        if (pagerAdapter != null) {
            pagerAdapter.setOrders(orders);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Preferences, the timer, the handler, regionId and the listeners are set before
        // super.onCreate, which registers the listeners when the service is already bound. The
        // listeners post to handler, so handler must exist first.
        prefs = App.getPreferences(getContext());
        this.autoUpdateEnabled = ConfirmFlags.getBoolean(prefs, "fo_autoupdate");

        // The interval is stored as a string. A missing, null or non-numeric value becomes 0, and
        // no timer is created for 0 or less.
        String foUpdateInterval = prefs.getString("foUpdateInterval", "0");
        try {
            updateInterval = foUpdateInterval == null ? 0 : Integer.parseInt(foUpdateInterval);
        } catch (Exception e) {
            updateInterval = 0;
        }

        if (updateInterval > 0) {
            autoUpdateTimer = new AutoUpdateTimer(updateInterval, this);
        }

        handler = new Handler(requireContext().getMainLooper());
        // A missing "regionId" argument gives region 0; getArguments() must be non-null here.
        regionId = getArguments().getInt("regionId", 0);
        createListeners();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_free_orders, container, false);
        viewPager = view.findViewById(R.id.freeOrdersViewPager);
        // Swiping between pages is turned off, so pages change only through the tabs.
        viewPager.setUserInputEnabled(false);
        pagerAdapter = new FreeOrdersPagerAdapter(this);
        // Hands over any orders that arrived before the view existed.
        pagerAdapter.setOrders(orders);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = view.findViewById(R.id.freeOrdersTabLayout);
        tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, pagerAdapter.getTabConfigurator());
        tabLayoutMediator.attach();

        return view;
    }

    @Override
    public void onPause() {
        // The timer is stopped while paused and restarted in onResume, so periodic reloads happen
        // only while the fragment is in the foreground.
        if (autoUpdateTimer != null) {
            autoUpdateTimer.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (autoUpdateTimer != null) {
            autoUpdateTimer.start2(false);
        }
    }
}
