/*
 * Shows one list of orders with pull-to-refresh and opens an order when a row is tapped. Orders
 * may arrive before the fragment is created: setOrders keeps them, and onCreate hands the kept
 * list to a new OrdersAdapter.
 */
package app.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import app.util2.Callback;
import app.util2.TransitionUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.Order;

public class OrdersListFragment extends BaseOrdersFragment implements AdapterView.OnItemClickListener {

    OrdersAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    private List orders = new ArrayList<>();

    public static OrdersListFragment create() {
        return new OrdersListFragment();
    }

    public OrdersListFragment() {
    }

    /**
     * Once the adapter exists the list is forwarded, which sorts it in place, and any refresh
     * spinner stops, so a refresh ends only when new orders arrive here.
     */
    public void setOrders(final List orders) {
        this.orders = orders;
        if (adapter != null) {
            adapter.setOrders(orders);
            if (refreshLayout != null)
                refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new OrdersAdapter(getContext());
        adapter.setOrders(this.orders);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_orders_list, container, false);

        final ListView listView = (ListView)view.findViewById(R.id.ordersList);
        listView.setEmptyView(view.findViewById(R.id.emptyList));
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ordersRefreshLayout);
        // The refresh is delegated to a parent fragment implementing Callback; with any other
        // parent nothing is requested and the spinner keeps running until setOrders is called.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Fragment parentFragment = getParentFragment();
                if (parentFragment instanceof Callback) {
                    ((Callback) parentFragment).onFinished();
                }
            }
        });
        return view;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Order order = (Order)adapter.getItem(position);
        // Status 50 opens the ask screen in mode 3 with the whole order parcelled; any other
        // status opens the order screen by id.
        if (order.getStatus().intValue() == 50) {
            Bundle args = new Bundle();
            args.putInt("mode", 3);
            args.putParcelable("order", order);
            navigateWithExtras(R.id.orderAskFragment, args, TransitionUtils.getDefaultTransition());
        } else {
            Bundle args = new Bundle();
            args.putInt("orderId", order.getId());
            navigateWithArgs(R.id.action_assignedOrdersFragment_to_orderFragment, args);
        }
    }
}
