/*
 * Shows the orders delivered through the service's pending-orders callback in a child
 * OrdersListFragment. onCreate builds the main-thread handler and the listener, then reuses or
 * adds the child list under the tag "pre_orders". onServiceReady registers the listener and
 * onServiceDisconnected unregisters it. refreshOrders asks the service to refresh reserved orders
 * and sets the loading indicators; it runs from onFinished and on each "SkatServiceState" event
 * subscribed in onResume. A button opens the assigned-orders screen on its second tab.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import app.util2.Callback;

import app.orders.OrdersListFragment;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.event.EventReceiver;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.service.OrdersCallback;
import su.zenlebex.client54_deliveio.ui.widgets.LoadingListView;

public class PreOrdersFragment extends BaseFragment implements Callback {
    View rootView;
    OrdersListFragment listFragment;
    OrdersCallback.Stub ordersListener;
    Handler mainHandler;

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        try {
            // Only registers the listener; no request is sent here, so the list fills when the
            // service next sends pending orders or a refresh runs.
            service.registerOrdersCallback(ordersListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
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
        ordersListener = new OrdersCallback.Stub() {
            @Override
            public void notifyOrdersPending(final List orders) {
                // The list is handed over on the main thread, and it is skipped if the child
                // fragment has not been set.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listFragment != null) {
                            listFragment.setOrders(orders);
                        }
                    }
                });
            }

            @Override
            public void notifyOrdersReady(List orders) {

            }

            @Override
            public void notifyFreeOrders(List orders) {

            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler and listener exist before super.onCreate, so they are in place for anything
        // the base class starts there.
        mainHandler = new Handler(requireContext().getMainLooper());
        createListener();
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the child, so looking it up by tag reuses
        // it instead of stacking a second list.
        listFragment = (OrdersListFragment) getChildFragmentManager().findFragmentByTag("pre_orders");
        if (listFragment == null) {
            listFragment = OrdersListFragment.create();
            FragmentTransaction trans = getChildFragmentManager().beginTransaction();
            trans.replace(R.id.ordersListContainer, listFragment, "pre_orders");
            trans.commit();
        }
    }

    public void openAssignedOrders() {
        Bundle args = new Bundle();
        // Page 1 is read by AssignedOrdersFragment as startPage, which selects its second tab.
        args.putInt("page", 1);
        navigateWithArgs(R.id.action_preOrdersFragment_to_assignedOrdersFragment, args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pre_orders, container, false);
        Button viewMapButton = rootView.findViewById(R.id.showAssigned);
        viewMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAssignedOrders();
            }
        });

        return rootView;
    }

    public void refreshOrders() {
        // Without a service, no request is sent and the indicators are left untouched.
        if (service != null) {
            boolean started = true;
            try {
                service.refreshReservedOrders();
            } catch (RemoteException e) {
                e.printStackTrace();
                // A failed remote call leaves started false, which switches the indicators off
                // instead of on.
                started = false;
            }

            if (rootView != null) {
                // The lookup searches all of rootView's descendants, which include views of child
                // fragments attached under it; either view may be missing, hence the null checks.
                SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.ordersRefreshLayout);
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(started);
                }
                LoadingListView listView = rootView.findViewById(R.id.ordersList);
                if (listView != null) {
                    listView.setLoading(started);
                }
            }
        }
    }

    @Override
    public void onFinished() {
        refreshOrders();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A subscription is made on every resume, and any result on it triggers a refresh whatever
        // its resultCode.
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                eventReceiver.subscribe("SkatServiceState",
                        6,
                        new EventReceiver.ResultListener() {
                    @Override
                    public void onResult(int resultCode, Bundle resultData) {
                        refreshOrders();
                    }
                });
            }
        });
    }
}
