/*
 * Runs the taximeter screen for an order in progress. It shows the fare, stand and total time,
 * distance, speed, discount text and status, with buttons for rate, extras, stand, pause, stop and
 * order info. Live figures come from the event receiver subscription opened in onResume, which
 * turns the price from hundredths into the order's total fare and then calls updateTaximeterViews.
 * Rate changes come through a callback stub that is registered with the bound service in
 * onServiceReady, unregistered in onServiceDisconnected, and applied on the main thread. onCreate
 * builds the handler and the stub before super.onCreate runs, then reads the preference flags that
 * drive the pause button, the cost lines and the multi-mode hint.
 */
package app.order2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.order.details.OrderDetailsFragment;
import app.orders.OrderBaseFragment;
import app.util2.AppUtils;
import app.util2.ThemeUtils;
import currency.CurrencyFormat;
import extras.ExtrasDialog;
import order.dialog.OrderFinishDialogFragment;
import settings.ConfirmFlags;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.event.EventReceiver.ResultListener;
import su.zenlebex.client54_deliveio.foreground.authorized.RateChooseDialogFragment;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.Rate;
import su.zenlebex.client54_deliveio.model.TaximeterData;
import su.zenlebex.client54_deliveio.service.SkatServiceBinder;
import su.zenlebex.client54_deliveio.service.TaximeterCallback.TaximeterCallbackStub;
import su.zenlebex.client54_deliveio.taxometr.TaxometrResult;

public class OrderInProcessFragment
        extends OrderBaseFragment
        implements RateChooseDialogFragment.OnRateSelectedListener
{
    /**
     * Handler on the main looper. Remote rate-change callbacks post through it so that order and
     * view updates happen on the UI thread rather than on the callback's thread.
     */
    Handler uiHandler;
    /**
     * Read from the "taxometr_pause" flag; updateTaximeterViews uses it to show or hide the pause
     * button on every data update.
     */
    boolean pauseEnabled;
    /**
     * Read from the "taxometr_multi" flag; when set, a direct stop (no price prompt) also shows
     * the details hint toast.
     */
    boolean multiMode;
    /**
     * Read from the "showrate" flag; refreshViews uses it to show or hide the distance-cost and
     * stand-cost lines together.
     */
    boolean showRate;
    /**
     * Callback stub registered with the service. Only onRateChanged reacts; the other three
     * callbacks are empty here.
     */
    TaximeterCallbackStub serviceListener;

    /**
     * Writes the order's current total fare through the currency formatter. It runs both on a full
     * refresh and after each taximeter update, so the label always follows order.getTotalFare().
     */
    private void updatePriceText()
    {
        TextView priceText = rootView.findViewById(R.id.taximeterPriceText);
        priceText.setText(CurrencyFormat.formatBigDecimal(getContext(), order.getTotalFare(), true));
    }

    @Override
    protected void onServiceReady()
    {
        // Registers the stub once the base class reports the service ready. A RemoteException is
        // only printed, and the screen then receives no rate-change pushes.
        super.onServiceReady();

        // Copies the service into a local so the null check and the remote call use the same
        // reference.
        SkatServiceBinder serviceBinder = this.service;

        if (serviceBinder != null) {
            try {
                serviceBinder.registerTaximeterListener(serviceListener);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onServiceDisconnected()
    {
        // Counterpart of onServiceReady. It unregisters the same stub instance, which only works
        // because createServiceListener ran once in onCreate and the field was not replaced.
        super.onServiceDisconnected();

        SkatServiceBinder serviceBinder = this.service;

        if (serviceBinder != null) {
            try {
                serviceBinder.unregisterTaximeterListener(serviceListener);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.fragment_order_in_process;
    }

    @Override
    public void refreshViews()
    {
        super.refreshViews();

        View rootView = this.rootView;

        // Nothing is drawn without an inflated view or a loaded order; both checks come after
        // super.refreshViews so the base class still refreshes.
        if (rootView == null)
            return;
        if (order == null)
            return;

        Button rateButton = rootView.findViewById(R.id.rateName);
        // The button shows the rate's display name, or the generic "rate" label when the order has
        // none.
        rateButton.setText(
                order.hasRate() ? order.getRate().getDisplayName() :
                        requireContext().getString(R.string.rate));
        // The rate can be changed only when the order allows tariff changes and the
        // "no_rate_change" flag is off; onRateClicked checks the flag again.
        rateButton.setEnabled(!order.isTariffChangeDisabled() && !ConfirmFlags.getBoolean(prefs, "no_rate_change"));

        // extras
        Button extrasButton = rootView.findViewById(R.id.orderExtrasButton);
        // The activated state marks that the order already has extras, without changing the button
        // text.
        extrasButton.setActivated(order.hasExtras());

        updatePriceText();

        // show cost entries only if enabled in settings
        TextView standText = rootView.findViewById(R.id.standCostText);
        // Both cost lines follow the single showRate flag, so they are always shown or hidden
        // together.
        int standVisibility = showRate ? View.VISIBLE : View.GONE;
        standText.setVisibility(standVisibility);
        TextView kmText = rootView.findViewById(R.id.distanceCostText);
        int distanceVisibility = showRate ? View.VISIBLE : View.GONE;
        kmText.setVisibility(distanceVisibility);
    }

    public void createServiceListener()
    {
        serviceListener = new TaximeterCallbackStub() {
            @Override
            public void onOrderAssigned(Order order)
            {
            }

            @Override
            public void onTaximeterData(int i, TaximeterData taximeterData)
            {
            }

            @Override
            public void onResultReady(Order o, TaxometrResult r)
            {
            }

            @Override
            public void onRateChanged(int orderId, Rate rate)
            {
                // Pushes for any other order id are dropped; orderId is compared with the id of
                // the order currently held by this fragment.
                if (orderId != order.getId()) return;

                // Posted to uiHandler because setOrder works on fragment state and views, which
                // must not be touched from the callback thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        order.setRate(rate);
                        setOrder(order);
                    }
                });
            }
        };
    }

    public void onRateClicked()
    {
        // With the "no_rate_change" flag set, a toast replaces the chooser. Otherwise the
        // chooser's pick comes back through onRateSelected.
        if (ConfirmFlags.getBoolean(prefs, "no_rate_change")) {
            Toast.makeText(requireContext(), R.string.there_is_no_avialable_rates, Toast.LENGTH_SHORT).show();
            return;
        }

        RateChooseDialogFragment.showRateChooser(this, service);
    }

    public void onExtrasClicked()
    {
        // Requires a ready service and a loaded order, because the global extras list is fetched
        // remotely before any dialog is built.
        if (!checkServiceReady()) return;
        if (order == null) return;

        List globalExtras;

        try {
            globalExtras = service.getGlobalExtras();
        }
        catch (RemoteException e) {
            e.printStackTrace();
            // If the remote call fails, no dialog is shown at all, not even one without global
            // extras.
            return;
        }

        ExtrasDialog extrasDialog = new ExtrasDialog(requireContext(), service, order);
        // The dialog's adapter gets the full global list, while the order passed to the
        // constructor supplies the order's own context.
        extrasDialog.adapter.setAllExtras(globalExtras);
        extrasDialog.show();
    }

    public void showOrderInfo()
    {
        // show dialog: order info
        if (order == null) {
            return;
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(R.string.order_info);
            // Each block (service name, client HTML) is followed by an empty entry, so the join
            // with "<br/>" leaves a blank line between blocks. For example, a name "A" and a note
            // "B" give "A<br/><br/>B".
            List<String> lines = new ArrayList<>();
            if (order.hasService() && !AppUtils.isBlank(order.getService().getName())) {
                lines.add(order.getService().getName());
                lines.add("");
            }

            if (order.hasClient()) {
                String clientInfo = order.getClientHtml(requireContext());
                if (clientInfo != null) {
                    lines.add(clientInfo);
                    lines.add("");
                }
            }

            // The note is always appended last, even when no service or client block was added.
            lines.add(order.getNote());

            CharSequence orderText;
            orderText = Html.fromHtml(TextUtils.join("<br/>", lines));

            builder.setMessage(orderText);
            builder.setPositiveButton("OK", null);

            AlertDialog dialog = builder.show();
            // The message view is looked up only after show(), once the dialog's views exist.
            // Phone numbers are then linkified and the movement method makes the links tappable.
            TextView textView = dialog.findViewById(android.R.id.message);
            Linkify.addLinks(textView, Linkify.PHONE_NUMBERS);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        catch (Exception e) {
            // Any failure while building or showing the dialog is printed and swallowed, so a bad
            // order never closes the screen.
            e.printStackTrace();
        }
    }

    public void onPauseClicked()
    {
        if (!checkServiceReady()) {
            return;
        }

        try {
            // Only the request is sent here. The button text switches between start and pause when
            // the next taximeter update reports data.isPaused().
            service.pauseOrder(order.getId());
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onStopClicked()
    {
        // confirmStartStop comes from the base class; when set, stopTaximeter runs only after the
        // user confirms the dialog.
        if (confirmStartStop) {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.stop_taxometer_confirm)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            stopTaximeter();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }
        else {
            stopTaximeter();
        }
    }

    public void onStandClicked()
    {
        if (!checkServiceReady())
            return;

        try {
            // After the service activates stand time, the next update reports it as active and
            // updateTaximeterViews hides this button.
            service.activateStand();
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRateSelected(Rate rate)
    {
        if (!checkServiceReady())
            return;

        try {
            // Only the rate id is sent. The button text changes later, when the service answers
            // through onRateChanged.
            service.changeRate(rate.getId());
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void stopTaximeter()
    {
        if (!checkServiceReady()) {
            return;
        }

        // With "askEnterPrice" on, the finish dialog receives the order id and the current fare as
        // a double so a price can be entered. Otherwise the taximeter is stopped directly.
        if (ConfirmFlags.getBoolean(prefs, "askEnterPrice")) {
            OrderFinishDialogFragment.show(
                    getChildFragmentManager(), order.getId(), order.getTotalFare().doubleValue());
        }
        else {
            if (multiMode) {
                Toast.makeText(requireContext(), R.string.details_hint, Toast.LENGTH_SHORT).show();
            }
            try {
                service.stopOrderTaximeter(order.getId());
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateTaximeterViews(TaximeterData data)
    {
        View rootView;
        if ((rootView = this.rootView) == null) {
            return;
        }

        try {
            // The price arrives in hundredths. For example, 12345 becomes BigDecimal 123.45, and
            // that value becomes the order's total fare before the label is redrawn.
            order.setTotalFare(BigDecimal.valueOf(data.getPrice() / 100.0));
            updatePriceText();

            // stand time
            TextView standTimeText = rootView.findViewById(R.id.standTimeText);
            standTimeText.setText(AppUtils.formatDuration(data.getStandTime(), true, true, true));

            // total time
            TextView totalTimeText = rootView.findViewById(R.id.totalTimeText);
            totalTimeText.setText(AppUtils.formatDuration(data.getAllTime(), true, true, true));

            // distance
            TextView distanceText = rootView.findViewById(R.id.distanceText);
            // The distance arrives in metres and is shown in kilometres with two decimals; for
            // example, 2500 shows "2.50 km".
            distanceText.setText(String.format(Locale.getDefault(), "%.2f km", data.getDistance() / 1000.0f));

            // stop pause text
            TextView stopPauseText = rootView.findViewById(R.id.stopPauseText);
            // Stop time is printed as a whole number, and the speed is printed with no decimals,
            // for example "3 (42 km/h)".
            stopPauseText.setText(String.format(Locale.getDefault(), "%d (%.0f km/h)", data.getStopTime(), data.getSpeed()));

            TextView discountText = rootView.findViewById(R.id.discountText);
            discountText.setText(data.getDescription());
            // The discount line is hidden whenever the description is empty, so no blank row is
            // left.
            discountText.setVisibility(AppUtils.isEmptyCharSequence(discountText.getText()) ? View.GONE : View.VISIBLE);

            // price calculation
            // distancePrice
            TextView distancePriceText = rootView.findViewById(R.id.distanceCostText);
            distancePriceText.setText(String.format(getString(R.string.km_label), data.getDistanceCost()));

            // standPrice
            TextView standPriceText = rootView.findViewById(R.id.standCostText);
            standPriceText.setText(String.format(getString(R.string.stand_label), data.getStandCost()));

            // Activate Stand Time button
            Button activateStandTimeButton = rootView.findViewById(R.id.standActivateButton);
            // The stand button appears only when stand time is not active and the stop time is
            // exactly zero.
            activateStandTimeButton.setVisibility(
                    (!data.isStandTimeActive() && (data.getStopTime() == 0)) ? View.VISIBLE : View.GONE);

            Button pauseButton = rootView.findViewById(R.id.pauseButton);
            // Visibility follows the pause flag from onCreate; the text follows the paused state
            // of this update.
            pauseButton.setVisibility(pauseEnabled ? View.VISIBLE : View.GONE);
            if (data.isPaused())
                pauseButton.setText(R.string.start);
            else
                pauseButton.setText(R.string.pause);

            LinearLayout backgroundLayout = rootView.findViewById(R.id.backgroundLayout);

            // The background layout is disabled while paused, which lets its drawable show a
            // paused state.
            backgroundLayout.setEnabled(!data.isPaused());

            TextView orderStatusText = rootView.findViewById(R.id.orderStatusText);

            if (orderStatusText != null) {
                // The colour is reset to the base font colour on every update, so the note colour
                // set for stand does not carry over to pause or normal status.
                orderStatusText.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.baseFontColor));
                if (data.isStandTimeActive()) {
                    orderStatusText.setText(R.string.stand);
                    orderStatusText.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.noteFontColor));
                }
                else if (data.isPaused()) {
                    orderStatusText.setText(R.string.pause);
                }
                else {
                    orderStatusText.setText(order.getStatusText(getContext()));
                }

                // An empty status text hides the row instead of leaving a blank line.
                orderStatusText.setVisibility(AppUtils.isEmptyCharSequence(orderStatusText.getText()) ? View.GONE : View.VISIBLE);
            }
        }
        catch (IllegalStateException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The handler and the listener are created before super.onCreate, so both exist before the
        // base class's setup runs.
        uiHandler = new Handler(requireContext().getMainLooper());
        createServiceListener();
        super.onCreate(savedInstanceState);
        // The flags are read after super.onCreate, which this code relies on to provide prefs.
        pauseEnabled = ConfirmFlags.getBoolean(prefs, "taxometr_pause");

        showRate = ConfirmFlags.getBoolean(prefs, "showrate");
        multiMode = ConfirmFlags.getBoolean(prefs, "taxometr_multi");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) return null;

        // The details child fragment is added only when the layout has its container. It is looked
        // up by tag first so a recreated fragment does not stack a second copy; the new copy uses
        // mode 1.
        if ((rootView.findViewById(R.id.orderDetails) != null)) {
            detailsFragment = (OrderDetailsFragment) getChildFragmentManager()
                    .findFragmentByTag("OrderDetailsFragment");

            if (detailsFragment == null) {
                detailsFragment = OrderDetailsFragment.newInstance(order, 1);

                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.orderDetails, detailsFragment, "OrderDetailsFragment")
                        .commit();
            }
        }

        Button rateButton = rootView.findViewById(R.id.rateName);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onRateClicked();
            }
        });

        // extras
        Button extrasButton = rootView.findViewById(R.id.orderExtrasButton);
        extrasButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onExtrasClicked();
            }
        });

        // price
        TextView priceText = rootView.findViewById(R.id.taximeterPriceText);
        // Tapping the fare opens the billing dialog from the base class.
        priceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showBillingDialog();
            }
        });

        Button standStartButton = rootView.findViewById(R.id.standActivateButton);
        standStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onStandClicked();
            }
        });

        Button showInfoButton = rootView.findViewById(R.id.taxShowInfoButton);
        showInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showOrderInfo();
            }
        });

        Button stopButton = rootView.findViewById(R.id.orderStopButton);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onStopClicked();
            }
        });

        Button pauseButton = rootView.findViewById(R.id.pauseButton);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onPauseClicked();
            }
        });

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Each resume subscribes to the service state event so the screen shows the current
        // taximeter state before new pushes arrive.
        runOnActivity(new Runnable() {
            @Override
            public void run()
            {
                // fetch the current taximeter state
                eventReceiver.subscribe("SkatServiceState", 5,
                        new ResultListener() {
                            @Override
                            public void onResult(int resultCode, final Bundle resultData)
                            {
                                // The class loader is set before reading so the TaximeterData
                                // parcelable can be unmarshalled from the bundle.
                                resultData.setClassLoader(TaximeterData.class.getClassLoader());

                                // Results for other orders are ignored; only the order shown here
                                // updates the views.
                                if (resultData.getInt("orderId") != order.getId()) {
                                    return;
                                }
                                TaximeterData taximeterData = resultData.getParcelable("data");

                                if (taximeterData != null) {
                                    // set price manually
                                    order.setTotalFare(BigDecimal.valueOf(taximeterData.getPrice() / 100.0));
                                    // updateTaximeterViews sets the fare from the same price
                                    // again, so both paths give the same total.
                                    updateTaximeterViews(taximeterData);
                                }
                            }
                        });
            }
        });
    }
}
