/*
 * Shows the client part of an order's details: a price line, the currency symbol, the client name
 * and a call button. The base class reads the order from the arguments first. onCreate then picks
 * the price-hiding and call flags from prefs. onCreateView inflates the layout and calls
 * bindViews, which refills every view from the current order and so can run again whenever the
 * order changes. The call button appears only when calling is enabled and the order is assigned,
 * and a click hands the order id to the bound service.
 */
package app.order.details;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;

import app.order.CodePredicates;
import app.util2.AppUtils;
import app.util2.LogUtils;
import currency.CurrencyFormat;
import settings.ConfirmFlags;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;

public class ClientInfoFragment extends OrderDetailsFragment {
    Button callClientButton;

    /**
     * Can be set on a new instance before onCreate runs, as TextFragment does; onCreate may
     * overwrite it from prefs.
     */
    boolean hidePrice = false;
    boolean callEnabled = false;

    @Override
    public void bindViews() {
        if (rootView == null) {
           return;
        }

        TextView priceView = (TextView)rootView.findViewById(R.id.price);
        if (priceView != null) {
            Format format = new DecimalFormat("#.##");

            String price = "";

            BigDecimal totalPrice = order.getTotalFare();

            // A zero or negative fare, or a hidden price, leaves the text empty. Example: a fare
            // of 150.50 prints as 150.5 with the #.## pattern.
            if (totalPrice.compareTo(BigDecimal.ZERO) > 0 && ! hidePrice)
                price = format.format(totalPrice);

            // With adjustments, an empty price becomes the surcharge text; otherwise the line
            // reads as the fare description, then =, then the fare after applyDiscount.
            if (order.hasPriceAdjustments()) {
                if (AppUtils.isBlank(price)) {
                    price = order.getSurchargeDescription();
                } else {
                    String orig = order.getFareDescription();
                    price = String.format("%s = %s", orig, format.format(order.applyDiscount(order.getTotalFare())));
                }
            }

            priceView.setText(price);
            priceView.setVisibility(AppUtils.isBlank(price) ? View.GONE : View.VISIBLE);

            LinearLayout priceContainerView = rootView.findViewById(R.id.priceContainer);
            // The container follows the price text, so an empty price hides its whole block.
            if (priceContainerView != null)
                priceContainerView.setVisibility(priceView.getVisibility());
        }

        TextView currencyView = (TextView)rootView.findViewById(R.id.currency);
        if (currencyView != null)
            currencyView.setText(CurrencyFormat.getCurrency(App.getAppContext()).symbol);

        TextView clientName = (TextView)rootView.findViewById(R.id.clientName);
        if (clientName != null)
            clientName.setText(order.getClient() != null ?  order.getClient().getDisplayName(getContext()): "");
        // Does nothing on the first call from onCreateView, because the button is looked up only
        // after bindViews returns.
        updateCallButton();
    }

    public void callClient() {
        // The call goes out only when checkServiceReady allows it; a RemoteException is printed
        // and dropped.
        if (checkServiceReady()) {
            try {
                service.callClient(order.getId());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateCallButton() {
        LogUtils.logDebug("ClientViewFragment", "Set visibility for CallClient Button");
        if (callClientButton != null)
            callClientButton.setVisibility(callEnabled && order.isAssigned() ?  View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is read only when this predicate is false for the status; otherwise the value
        // set before onCreate stays.
        if (!CodePredicates.isNotStatusOneOrFive(order.getStatus())) {
            hidePrice = ConfirmFlags.getBoolean(prefs, "hide_price");
        }

        callEnabled = ConfirmFlags.getBoolean(prefs, "call_enable");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_details_client, container, false);

        bindViews();

        callClientButton = (Button) rootView.findViewById(R.id.callClientButton);
        if (callClientButton != null) {
            // Needed here because the bindViews call above ran before the button was found.
            updateCallButton();

            callClientButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callClient();
                }
            });
        }

        return rootView;
    }
}
