/*
 * Shows one order by picking a child fragment class from the order's status and swapping it into
 * orderContainer. The id comes from the orderId argument, with -1 meaning the service's current
 * order; fetchOrder loads it once the service is ready and again whenever changeOrderId replaces
 * the id. orderListener relays service callbacks to the main thread through handler, where
 * onOrderReceived and onOrderStatusChanged react only to the matching id. A null order or an
 * isHighNonHundred status pops this screen with a cancelled toast.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.orders;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.order.CodePredicates;
import app.order2.CompletedOrderFragment;
import app.order2.ConfirmedOrderFragment;
import app.order2.OrderInProcessFragment;
import app.order2.OrderLoadingFragment;
import app.order2.OrderWaitingClientFragment;
import app.order2.OrderWaitingPaymentFragment;
import app.orders.OrderBaseFragment;
import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.service.OrderCallback;

public class OrderFragment extends BaseFragment {
    Order order = null;
    //Контейнеры
    View view;
    Integer orderId;

    /**
     * A null status counts as 0 and shows loading, 4 depends on isActive, 87 waits for payment,
     * and any unlisted value such as 100 falls through to CompletedOrderFragment.
     */
    public static Class getFragmentClassFor(Order order) {
        switch (order.getStatus() != null ? order.getStatus() : 0) {
            case 0:
                return OrderLoadingFragment.class;
            case 2:
            case 10:
            case 60:
                return ConfirmedOrderFragment.class;
            case 4:
                if (order.isActive()) {
                    return OrderInProcessFragment.class;
                } else {
                    return ConfirmedOrderFragment.class;
                }
            case 3:
            case 7:
            case 11:
                return OrderWaitingClientFragment.class;
            case 87:
                return OrderWaitingPaymentFragment.class;
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
                return ConfirmedOrderFragment.class;
            default:
                return CompletedOrderFragment.class;
        }
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        try {
            // Registers for callbacks, then fetches the order now that service calls can be made.
            service.registerOrderCallback(orderListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        fetchOrder();
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        if (service != null) {
            try {
                service.unregisterOrderCallback(orderListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Интерфейс обратного вызова для связи с сервисом
     */
    OrderCallback.Stub orderListener;

    /**
     * Заполняет переменную объектом, реализующим интерфейс обратного вызова OrderCallback
     */
    public void createListener() {
        // Both callbacks may arrive off the main thread and are posted to handler before touching
        // fragments.
        orderListener = new OrderCallback.Stub() {
            @Override
            public void notifyOrder(Order ord) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onOrderReceived(ord);
                    }
                });
            }

            @Override
            public void notifyOrderStatus(int id, int status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onOrderStatusChanged(id, status);
                    }
                });
            }
        };
    }

    Handler handler;

    protected void fetchOrder() {
        if (service == null) {
            return;
        }

        LogUtils.logDebug("OrderFragment", "Fetching order #" + orderId);
        try {
            final Order order;
            // -1 asks the service for its current order, any other value loads that id; the
            // result, even null, goes to showOrder.
            if (orderId == -1) {
                order = service.getCurrentOrder();
            } else {
                order = service.getOrder(orderId);
            }

            showOrder(order);
        } catch (RemoteException e) {
            LogUtils.logDebug("OrderFragment", "Failed to fetch order #" + orderId);
            e.printStackTrace();
        }
    }

    protected void onOrderReceived(Order ord) {
        // Only updates for the id being shown count.
        if (ord == null || !ord.getId().equals(orderId)) {
            return;
        }

        // An isHighNonHundred status pops back and shows a cancelled toast; the
        // NullPointerException is swallowed when no context is left.
        if (CodePredicates.isHighNonHundred(ord.getStatus())) {
            navController.popBackStack();

            try {
                Toast.makeText(getContext(), R.string.order_cancelled, Toast.LENGTH_LONG).show();
            } catch (NullPointerException e) {

            }
        } else {
            showOrder(ord);
        }
    }

    protected void onOrderStatusChanged(int id, int status) {
        if (!orderId.equals(id)) {
            return;
        }

        changeOrderId(status);
    }

    /**
     * Replaces orderId and reloads, so later callbacks and fetches follow the new value.
     */
    protected void changeOrderId(Integer newOrderId) {
        LogUtils.logDebug("OrderFragment", "Order ID " + orderId + " -> " + newOrderId);
        this.orderId = newOrderId;
        fetchOrder();
    }

    protected void showOrder(Order ord) {
        order = ord;

        // orderId is adopted from the first order shown when none was set.
        if (orderId == null) {
            orderId = ord != null ? ord.getId() : null;
        }

        if (ord == null || ord.getStatus() != null && CodePredicates.isHighNonHundred(ord.getStatus())) {
            Toast.makeText(requireContext(), R.string.order_cancelled, Toast.LENGTH_LONG).show();
            navController.popBackStack();
        } else {
            bindOrderFragment();
        }
    }

    protected void bindOrderFragment() {
        if (view == null) {
            return;
        }

        LogUtils.logDebug("OrderFragment", "Setting order #" + order.getId());
        // An IllegalStateException, such as one from committing after the state was saved, is
        // swallowed and leaves the current child in place.
        try {
            final LinearLayout prioritiesView = view.findViewById(R.id.priorityLevel);
            if (order.getPriority() != null) {
                prioritiesView.setBackgroundColor(Color.parseColor(order.getPriority().getBgColor()));
                prioritiesView.setVisibility(LinearLayout.VISIBLE);
            } else {
                prioritiesView.setVisibility(LinearLayout.GONE);
            }

            // The primary navigation child is the one this method committed last; if its class
            // still matches the status, only its order is updated and no transaction is made.
            final OrderBaseFragment currentFragment = (OrderBaseFragment) this.getChildFragmentManager().getPrimaryNavigationFragment();
            final Class fragmentClass = getFragmentClassFor(order);
            if (currentFragment != null && fragmentClass.isInstance(currentFragment)) {
                LogUtils.logDebug("OrderFragment", "Updating current order fragment");

                currentFragment.setOrder(order);
                return;
            }

            LogUtils.logDebug("OrderFragment", "Creating new order fragment");
            final OrderBaseFragment fragment = OrderBaseFragment.createWithOrder(fragmentClass, order);
            if (fragment != null) {
                final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.orderContainer, fragment);
                // Marking it primary lets the next call find it through
                // getPrimaryNavigationFragment.
                transaction.setPrimaryNavigationFragment(fragment);
                transaction.commit();
            }
        } catch (IllegalStateException e) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.handler = new Handler(requireContext().getMainLooper());

        createListener();
        // A missing argument gives 0; -1 makes fetchOrder load the service's current order.
        this.orderId = getArguments().getInt("orderId", 0);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_order, container, false);
        // An order that arrived before the view existed was not bound, since bindOrderFragment
        // returns while view is null, so it is bound here.
        if (this.order != null) {
            this.bindOrderFragment();
        }

        return view;
    }
}
