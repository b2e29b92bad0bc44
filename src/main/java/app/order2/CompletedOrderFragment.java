/*
 * Shows a finished order: its total fare and currency, a child details fragment, a receipt button
 * and a close button, all set up from default preferences read in onCreate. Receipts are requested
 * from the bound service through requestReceipt, either at once or after a cash/card choice
 * dialog. Fiscal results come back through a CompletedOrderCallback, which is registered when the
 * service becomes ready and unregistered when it disconnects. That callback posts its work onto
 * handler, so handler and callback must both exist before onServiceReady runs. Closing opens the
 * service's next order if there is one, and otherwise returns to the districts screen.
 */
package app.order2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.Objects;

import app.util2.AppUtils;
import app.util2.LogUtils;
import app.util2.TransitionUtils;

import currency.CurrencyFormat;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.service.FiscalCallback;

import app.orders.OrderBaseFragment;

import app.order.details.OrderDetailsFragment;

public class CompletedOrderFragment extends OrderBaseFragment {

    /**
     * Built on the main looper, so whatever CompletedOrderCallback posts here runs on the UI
     * thread, where its dialogs and toasts must be shown.
     */
    Handler handler;
    /**
     * True only when the ask_pay_method preference is exactly "1"; it makes onReceiptClicked ask
     * for a payment method before requesting the receipt.
     */
    boolean askPayMethod;

    /**
     * When set, onResume requests a receipt each time the fragment resumes.
     */
    boolean autoCheck;
    /**
     * checkEnable and checkOnNoncash are only read when enable_printing is false, where they
     * decide whether the receipt button is shown.
     */
    boolean checkEnable;
    boolean checkOnNoncash;

    /**
     * Created by createCallback in onCreate and passed to both registerFiscalCallback and
     * unregisterFiscalCallback, so the same instance that was added is the one removed.
     */
    FiscalCallback.Stub callback;

    @Override
    protected void onServiceReady() {
        super.onServiceReady();

        try {
            // A RemoteException only prints a trace, and the fragment then gets no fiscal
            // notifications.
            service.registerFiscalCallback(callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();

        // service can already be null here, and then there is nothing to unregister from.
        if (service != null) {
            try {
                service.unregisterFiscalCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_order_completed;
    }

    @Override
    public void refreshViews() {
        super.refreshViews();

        View view = rootView;
        if (view == null)
            return;

        TextView priceView = view.findViewById(R.id.orderPrice);

        if (priceView != null) {
            priceView.setText(CurrencyFormat.formatBigDecimal(requireContext(), order.getTotalFare(), false));
            // An empty formatted fare hides the price, and the container below copies whatever
            // visibility the price got.
            priceView.setVisibility(AppUtils.isEmptyCharSequence(priceView.getText()) ? View.GONE : View.VISIBLE);

            LinearLayout container = rootView.findViewById(R.id.orderPriceContainer);
            if (container != null)
                container.setVisibility(priceView.getVisibility());
        }

        TextView currencyView = rootView.findViewById(R.id.currencyText);
        if (currencyView != null) {
            currencyView.setText(CurrencyFormat.getCurrency(requireContext()).symbol);
        }
    }

    public void createCallback() {
        callback = new CompletedOrderCallback(this);
    }

    public void onCloseClicked() {
        if (checkServiceReady()) {
            try {
                // Any value above zero is treated as an order id and passed under orderId, so 42
                // opens order 42. Zero or less, a RemoteException, or a service that is not ready
                // all fall through to the districts screen.
                int nextOrder = service.getNextOrderId(order.getId());
                if (nextOrder > 0) {
                    LogUtils.logDebug("CompletedViewFragment", "Show order #" + nextOrder);

                    Bundle orderArgs = new Bundle();
                    orderArgs.putInt("orderId", nextOrder);

                    navigateWithExtras(R.id.orderFragment, orderArgs, TransitionUtils.getTransitionFor(navController));
                    return;
                }
            } catch (RemoteException ignored) {
            }
        }

        // Pop back to the districts screen if it is on the back stack, otherwise navigate there
        try {
            // getBackStackEntry is only a probe that throws IllegalArgumentException when
            // districtsFragment is absent; popBackStack with inclusive false keeps
            // districtsFragment itself as the top destination.
            navController.getBackStackEntry(R.id.districtsFragment);
            navController.popBackStack(R.id.districtsFragment, false);
        } catch (IllegalArgumentException e) {
            navigate(R.id.action_orderFragment_to_districtsFragment);
        }
    }

    public void onReceiptClicked() {
        if (!checkServiceReady()) return;

        // Without the payment-method prompt, the receipt is requested at once with true as the
        // second argument.
        if (!askPayMethod) {
            try {
                service.requestReceipt(order.getId(), true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return;
        }

        // The dialog item index follows this array, 0 for cash and 1 for credit card, and the
        // click handler maps that index to requestReceipt's flag.
        final CharSequence[] items = {requireContext().getString(R.string.cash), requireContext().getString(R.string.credit_card)};

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.choice_pay_method);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The service is checked again because it may have disconnected while the dialog
                // was open.
                if (!checkServiceReady()) return;

                boolean isNoncash = item == 0; // offered click "Cash"
                try {
                    service.requestReceipt(order.getId(), isNoncash);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        final Dialog dialog = builder.create();
        // Drops the window's own title bar; this has to happen before show.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // handler and callback are created before super.onCreate so both already exist during any
        // base-class setup that leads to onServiceReady, where callback is registered.
        handler = new Handler(requireContext().getMainLooper());

        // Construct callback
        createCallback();

        // Call base logic
        super.onCreate(savedInstanceState);

        // The flags are stored as strings: only an exact "1" turns one on, and a missing key falls
        // back to "0".
        prefs = App.getDefaultPreferences();
        String check = prefs.getString("ask_pay_method", "0");
        askPayMethod = Objects.equals(check, "1");

        check = prefs.getString("auto_check", "0");
        autoCheck = Objects.equals(check, "1");

        check = prefs.getString("check_enable", "0");
        checkEnable = Objects.equals(check, "1");
        check = prefs.getString("check_enable_on_noncash", "0");
        checkOnNoncash = Objects.equals(check, "1");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = super.onCreateView(inflater, container, savedInstance);

        boolean showReceipt = true;
        if (view != null) {
            View detailsView = view.findViewById(R.id.completedOrderDetails);
            if (detailsView != null) {
                // A details fragment found by its tag is reused, so rebuilding the view replaces
                // the container with the same instance; mode 1 applies only when a new one is
                // built.
                detailsFragment = (OrderDetailsFragment) getChildFragmentManager().findFragmentByTag("OrderDetailsFragment-completed");
                if (detailsFragment == null) {
                    detailsFragment = OrderDetailsFragment.newInstance(order, 1);
                }

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.completedOrderDetails, detailsFragment, "OrderDetailsFragment-completed");
                transaction.commit();
            }

            // While enable_printing is true, its default, the receipt button always shows. With
            // printing off it hides when checks are disabled, the order id is not positive, or the
            // order is noncash and noncash checks are off. For example, checkEnable true, id 15,
            // noncash and checkOnNoncash false hides it.
            if (!prefs.getBoolean("enable_printing", true)) {
                if (!checkEnable || order.getId() <= 0
                    || (order.isNoncashPayment() && !checkOnNoncash)) {
                    showReceipt = false;
                }
            }

            Button button = view.findViewById(R.id.receiptButton);
            if (showReceipt)
                button.setVisibility(View.VISIBLE);
            else
                button.setVisibility(View.GONE);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onReceiptClicked();
                }
            });

            button = view.findViewById(R.id.orderCloseButton);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseClicked();
                }
            });

            // Tapping the price opens the billing dialog inherited from the base fragment.
            TextView priceView = view.findViewById(R.id.orderPrice);
            priceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBillingDialog();
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, not only the first, so returning to the screen sends another
        // receipt request or shows the pay-method dialog again.
        if (autoCheck)
            onReceiptClicked();
    }
}
