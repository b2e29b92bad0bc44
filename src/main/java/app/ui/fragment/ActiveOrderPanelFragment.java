package app.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import app.util2.AppUtils;
import app.util2.TransitionUtils;

import app.order.CodePredicates;
import currency.CurrencyFormat;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.event.EventReceiver;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.Place;
import su.zenlebex.client54_deliveio.model.Rate;
import su.zenlebex.client54_deliveio.model.TaximeterData;
import su.zenlebex.client54_deliveio.service.TaximeterCallback;
import su.zenlebex.client54_deliveio.taxometr.TaxometrResult;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

/**
 * Panel showing the active order's address, fare and status on non-order screens. Tapping it opens
 * the order screen.
 */
public class ActiveOrderPanelFragment extends BaseFragment implements View.OnClickListener {
    private static final List order_screen_ids = Arrays.asList(R.id.orderAskFragment, R.id.orderFragment, R.id.orderChatChannelFragment);
    private static final List fallback_screen_ids = Arrays.asList(R.id.orderAskFragment, R.id.orderFragment, R.id.orderChatChannelFragment);

    Order activeOrder;
    boolean paused;
    boolean standing;
    View panelView;
    Handler handler;
    TaximeterCallback.TaximeterCallbackStub taximeterListener;

    static List getOrderScreenIds() {
        return order_screen_ids;
    }

    public ActiveOrderPanelFragment() {
    }

    /**
     * Hides the panel on order screens. Elsewhere it shows the panel only while an order is
     * active.
     */
    NavController.OnDestinationChangedListener stateListener = new NavController.OnDestinationChangedListener() {
        @Override
        public void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
            if(getOrderScreenIds().contains(destination.getId())) {
                panelView.setVisibility(View.GONE);
            } else if(activeOrder != null) {
                panelView.setVisibility(View.VISIBLE);
            }
        }
    };

    private boolean isOnNonOrderScreen() {
        // With no controller or destination, this counts as an order screen, so the panel stays
        // hidden.
        if(navController == null || navController.getCurrentDestination() == null) return false;
        return !order_screen_ids.contains(navController.getCurrentDestination().getId());
    }

    public static ActiveOrderPanelFragment newInstance() {
        ActiveOrderPanelFragment fragment = new ActiveOrderPanelFragment();
        return fragment;
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        try {
            service.registerTaximeterListener(taximeterListener);
        } catch(RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        if(service == null) return;
        try {
            service.unregisterTaximeterListener(taximeterListener);
        } catch(RemoteException e) {
            e.printStackTrace();
        }
    }

    public void initTaximeterListener() {
        taximeterListener = new TaximeterCallback.TaximeterCallbackStub() {
            @Override
            public void onTaximeterData(int orderId, TaximeterData taximeterData) {
                // Local copy, so a later change to activeOrder can't redirect this update to
                // another order.
                final Order order = activeOrder;
                if(order != null && orderId == order.getId()) {
                    // bindOrder touches views, so the work is posted to the main looper.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Price arrives in hundredths, e.g. 12345 becomes 123.45.
                            order.setTotalFare(BigDecimal.valueOf(taximeterData.getPrice() / 100.0));
                            try {
                                // bindOrder calls requireContext/requireActivity, which throw once
                                // the fragment is detached.
                                bindOrder(order, taximeterData.isPaused(), taximeterData.isStandTimeActive());
                            } catch(IllegalStateException e) {
                            }
                        }
                    });
                }
            }

            @Override
            public void onResultReady(Order order, TaxometrResult taxometrResult) {

            }

            @Override
            public void onOrderAssigned(Order order) {

            }

            @Override
            public void onRateChanged(int orderId, Rate rate) {

            }
        };

    }

    public void bindOrder(Order order, boolean paused, boolean standing) {
        // Orders failing CodePredicates.isNotStatusOneOrFive are treated as no active order.
        this.activeOrder = order != null && CodePredicates.isNotStatusOneOrFive(order.getStatus()) ? order : null;
        this.paused = paused;
        this.standing = standing;
        // State is kept even without a view. onCreateView rebinds with it.
        if(panelView == null) return;

        if(this.activeOrder == null) {
            panelView.setVisibility(View.GONE);
            return;
        }
        TextView addressText = (TextView) panelView.findViewById(R.id.activeOrderAddress);
        Place destination = activeOrder.getDestination();
        // Falls back to the pickup address when the destination is missing or blank.
        if(destination == null || AppUtils.isBlank(activeOrder.getDestination().toString())) {
            addressText.setText(activeOrder.getFrom() != null ? activeOrder.getFrom().toString() : "");
        } else {
            addressText.setText(activeOrder.getDestination() != null ? activeOrder.getDestination().toString() : "");
        }

        View priceContainer = (LinearLayout) panelView.findViewById(R.id.priceContainer);
        TextView priceText = (TextView) panelView.findViewById(R.id.activeOrderPrice);
        // Zero or negative fares hide the price. getTotalFare must not be null.
        if(activeOrder.getTotalFare().compareTo(BigDecimal.ZERO) > 0) {
            priceText.setText(CurrencyFormat.formatBigDecimal(requireContext(), activeOrder.getTotalFare(), false));
            priceContainer.setVisibility(View.VISIBLE);
        } else {
            priceContainer.setVisibility(View.GONE);
        }

        TextView currencyText = (TextView) panelView.findViewById(R.id.currencyText);
        currencyText.setText(CurrencyFormat.getCurrency(App.getAppContext()).symbol);

        LinearLayout llPause = (LinearLayout) panelView.findViewById(R.id.activeOrderLayout);
        llPause.setHovered(standing);
        llPause.setEnabled(!paused);
        TextView orderStatus = (TextView) panelView.findViewById(R.id.activeOrderState);
        // Standing takes priority over paused in the status text.
        if(standing) {
            orderStatus.setText(R.string.stand);
        } else if(paused) {
            orderStatus.setText(R.string.pause);
        } else {
            orderStatus.setText(order.getStatusText(getContext()));
        }

        // The panel is hidden while an order screen is shown.
        if(!isOnNonOrderScreen()) {
            panelView.setVisibility(View.GONE);
            return;
        }
        // The showcase is attempted only when the panel goes from GONE to visible.
        boolean frshShow = panelView.getVisibility() == View.GONE;
        panelView.setVisibility(View.VISIBLE);
        if(frshShow) {
            try {
                FancyShowCaseView showCaseView = new FancyShowCaseView.Builder(requireActivity())
                        .title(getString(R.string.showcase_active_order))
                        .enableAutoTextPosition()
                        .focusOn(panelView)
                        .focusShape(FocusShape.ROUNDED_RECTANGLE)
                        .showOnce("activeOrderPopup")
                        .closeOnTouch(true)
                        .build();
                showCaseView.show();
            } catch(IllegalStateException e) {
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing while there is no active order.
        if(activeOrder == null) return;

        Bundle args = new Bundle();
        args.putInt("orderId", activeOrder.getId());
        this.navigateWithExtras(R.id.orderFragment, args, TransitionUtils.getDefaultTransition());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before initTaximeterListener, whose callback posts through this handler.
        handler = new Handler(requireContext().getMainLooper());
        initTaximeterListener();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.panelView = inflater.inflate(R.layout.fragment_active_order_panel, container, false);
        // Applies state received before the view existed.
        bindOrder(activeOrder, paused, standing);
        panelView.setOnClickListener(this);
        return this.panelView;
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                eventReceiver.subscribe("SkatServiceState", 4, new EventReceiver.ResultListener() {
                    @Override
                    public void onResult(int resultCode, Bundle resultData) {
                        // Needed so the Order parcelable can be unpacked from the bundle.
                        resultData.setClassLoader(Order.class.getClassLoader());
                        // An empty bundle means no active order. The current paused and standing
                        // flags are kept.
                        final Order activeOrder = !resultData.isEmpty() ? (Order) resultData.getParcelable("activeOrder") : null;
                        try {
                            bindOrder(activeOrder, paused, standing);
                        } catch(IllegalStateException e) {
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onStart() {
        // Paired with removal in onStop, so the listener only runs while the fragment is started.
        navController.addOnDestinationChangedListener(stateListener);
        super.onStart();
    }

    @Override
    public void onStop() {
        navController.removeOnDestinationChangedListener(stateListener);
        super.onStop();
    }
}
