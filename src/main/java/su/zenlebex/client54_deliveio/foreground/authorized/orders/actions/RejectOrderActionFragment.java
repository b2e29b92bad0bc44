/*
 * Rejects or unbinds an order from a loading-only screen, then pops the back stack. The order and
 * its mode come from the orderAskFragment back stack entry's arguments, or from the service's
 * current pending order when that entry is absent. The work runs through runOnActivity on each
 * resume.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.orders.actions;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavBackStackEntry;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.PendingOrder;

public class RejectOrderActionFragment extends BaseFragment {
    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }

    private void rejectOrder() throws RemoteException {
        int mode;
        Order order;
        try {
            // getBackStackEntry throws IllegalArgumentException when orderAskFragment is not on
            // the back stack, and the catch falls back to the service's pending order.
            NavBackStackEntry orderAskEntry = navController.getBackStackEntry(R.id.orderAskFragment);
            mode = orderAskEntry.getArguments().getInt("mode");
            order = orderAskEntry.getArguments().getParcelable("order");
        } catch (IllegalArgumentException ex) {
            PendingOrder pendingOrder = service.getCurrentPendingOrder();
            mode = pendingOrder.getMode();
            order = pendingOrder.getOrder();
        }
        if (order != null) {
            // Modes 1 and 2 reject the order and mode 4 unbinds it. Any other mode, or a null
            // order, makes no service call but still pops.
            switch (mode) {
                case 1:
                case 2:
                    service.rejectOrder(order.getId());
                    break;
                case 4:
                    service.unbindOrder(order.getId());
                    break;
            }
        }
        navController.popBackStack();
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnActivity(() -> {
            try {
                rejectOrder();
            } catch (RemoteException ex) {
                ex.printStackTrace();
                navController.popBackStack();
            }
        });
    }
}
