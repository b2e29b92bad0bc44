package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import app.util2.AppUtils;
import app.util2.TransitionUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.ui.widgets.icons.Icon;

import androidx.navigation.NavDestination;

/**
 * Bottom bar with order and pre-order counts and the next order address. Its buttons open the
 * assigned orders screen.
 */
public class BottomStatusFragment extends BaseFragment {
    TextView ordersCountText;
    Icon ordersIcon;
    TextView preOrdersCountText;
    Icon preOrdersIcon;
    LinearLayout nextOrderLayout;
    TextView nextOrderAddressText;
    int ordersCount = 0;

    public static BottomStatusFragment newInstance() {
        BottomStatusFragment fragment = new BottomStatusFragment();
        return fragment;
    }

    public void updateCounts(int ordersCount, int preOrdersCount, String nextOrderAddress) {
        // Stored even when the views don't exist yet.
        this.ordersCount = ordersCount;
        // Each group is updated only if the views checked before it exist. Before onCreateView
        // nothing is touched.
        if(ordersCountText != null) {
            // Uses the default locale, so digits follow the device's number format.
            ordersCountText.setText(String.format(Locale.getDefault(), "%d", ordersCount));
            ordersCountText.setEnabled(ordersCount > 0);
            ordersIcon.setEnabled(ordersCount > 0);
            if(nextOrderAddressText != null) {
                nextOrderAddressText.setText(nextOrderAddress);
                if(nextOrderLayout != null) {
                    // INVISIBLE rather than GONE keeps the row's space when the address is empty.
                    nextOrderLayout.setVisibility(AppUtils.isEmptyCharSequence(nextOrderAddressText.getText()) ? View.INVISIBLE : View.VISIBLE);
                    if(preOrdersCountText != null) {
                        preOrdersCountText.setText(String.format(Locale.getDefault(), "%d", preOrdersCount));
                        preOrdersCountText.setEnabled(preOrdersCount > 0);
                        preOrdersIcon.setEnabled(preOrdersCount > 0);
                    }
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_status_panel, container, false);

        this.ordersCountText = (TextView) view.findViewById(R.id.activeOrdersCountText);
        this.ordersIcon = (Icon) view.findViewById(R.id.activeOrdersCountIcon);

        this.preOrdersCountText = (TextView) view.findViewById(R.id.queuedPreOrdersCountText);
        this.preOrdersIcon = (Icon) view.findViewById(R.id.queuedPreOrdersCountIcon);

        this.nextOrderLayout = (LinearLayout) view.findViewById(R.id.nextOrderLayout);
        this.nextOrderAddressText = (TextView) view.findViewById(R.id.nextOrderAddressText);

        view.findViewById(R.id.openAssignedPreOrders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the assigned orders screen is already shown, the tap does nothing, even when
                // it asks for a different page.
                NavDestination currentDestination = navController.getCurrentDestination();
                if(currentDestination != null && currentDestination.getId() == R.id.assignedOrdersFragment) {
                    return; // Already on the assigned orders screen
                }

                Bundle args = new Bundle();
                // Page 1 for the pre-orders button, page 0 for the orders button.
                args.putInt("page", 1);
                navigateWithExtras(R.id.assignedOrdersFragment, args, TransitionUtils.getDefaultTransition());
            }
        });

        view.findViewById(R.id.openAssignedOrders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavDestination currentDestination = navController.getCurrentDestination();
                if(currentDestination != null && currentDestination.getId() == R.id.assignedOrdersFragment) {
                    return; // Already on the assigned orders screen
                }

                Bundle args = new Bundle();
                args.putInt("page", 0);
                navigateWithExtras(R.id.assignedOrdersFragment, args, TransitionUtils.getDefaultTransition());
            }
        });

        return view;
    }
}
