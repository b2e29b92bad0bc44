/*
 * Lists free orders with pull-to-refresh and lets the courier take one by tapping it. A refresh
 * asks the parent FreeOrdersFragment to reload and turns on both loading indicators. When orders
 * arrive, updateOrders turns them off and refills the adapter.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts.freeOrders;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import ui.freeorders.FreeOrderAdapter;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.FreeOrder;
import su.zenlebex.client54_deliveio.ui.widgets.LoadingListView;

public class FreeOrdersListFragment extends FreeOrdersBaseFragment implements AdapterView.OnItemClickListener {
    FreeOrderAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    LoadingListView listView;
    List orders;

    @Override
    public void updateOrders(List orders) {
        // The list is kept even before any views exist; the pager adapter calls this right after
        // construction, ahead of onCreate, which then seeds the adapter from it.
        this.orders = orders;
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        if (listView != null) {
            listView.setLoading(false);
        }
        if (adapter != null) {
            adapter.setOrders(orders);
        }
    }

    public void refresh() {
        Fragment parent = getParentFragment();
        // Only a FreeOrdersFragment parent can reload; under any other parent the call does
        // nothing and no spinner is started.
        if (parent instanceof FreeOrdersFragment) {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(true);
            }
            if (listView != null) {
                listView.setLoading(true);
            }
            ((FreeOrdersFragment)parent).loadOrders();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new FreeOrderAdapter(getContext());
        if (orders != null) {
            adapter.setOrders(orders);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_free_orders_list, container, false);

        refreshLayout = view.findViewById(R.id.freeOrdersLayout);
        // The spinner starts on and stays on until the first updateOrders call.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        listView = view.findViewById(R.id.freeOrdersList);
        listView.setEmptyView(view.findViewById(R.id.emptyList));
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Swipe-to-refresh only while the list is scrolled to its very top
                int top = (absListView == null || absListView.getChildCount() == 0) ? 0 : absListView.getChildAt(0).getTop();
                refreshLayout.setEnabled(i == 0 && top >= 0);
            }
        });
        return view;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View v, int pos, long id) {
        // The position is used directly as the adapter index; the take request is sent only when
        // checkServiceReady passes.
        FreeOrder order = (FreeOrder)adapter.getItem(pos);
        if (checkServiceReady()) {
            try {
                service.takeFreeOrder(order.getOrderId());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
