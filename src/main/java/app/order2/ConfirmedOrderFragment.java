/*
 * Shows a confirmed order with a timer, a child details fragment, an on-place button and a reject
 * button. refreshViews takes the delivery-reported time plus the bind minutes as a deadline. For
 * status 10 it drives an OnPlaceCountdown whose ticks call updateCountdown, which stores
 * remainingSeconds and redraws the timer. onPlaceClicked checks that remainingSeconds and the
 * device's last location against limits read from preferences in onCreate, may ask for
 * confirmation, and then calls arriveOnPlace on the service. The countdown is cancelled in onPause
 * and started again in onResume.
 */
package app.order2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import java.util.Date;

import app.ticker.RepeatingTask;

import app.orders.OrderBaseFragment;

import app.util2.AppUtils;
import app.util2.LogUtils;

import settings.ConfirmFlags;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.Place;

import app.order.details.OrderDetailsFragment;

public class ConfirmedOrderFragment extends OrderBaseFragment {

    /**
     * These are limits for the on-place check, parsed in onCreate: maxDistance is in meters
     * because it is compared with Location.distanceTo, and maxInterval is in seconds because it is
     * compared with remainingSeconds. Zero or less turns that check off.
     */
    int maxDistance;
    int maxInterval;
    /**
     * Seconds left until deadline, as last computed by updateCountdown. It stays 0 until a
     * countdown update runs and goes negative once the deadline has passed.
     */
    long remainingSeconds = 0;

    /**
     * Epoch milliseconds. It stays null until refreshViews sees both a reported time and bind
     * minutes, and refreshViews never clears it afterwards.
     */
    Long deadline;
    OnPlaceCountdown countdownTimer;

    /**
     * confirmationRequired defaults to true when unset. startRequired disables the start button,
     * and rejectAllowed shows the reject button even for orders that are not reserved.
     */
    boolean confirmationRequired;
    boolean startRequired;
    boolean rejectAllowed;

    private void showTimer(long seconds) {
        View view = rootView;
        if (view == null) return;

        TextView timerView = view.findViewById(R.id.orderTimer);
        // The live countdown and the fixed bind time both go through here, so they are shown in
        // the same format.
        timerView.setText(AppUtils.formatDuration((int) seconds, false, true, true));
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_order_confirmed;
    }

    @Override
    public void refreshViews() {
        final Date reported = order.getDeliveryReported();
        // For example, a report at time T with 15 bind minutes gives a deadline of T + 15 × 60000
        // = T + 900000 ms.
        if (order != null && reported != null && order.getBindMinutes() != null)
            deadline = reported.getTime() + order.getBindMinutes() * 60000;

        int status = 0;
        if (order != null && order.getStatus() != null)
            status = order.getStatus();

        // Only status 10 with a known deadline gets a live countdown. The task is created once,
        // and later refreshes just recompute the time. Otherwise a fixed bind time is shown, so 15
        // minutes appears as 900 seconds.
        if (deadline != null && status == 10) {
            if (countdownTimer == null) {
                countdownTimer = new OnPlaceCountdown(this);
                countdownTimer.start2(true);
            } else
                updateCountdown();
        } else if (order != null && order.getBindMinutes() != null)
            showTimer(order.getBindMinutes() * 60);

        super.refreshViews();

        View view = rootView;
        if (view != null) {
            Button startButton = (Button) view.findViewById(R.id.orderStartButton);
            startButton.setEnabled(!startRequired);

            Button rejectButton = (Button) view.findViewById(R.id.orderRejectButton);
            rejectButton.setVisibility(order.isReserved() || rejectAllowed ? View.VISIBLE : View.GONE);
            // This runs after the timer text above, so a reserved order shows its reservation text
            // in the timer view for this refresh.
            if (order.isReserved()) {
                TextView timerView = (TextView) view.findViewById(R.id.orderTimer);
                timerView.setText(order.getReservationText());
            }
        }
    }

    public void onPlaceClicked() {
        // check distance and time
        if (maxInterval > 0) {
            LogUtils.logDebug("ConfirmedViewFragment", "On place max time interval " + maxInterval);
            if (remainingSeconds > maxInterval) {
                Toast.makeText(getContext(), R.string.to_early_arrival, Toast.LENGTH_LONG).show();
                return;
            }
        }

        if (maxDistance > 0) {
            LogUtils.logDebug("ConfirmedViewFragment", "On place max distance " + maxDistance);

            Location gps;
            try {
                // Any exception, including one from a service that is not bound, is reported to
                // the user as no GPS signal.
                gps = service.getLastLocation();
            } catch (Exception ignore) {
                Toast.makeText(getContext(), R.string.no_gps_signal, Toast.LENGTH_LONG).show();
                return;
            }

            if (gps == null) {
                LogUtils.logDebug("ConfirmedViewFragment", "No GPS location");
                Toast.makeText(getContext(), R.string.no_gps_signal, Toast.LENGTH_LONG).show();
                return;
            }

            Place src = order.getFrom();
            if (src == null) {
                LogUtils.logDebug("ConfirmedViewFragment", "Order has no src");
                Toast.makeText(getContext(), R.string.point_has_no_coordinates, Toast.LENGTH_LONG).show();
                return;
            }

            Double lat = src.getLatitude();
            Double lng = src.getLongitude();
            // Coordinates of exactly 0,0 are treated as missing, the same as null.
            if (lat == null || lng == null || (lat == 0 && lng == 0)) {
                LogUtils.logDebug("ConfirmedViewFragment", "Order has no src coorinates");
                Toast.makeText(getContext(), R.string.point_has_no_coordinates, Toast.LENGTH_LONG).show();
                return;
            }

            Location loc = new Location("gps");
            loc.setLongitude(lng);
            loc.setLatitude(lat);

            // distanceTo returns meters. With a limit of 500, a distance of 720.4 is rejected, and
            // that float is inserted into the to_far_from_client message.
            float dist = gps.distanceTo(loc);
            LogUtils.logDebug("ConfirmedViewFragment", "Distance to src is " + dist);
            if (dist > maxDistance) {
                LogUtils.logDebug("ConfirmedViewFragment", "Distance is too high");
                Toast.makeText(getContext(), String.format(getString(R.string.to_far_from_client), dist), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // With confirmation on, arrival is sent only from the dialog's yes button; no just closes
        // the dialog.
        if (confirmationRequired) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setTitle(R.string.confirmation);
            alertDialogBuilder.setMessage(R.string.have_you_arrived);
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            confirmArrival();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null);
            alertDialogBuilder.show();
        } else confirmArrival();
    }

    public void confirmArrival() {
        // A service that is not ready makes this a no-op, and a RemoteException only prints a
        // trace, so the user gets no feedback either way.
        if (!checkServiceReady()) return;

        try {
            service.arriveOnPlace(order.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void updateCountdown() {
        View view = rootView;
        if (view == null) return;

        long now = System.currentTimeMillis();
        // Rounds to the nearest second: 90400 ms left gives 90, 90600 gives 91, and a past
        // deadline gives a negative count. deadline is unboxed here, and both callers only reach
        // this line after refreshViews has set it.
        long remaining = Math.round((deadline - now) / 1000.0);

        remainingSeconds = remaining;

        showTimer(remaining);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A missing or non-numeric value falls back to 0, which turns the time check off; the
            // distance parse below works the same way.
            maxInterval = Integer.parseInt(prefs.getString("onplaceMaxInterval", "0"));
        } catch (Exception e) {
            maxInterval = 0;
        }

        try {
            maxDistance = Integer.parseInt(prefs.getString("onplaceMaxDist", "0"));
        } catch (Exception e) {
            maxDistance = 0;
        }

        confirmationRequired = ConfirmFlags.readBoolean(prefs, "cfrmOnplace", true);
        startRequired = ConfirmFlags.getBoolean(prefs, "onplace_is_required");
        rejectAllowed = ConfirmFlags.getBoolean(prefs, "allow_reject");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = super.onCreateView(inflater, container, savedInstance);

        if (view != null) {

            View detailsView = view.findViewById(R.id.confirmedOrderDetails);
            if (detailsView != null) {
                detailsFragment = (OrderDetailsFragment) getChildFragmentManager().findFragmentByTag("OrderDetailsFragment-confirmed");
                if (detailsFragment == null) {
                    // Orientation picks the details mode only for a newly built fragment; a
                    // fragment found by its tag is reused as it is.
                    int orientation = getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        detailsFragment = OrderDetailsFragment.newInstance(order, 2);
                    } else {
                        detailsFragment = OrderDetailsFragment.newInstance(order, 0);
                    }
                }

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.confirmedOrderDetails, detailsFragment, "OrderDetailsFragment-confirmed");
                transaction.commit();
            }

            Button button = view.findViewById(R.id.orderOnPlaceButton);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onPlaceClicked();
                }
            });

            button = view.findViewById(R.id.orderRejectButton);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    rejectOrder();
                }
            });
        }

        return view;
    }

    @Override
    public void onPause() {
        // The countdown is cancelled on pause and started again in onResume, so updateCountdown is
        // not driven while the fragment is paused.
        if (countdownTimer != null) countdownTimer.cancel();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (countdownTimer != null) countdownTimer.start2(true);
    }

    /**
     * Repeating task created by refreshViews for a live countdown; each tick recomputes the
     * fragment's remaining time and redraws its timer.
     */
    public static class OnPlaceCountdown extends RepeatingTask {

        ConfirmedOrderFragment fragment;

        public OnPlaceCountdown(ConfirmedOrderFragment fragment) {
            super(false, 1000L);
            this.start2(true);

            this.fragment = fragment;
        }

        @Override
        public void onTick() {
            // Without a fragment the task cancels itself instead of ticking on.
            if (fragment == null) {
                cancel();
                return;
            }
            fragment.updateCountdown();
        }
    }

}
