/*
 * Shows the final price and currency symbol while payment is awaited. A cash-accepted button
 * carries a countdown label. CashCountdownTimer calls tickCashCountdown, which decrements
 * cashTimeout until zero, then restores the plain label and cancels itself. The timer is cancelled
 * in onPause, restarted in onResume, and the remaining count survives recreation through the saved
 * state. Confirming cash asks the service for another order to show, otherwise the screen returns
 * to the districts screen.
 */
package app.order2;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import app.orders.OrderBaseFragment;
import app.ticker.RepeatingTask;
import app.util2.LogUtils;
import app.util2.TransitionUtils;
import currency.CurrencyFormat;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;

public class OrderWaitingPaymentFragment extends OrderBaseFragment
{
    /**
     * Timer created in onCreate; cancelled and restarted with the pause/resume cycle.
     */
    private CashCountdownTimer countdown;
    /**
     * Countdown value shown on the cash button; decremented per tick and saved under "timeout".
     */
    private int cashTimeout = 60;

    @Override
    public int getLayoutId()
    {
        return R.layout.fragment_order_waiting_payment;
    }

    // switch to the next order if the service reports one, else to districts fragment
    public void onCashAcceptedClicked()
    {
        if (checkServiceReady()) {
            try {
                // A positive id names another order, which is opened in the order fragment. A
                // non-ready service, a RemoteException or an id of zero or less falls through to
                // the districts screen.
                int anotherId = service.confirmCashAccepted(order.getId());
                if (anotherId > 0) {
                    LogUtils.logDebug("WaitingPaymentViewFragment",
                            "Show order #" + anotherId);

                    Bundle extras = new Bundle();
                    extras.putInt("orderId", anotherId);
                    navigateWithExtras(R.id.orderFragment, extras, TransitionUtils.getTransitionFor(navController));
                    return;
                }
            }
            catch (RemoteException e) {
                // ignore
            }
        }

        try {
            // getBackStackEntry throws IllegalArgumentException when the districts screen is not
            // on the back stack. In that case the code navigates forward instead of popping back
            // to the existing entry.
            navController.getBackStackEntry(R.id.districtsFragment);
            navController.popBackStack(R.id.districtsFragment, false);
        }
        catch (IllegalArgumentException e) {
            navigate(R.id.action_orderFragment_to_districtsFragment);
        }
    }

    public void onPaymentStatusClicked()
    {
        if (checkServiceReady()) {
            try {
                // Only the request is sent; any status answer is handled outside this method.
                service.requestOrderStatus(order.getId());
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void resetCashButton()
    {
        View rootView = this.rootView;

        Button cashButton = rootView.findViewById(R.id.cashAcceptedButton);
        if (cashButton == null) {
            return;
        }

        cashButton.setEnabled(true);
        cashButton.setText(getString(R.string.cash_accepted));
    }

    public void tickCashCountdown()
    {
        View rootView = this.rootView;

        if (rootView == null) {
            return;
        }

        Button cashButton = rootView.findViewById(R.id.cashAcceptedButton);
        if (cashButton == null) {
            return;
        }

        // Starting at 60, the first tick shows "(60)" and leaves 59; the tick that finds 0 resets
        // the label and cancels the timer. Locale.ENGLISH keeps the digits fixed.
        if (cashTimeout != 0) {
            cashButton.setText(String.format(Locale.ENGLISH,
                    "%s (%d)", getString(R.string.cash_accepted), cashTimeout));
            cashTimeout--;
        }
        else {
            resetCashButton();
            if (countdown != null) {
                countdown.cancel();
            }
        }
    }

    /**
     * Holds the fragment only through a WeakReference, so the timer does not keep a destroyed
     * fragment alive, and it cancels itself once the fragment is gone.
     */
    public static class CashCountdownTimer extends RepeatingTask
    {
        private final WeakReference ownerRef;

        public CashCountdownTimer(OrderWaitingPaymentFragment owner)
        {
            super(false, 1000L);
            ownerRef = new WeakReference(owner);
            // The task is started from the constructor, so creating it in onCreate already starts
            // the countdown.
            start2(true);
        }

        @Override
        public void onTick()
        {
            OrderWaitingPaymentFragment owner = (OrderWaitingPaymentFragment) ownerRef.get();
            if (owner == null) {
                cancel();
            }
            else {
                owner.tickCashCountdown();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The timer starts before the saved count is restored, and the restored value is picked up
        // on the next tick.
        countdown = new CashCountdownTimer(this);

        if (savedInstanceState == null) {
            return;
        }

        cashTimeout = savedInstanceState.getInt("timeout", 60);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) return null;

        // cash button
        Button cashButton = rootView.findViewById(R.id.cashAcceptedButton);
        cashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onCashAcceptedClicked();
            }
        });

        // status button
        Button paymentStatusButton = rootView.findViewById(R.id.request_payment_status_button);
        paymentStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onPaymentStatusClicked();
            }
        });

        // price
        TextView priceText = rootView.findViewById(R.id.orderPrice);
        // The price is written once when the view is created, from the order's total fare at that
        // time.
        if (priceText != null) {
            priceText.setText(CurrencyFormat.formatBigDecimal(requireContext(), order.getTotalFare(), false));
        }

        TextView currencyView = rootView.findViewById(R.id.priceCurrency);
        if (currencyView != null) {
            currencyView.setText(CurrencyFormat.getCurrency(App.getAppContext()).symbol);
        }

        return rootView;
    }

    @Override
    public void onPause()
    {
        // Cancelling on pause means the countdown advances only while the screen is resumed.
        if (countdown != null) {
            countdown.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (countdown != null) {
            countdown.start2(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The remaining count is saved so a recreated fragment continues the countdown instead of
        // starting again at 60.
        outState.putInt("timeout", cashTimeout);
        super.onSaveInstanceState(outState);
    }
}
