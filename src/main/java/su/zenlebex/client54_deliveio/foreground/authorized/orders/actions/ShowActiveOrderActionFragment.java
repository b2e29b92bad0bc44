/*
 * Opens the order screen for the service's current order from a loading-only screen. If there is
 * no current order, it pops itself instead. This runs through runOnActivity on each resume.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.orders.actions;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.TransitionUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.model.Order;

public class ShowActiveOrderActionFragment extends BaseFragment {
    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }

    private void showActiveOrder() throws RemoteException {
        Order order = service.getCurrentOrder();
        // With no active order there is nothing to show, so this placeholder destination is
        // removed.
        if (order == null) {
            navController.popBackStack();
            return;
        }
        Bundle orderFragmentArgs = new Bundle();
        // The order screen receives only the id under "orderId".
        orderFragmentArgs.putInt("orderId", order.getId());
        navigateWithExtras(R.id.orderFragment, orderFragmentArgs, TransitionUtils.getTransitionFor(navController));
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnActivity(() -> {
            try {
                showActiveOrder();
            } catch (RemoteException ex) {
                ex.printStackTrace();
                navController.popBackStack();
            }
        });
    }
}
