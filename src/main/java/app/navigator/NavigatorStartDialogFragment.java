package app.navigator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.Place;

/**
 * Lets the driver pick the point of the order to drive to: the start, a waypoint or the
 * destination; the navigator then routes there.
 */
public class NavigatorStartDialogFragment extends DialogFragment {

    public static void showNavigatorDialog(FragmentManager manager, Order order) {
        NavigatorStartDialogFragment fragment = new NavigatorStartDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("order", order);
        fragment.setArguments(args);
        fragment.show(manager, "NavigatorStartDialogFragment");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Order order = requireArguments().getParcelable("order");
        final List<Place> places = new ArrayList<>();
        if (order != null) {
            if (order.getFrom() != null) {
                places.add(order.getFrom());
            }
            if (order.hasWaypoints()) {
                places.addAll((List<Place>) order.getWaypoints());
            }
            if (order.getDestination() != null) {
                places.add(order.getDestination());
            }
        }
        CharSequence[] items = new CharSequence[places.size()];
        for (int i = 0; i < places.size(); i++) {
            items[i] = places.get(i).formatAddress(requireContext());
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.navigator_choose_point)
                .setItems(items, (dialog, which) -> NavigatorUtils.navigateTo(requireActivity(), null, places.get(which)))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
