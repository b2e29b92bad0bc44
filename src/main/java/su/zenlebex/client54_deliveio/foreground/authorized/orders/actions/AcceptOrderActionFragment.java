/*
 * Accepts an order from a screen that shows only a loading layout. When resumed, it runs the
 * accept step through runOnActivity and then leaves by popping the back stack. Mode and order come
 * from the orderAskFragment back stack entry's arguments, or from the service's current pending
 * order when that entry is absent. The "time" argument becomes a minute offset from now, is kept
 * within the range stored under the "orderTimeChoose" preference, and is sent to the service.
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.PendingOrder;

public class AcceptOrderActionFragment extends BaseFragment {
    /**
     * Both the current time and the requested time go through this one pattern. Both therefore
     * become times of day on the same base date, and their difference ignores the calendar date.
     */
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:sss", Locale.GERMAN);

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }

    private void acceptOrder() throws RemoteException {
        int mode;
        Order order;
        try {
            // Navigation throws IllegalArgumentException when the destination is not on the back
            // stack, which is what switches the source to the pending order below.
            NavBackStackEntry orderAskEntry = navController.getBackStackEntry(R.id.orderAskFragment);
            mode = orderAskEntry.getArguments().getInt("mode");
            order = orderAskEntry.getArguments().getParcelable("order");
        } catch (IllegalArgumentException ex) {
            PendingOrder pendingOrder = service.getCurrentPendingOrder();
            mode = pendingOrder.getMode();
            order = pendingOrder.getOrder();
        }
        if (order != null) {
            try {
                // Formatting and parsing back drops the date part, leaving seconds since the base
                // day. For example, 14:05:30 gives 50730.
                long now = timeFormat.parse(timeFormat.format(new Date())).getTime() / 1000;
                // Only the text before the first '+' is parsed, so "14:20:00+03:00" becomes
                // "14:20:00".
                String parsableTime = (requireArguments().getString("time")).split("\\+")[0];
                LogUtils.logWarning("AcceptOrderActionFragment", parsableTime);
                // Minutes from now until the requested time, rounded up
                int offset = (int) Math.ceil(((timeFormat.parse(parsableTime)).getTime() / 1000 - now) / 60d);
                // The preference holds comma-separated minute values. A missing or empty value
                // yields one empty token, and parseInt then throws NumberFormatException, which
                // the catch below swallows, so no accept call is made.
                String[] selectedTimeRange = prefs.getString("orderTimeChoose", "").split(",");
                List<Integer> listOfAvailableTimeRange = new ArrayList<>();
                for (String key : selectedTimeRange) {
                    listOfAvailableTimeRange.add(Integer.parseInt(key));
                }
                int minAvailableTime = Collections.min(listOfAvailableTimeRange);
                // With "10,20,30" the bounds are 10 and 30: an offset of 5 becomes 10 and 45
                // becomes 30. An offset of 15 stays 15, because the value is clamped, not snapped
                // to a listed choice.
                int maxAvailableTime = Collections.max(listOfAvailableTimeRange);
                // Keep the offset within the configured choices
                if (offset <= minAvailableTime) offset = minAvailableTime;
                if (offset > maxAvailableTime) offset = maxAvailableTime;
                // Mode 2 accepts by order id. Any other mode accepts whatever pending order the
                // service currently holds.
                if (mode == 2) service.acceptOrderWithTime(order.getId(), offset);
                else service.acceptPendingOrder(offset);
            } catch (ParseException | NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        // Reached also when the order is null or parsing failed, so this transient screen leaves
        // without accepting.
        navController.popBackStack();
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnActivity(() -> {
            try {
                acceptOrder();
            } catch (RemoteException ex) {
                ex.printStackTrace();
                navController.popBackStack();
            }
        });
    }
}
