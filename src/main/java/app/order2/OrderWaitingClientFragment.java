/*
 * Counts down the client's free waiting time and manages the client-not-out and reject buttons.
 * The free time starts as the "free_timeout" preference in minutes and is replaced by the rate's
 * free waiting time when the order has a rate. refreshViews works out the remaining seconds from
 * the reported or actual delivery time. While resumed, a service state subscription feeds the
 * negated wait time into onTimerTick. When the remaining time first reaches zero, timeExpired is
 * set and the views are refreshed, which enables the not-out button and may reveal the reject
 * button.
 */
package app.order2;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

import app.order.details.OrderDetailsFragment;
import app.orders.OrderBaseFragment;
import app.util2.AppUtils;
import settings.ConfirmFlags;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.event.EventReceiver.ResultListener;
import su.zenlebex.client54_deliveio.model.TaximeterData;

public class OrderWaitingClientFragment extends OrderBaseFragment
{
    boolean autoStart;
    boolean rejectAfterFree;
    boolean allowReject;
    /**
     * Last remaining seconds given to onTimerTick; it can go negative once the free time is over.
     */
    long remainingSeconds = 0;
    /**
     * Minutes of free waiting. The initial 5 is replaced in onCreate by the preference value or
     * the rate's value.
     */
    int freeTimeoutMinutes = 5;
    /**
     * Becomes true once the remaining time reaches zero and is never reset here, so onTimeExpired
     * runs at most once per instance.
     */
    boolean timeExpired = false;
    /**
     * Delivery time plus the free time in milliseconds; for example, 10 minutes adds 600000.
     */
    Long deadlineMillis;

    private void showTimer(long seconds)
    {
        View rootView = this.rootView;

        if (rootView == null) {
            return;
        }

        TextView timerText = rootView.findViewById(R.id.orderTimer);
        // The seconds are cast to int before formatting.
        String formatDuration = AppUtils.formatDuration((int) seconds, false, true, true);
        timerText.setText(formatDuration);
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.fragment_order_waiting_client;
    }

    @Override
    public void refreshViews()
    {
        // The reported delivery time is preferred, and the actual delivery time is used only when
        // no report exists.
        Date delivered = order != null ? order.getDeliveryReported() : null;
        if (delivered == null && order != null){
            delivered = order.getDelivered();
        }
        if (order != null && delivered != null) {
            DateTime deliveredDateTime = new DateTime(delivered);
            DateTime now = DateTime.now();
            Seconds seconds = Seconds.secondsBetween(deliveredDateTime, now);
            deadlineMillis = delivered.getTime() + freeTimeoutMinutes * 60 * 1000L;
            // Remaining is free seconds minus seconds elapsed. For example, 10 minutes with
            // delivery 130 s ago shows 600 − 130 = 470.
            showTimer(freeTimeoutMinutes * 60L - seconds.getSeconds());
        }
        else {
            // no arrival time known: show the full free waiting time
            showTimer(freeTimeoutMinutes * 60L);
        }

        // The timer is drawn before super.refreshViews and before the root check; showTimer does
        // its own null check.
        super.refreshViews();

        View rootView = this.rootView;

        if (rootView == null) {
            return;
        }

        // "client not out" button
        // hidden if auto start is enabled, enabled once the free time is over
        Button notOutButton = rootView.findViewById(R.id.orderClientNotOutButton);
        // With auto start on, the not-out button is hidden. Otherwise it stays disabled until the
        // free time has expired.
        notOutButton.setVisibility(autoStart ? View.GONE : View.VISIBLE);
        notOutButton.setEnabled(timeExpired);

        // "reject" button
        // shown if reject is allowed, or after the free time if rejecting then is allowed
        Button rejectButton = rootView.findViewById(R.id.orderRejectButton);
        // Reject shows when always allowed, or after expiry when the
        // "allow_reject_after_free_time" flag is set.
        rejectButton.setVisibility(allowReject || (timeExpired && rejectAfterFree) ? View.VISIBLE : View.GONE);
    }

    public void onClientNotOutClicked()
    {
        if (!checkServiceReady()) {
            return;
        }

        try {
            service.clientNotOut();
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onTimerTick(long remainingSeconds)
    {
        this.remainingSeconds = remainingSeconds;
        showTimer(remainingSeconds);

        // The !timeExpired guard makes later ticks at or below zero only redraw the timer.
        if (this.remainingSeconds <= 0 && !timeExpired) {
            onTimeExpired();
        }
    }

    protected void onTimeExpired()
    {
        // The flag is set before refreshViews so the button rules read the expired state.
        timeExpired = true;
        refreshViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (order == null) {
            // try to restore it from Bundle
            order = savedInstanceState.getParcelable("order");
        }

        SharedPreferences prefs = App.getDefaultPreferences();

        autoStart = ConfirmFlags.getBoolean(prefs, "wait_autostart");
        rejectAfterFree = ConfirmFlags.getBoolean(prefs, "allow_reject_after_free_time");
        allowReject = ConfirmFlags.getBoolean(prefs, "allow_reject");
        // The preference is stored as a string and parsed; "10" is used when it is unset.
        freeTimeoutMinutes = Integer.parseInt(Objects.requireNonNull(prefs.getString("free_timeout", "10")));

        // get actual value from current tariff!
        if (order != null && order.getRate() != null) {
            // A rate's free waiting time takes precedence over the preference.
            freeTimeoutMinutes = order.getRate().getFreeWaitingTime();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) return null;

        if ((rootView.findViewById(R.id.confirmedOrderDetails) != null)) {
            detailsFragment = (OrderDetailsFragment) getChildFragmentManager()
                    .findFragmentByTag("OrderDetailsFragment-waiting");

            if (detailsFragment == null) {
                // A newly made details fragment uses mode 2 in landscape and 0 otherwise.
                int orientation = getResources().getConfiguration().orientation;
                // landscape mode uses another details mode
                detailsFragment = OrderDetailsFragment.newInstance(order,
                        orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 0);
            }

            // The replace runs whether the fragment was found by tag or newly made, so it is put
            // into the container of the current view.
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.confirmedOrderDetails, detailsFragment, "OrderDetailsFragment-waiting")
                    .commit();
        }

        Button clientNotOutButton = rootView.findViewById(R.id.orderClientNotOutButton);
        clientNotOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onClientNotOutClicked();
            }
        });

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // update GUI, at least a timer
        runOnActivity(new Runnable() {
            @Override
            public void run()
            {
                eventReceiver.subscribe("SkatServiceState", 5,
                        new ResultListener() {
                            @Override
                            public void onResult(int resultCode, final Bundle resultData)
                            {
                                resultData.setClassLoader(TaximeterData.class.getClassLoader());

                                if (resultData.getInt("orderId") !=  order.getId()) {
                                    return;
                                }

                                TaximeterData taximeterData = resultData.getParcelable("data");
                                if (taximeterData != null) {
                                    // set price manually
                                    order.setTotalFare(BigDecimal.valueOf(taximeterData.getPrice() / 100.0));
                                    // The wait time is negated. A reported wait time w gives −w
                                    // remaining seconds, so any w of zero or more triggers expiry.
                                    onTimerTick(-taximeterData.getWaitTime());
                                }
                            }
                        });
            }
        });
    }
}
