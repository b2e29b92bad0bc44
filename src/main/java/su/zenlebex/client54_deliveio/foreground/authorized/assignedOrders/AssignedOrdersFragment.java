/*
 * Shows orders in a two-tab pager whose adapter holds an assigned list and a pre-order list,
 * filled from the bound service. onCreate builds the main-thread handler, the adapter and the
 * service callback. onCreateView attaches the pager and tab strip, then opens the page given by
 * the "page" argument. Once the base class reports the service ready, the callback is registered
 * and assigned orders are requested. Results come back through notifyOrdersReady and are posted to
 * the main thread before the adapter sees them. refreshOrders also switches on the loading
 * indicators of the visible page, and onFinished reruns it.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.assignedOrders;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.util2.Callback;

import app.orders.OrdersPagerAdapter;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.service.OrdersCallback;
import su.zenlebex.client54_deliveio.ui.widgets.LoadingListView;
import su.zenlebex.client54_deliveio.util.NoSwipeViewPager;

public class AssignedOrdersFragment extends BaseFragment implements Callback {
    View rootView;
    NoSwipeViewPager viewPager;
    TabLayout tabLayout;
    OrdersPagerAdapter pagerAdapter;
    /**
     * Built once in onCreate and reused, because unregistering must pass the same object that was
     * registered.
     */
    OrdersCallback.Stub ordersListener;
    /**
     * Bound to the main looper so that callback results, which may arrive on another thread, touch
     * views only on the UI thread.
     */
    Handler mainHandler;
    /**
     * Tab index opened by onCreateView; it stays 0 unless a "page" argument is given, and
     * PreOrdersFragment passes 1.
     */
    int startPage = 0;

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        // With no service, nothing is registered and no refresh is sent.
        if (service == null)
            return;
        try {
            service.registerOrdersCallback(ordersListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // The refresh is sent after registration so the reply has a listener to reach.
        refreshOrders();
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        if (service != null) {
            try {
                service.unregisterOrdersCallback(ordersListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void createListener() {
        // Only the ready-orders notification is handled; the pending and free lists are ignored
        // here.
        ordersListener = new OrdersCallback.Stub() {
            @Override
            public void notifyOrdersPending(List orders) {

            }

            @Override
            public void notifyOrdersReady(List orders) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reserved orders go to the pre-orders tab, the rest to the assigned tab
                        List<Order> assignedOrders = new ArrayList<>();
                        List<Order> preOrders = new ArrayList<>();
                        // Each element is cast to Order, and isReserved decides its tab; for
                        // example, three orders with one reserved give two assigned and one
                        // pre-order.
                        for (Order o: (List<Order>)orders) {
                            if (o.isReserved())
                                preOrders.add(o);
                            else
                                assignedOrders.add(o);
                        }

                        pagerAdapter.setAssignedOrders(assignedOrders);
                        pagerAdapter.setPreOrders(preOrders);
                    }
                });
            }

            @Override
            public void notifyFreeOrders(List orders) {

            }
        };
    }

    public void selectPage(int idx) {
        viewPager.setCurrentItem(idx);
    }

    @Override
    public void onFinished() {
        refreshOrders();
    }

    public void refreshOrders() {
        // checkServiceReady gates the request; when it fails, the indicators are left as they are.
        if (!checkServiceReady())
            return;

        // started becomes false only if the remote call throws, and then the indicators below are
        // switched off rather than on.
        boolean started = true;
        try {
            service.requestAssignedOrders();
        } catch (RemoteException e) {
            e.printStackTrace();
            started = false;
        }

        // These checks let the method run before the view exists or before the current page's
        // fragment has been created.
        if (pagerAdapter != null) {
            if (viewPager != null) {
                int page = viewPager.getCurrentItem();
                // Only the visible page's refresh spinner and list loading state are updated.
                Fragment f = pagerAdapter.findPageFragment(page);
                if (f != null) {
                    View rootView = f.getView();
                    if (rootView != null) {
                        SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.ordersRefreshLayout);
                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(started);
                        }
                        LoadingListView list = rootView.findViewById(R.id.ordersList);
                        if (list != null) {
                            list.setLoading(started);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler, adapter and listener are created before super.onCreate, so all three
        // already exist for whatever the base class starts there.
        mainHandler = new Handler(requireContext().getMainLooper());
        pagerAdapter = new OrdersPagerAdapter(requireContext(), getChildFragmentManager(), R.id.assignedOrdersViewPager);
        createListener();
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getInt yields 0 when "page" is absent, so the first tab is the default.
            startPage = getArguments().getInt("page");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_assigned_orders, container, false);
        viewPager = rootView.findViewById(R.id.assignedOrdersViewPager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = rootView.findViewById(R.id.assignedOrdersTabLayout);
        // The tab strip takes its tabs and titles from the pager's adapter and follows page
        // changes in both directions.
        tabLayout.setupWithViewPager(viewPager);

        selectPage(startPage);
        return rootView;
    }
}
