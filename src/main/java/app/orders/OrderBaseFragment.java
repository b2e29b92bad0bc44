/*
 * Base screen for a single order: it holds the order, wires the shared order buttons in whatever
 * layout a subclass supplies through getLayoutId, and sends start, reject, billing and navigation
 * requests to the inherited service. The order arrives under the "order" argument set by
 * createWithOrder, or is restored from saved state in onCreate. setOrder pushes each new order to
 * the views and the embedded details fragment through refreshViews. Buttons are only wired once
 * onCreateView has set rootView, and onResume subscribes to location updates that move the route
 * widget.
 */
package app.orders;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.navigator.NavigatorStartDialogFragment;
import app.navigator.NavigatorUtils;
import app.util2.AppUtils;
import dialogs.ConfirmDialogBuilder;
import order.dialog.OrderBillingDialogFragment;
import app.order.details.OrderDetailsFragment;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.event.EventReceiver;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.ui.widgets.route.RouteToggleView;

public abstract class OrderBaseFragment extends BaseFragment {

    /**
     * Read in onCreate from the preferences "cfrmStartStop" and "cfrmReject", both defaulting to
     * true, so the user is asked before starting or rejecting unless they turned it off.
     */
    protected boolean confirmStartStop;
    protected boolean confirmReject;
    /**
     * May be null when neither saved state nor arguments carried one; startNavigator returns early
     * in that case, while the other actions expect an order to be set.
     */
    protected Order order;
    /**
     * Set only in onCreateView when the layout has an orderDetails container; refreshViews
     * forwards each new order to it.
     */
    protected OrderDetailsFragment detailsFragment;
    protected View rootView;

    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.GERMAN);

    /**
     * Builds a fragment of the given class reflectively and stores the order under "order", the
     * key onCreate reads back. The class needs an accessible no-argument constructor; a reflection
     * failure is recorded in Crashlytics and null is returned, while a class that is not an
     * OrderBaseFragment throws ClassCastException.
     */
    public static OrderBaseFragment createWithOrder(final Class fragmentClass, Order order) {
        try {
            final OrderBaseFragment fragment = (OrderBaseFragment) fragmentClass.newInstance();
            final Bundle args = new Bundle();
            args.putParcelable("order", order);
            fragment.setArguments(args);
            return fragment;
        } catch (IllegalAccessException | java.lang.InstantiationException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    public OrderBaseFragment() {
    }

    /**
     * A RemoteException from the service is shown as a short toast of the exception text rather
     * than propagated.
     */
    protected void rejectOrder() {
        try {
            service.rejectOrder(order.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
            Toast.makeText(requireContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The bill is fetched from the service before the transaction, so a RemoteException leaves no
     * dialog added; the dialog is attached to the child fragment manager under a fixed tag.
     */
    public void showBillingDialog() {
        OrderBillingDialogFragment dialogFragment;
        try {
            dialogFragment = OrderBillingDialogFragment.newInstance(service.getBill());
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(dialogFragment, "OrderBillingDialogFragment");
            ft.commit();
        } catch (RemoteException e) {
            e.printStackTrace();
            Toast.makeText(requireContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    public void openOrderChat() {
        final Bundle args = new Bundle();
        args.putInt("orderId", this.order.getId());
        navigateWithArgs(R.id.action_orderFragment_to_orderChatChannelFragment, args);
    }

    /**
     * Returns silently when checkServiceReady fails. With confirmation on, rejectOrder runs only
     * from the dialog's click listener; otherwise it runs at once.
     */
    public void rejectOrderWithConfirm() {
        if (!checkServiceReady()) return;
        if (confirmReject) {
            new ConfirmDialogBuilder(getContext(), R.string.confirm_cancel_order, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rejectOrder();
                }
            });
        } else {
            rejectOrder();
        }
    }

    /**
     * No service check happens here; startOrder performs it, so with confirmation on the check
     * runs only after the user confirms.
     */
    public void startOrderWithConfirm() {
            if (confirmStartStop) {
                new ConfirmDialogBuilder(getContext(), getString(R.string.start_taximeter_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startOrder();
                        dialog.dismiss();
                    }
                });
            } else {
                startOrder();
            }
    }

    /**
     * Status 4 hands the whole order to the navigator start dialog; any other status routes from
     * the service's last known location to the pickup place. A RemoteException there shows the
     * service-not-running message instead of the exception text.
     */
    public void startNavigator() {
        if (!checkServiceReady()) return;
        if (order == null) return;

        if (order.getStatus().intValue() == 4) {
            NavigatorStartDialogFragment.showNavigatorDialog(getChildFragmentManager(), order);
        } else {
            try {
                NavigatorUtils.navigateTo(requireActivity(), service.getLastLocation(), order.getFrom());
            } catch (RemoteException e) {
                Toast.makeText(getContext(), R.string.skat_service_not_run, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Skips the call when checkServiceReady fails, and shows a toast of the exception text when
     * the service call fails.
     */
    public void startOrder() {
        if (!checkServiceReady()) return;
        try {
            service.startOrderTaximeter(order.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
            Toast.makeText(requireContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the order and redraws at once; before onCreateView only the details fragment, if
     * any, is updated because rootView is still null.
     */
    public void setOrder(Order order) {
        this.order = order;
        refreshViews();
    }

    /**
     * Every view is looked up by id and null-checked, so a subclass layout may leave any of them
     * out. Listeners are set again on each call; setOnClickListener replaces the previous one, so
     * repeated refreshes do not stack handlers.
     */
    public void refreshViews() {
        if (detailsFragment != null) {
            detailsFragment.setOrder(order);
        }
        if (rootView != null) {
            // An IllegalStateException from any step is swallowed, so views after the failing step
            // keep their previous state.
            try {

                final Button startNavigatorButton = (Button) rootView.findViewById(R.id.startNavigatorButton);
                if (startNavigatorButton != null) {
                    startNavigatorButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startNavigator();
                        }
                    });
                }

                final Button orderStartButton = (Button) rootView.findViewById(R.id.orderStartButton);
                if (orderStartButton != null) {
                    orderStartButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startOrderWithConfirm();
                        }
                    });
                }

                final Button rejectOrderButton = (Button) rootView.findViewById(R.id.orderRejectButton);
                if (rejectOrderButton != null) {
                    rejectOrderButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rejectOrderWithConfirm();
                        }
                    });
                }

                final Button orderChatButton = (Button)rootView.findViewById(R.id.orderChatButton);
                if (orderChatButton != null) {
                    orderChatButton.setVisibility(order.hasChat() ? View.VISIBLE : View.GONE);
                    orderChatButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openOrderChat();
                        }
                    });
                }

                TextView statusText = (TextView) rootView.findViewById(R.id.orderStatusText);
                if (statusText != null) {
                    statusText.setText(order.getStatusText(getContext()));
                    // Hidden when the order yields empty status text, so no blank line is left.
                    statusText.setVisibility(AppUtils.isEmptyCharSequence(statusText.getText()) ? View.GONE : View.VISIBLE);
                }

                RouteToggleView orderRoute = (RouteToggleView)rootView.findViewById(R.id.orderRoute);
                if (orderRoute != null) {
                    orderRoute.setOrder(order);
                }
            } catch (IllegalStateException e) {
                // ignored
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved state takes priority. The arguments are used only when the saved state carries
        // no order.
        if (savedInstanceState != null)
            this.order = savedInstanceState.getParcelable("order");
        if (order == null && getArguments() != null) {
            this.order = getArguments().getParcelable("order");
        }

        confirmStartStop = prefs.getBoolean("cfrmStartStop", true);
        confirmReject = prefs.getBoolean("cfrmReject", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);

        if (rootView.findViewById(R.id.orderDetails) != null) {

            // After recreation the child manager has already restored the fragment under this tag,
            // so it is reused instead of a second one being added.
            detailsFragment = (OrderDetailsFragment)getChildFragmentManager().findFragmentByTag("OrderDetailsFragment");
            if (detailsFragment == null) {
                detailsFragment = OrderDetailsFragment.newInstance(order, 0);
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.orderDetails, detailsFragment, "OrderDetailsFragment");
                // commitNow runs the transaction immediately instead of scheduling it, so the
                // fragment is in place when refreshViews below runs.
                ft.commitNow();
            }
        }

        refreshViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The subscription is made through runOnActivity; each "SkatServiceState" result moves the
        // route widget to its latitude, longitude and bearing, and is ignored while rootView is
        // null or the layout has no orderRoute.
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                eventReceiver.subscribe("SkatServiceState", 7, new EventReceiver.ResultListener() {
                    @Override
                    public void onResult(int resultCode, Bundle resultData) {
                        if (rootView != null) {
                            RouteToggleView orderRoute = (RouteToggleView)rootView.findViewById(R.id.orderRoute);
                            if (orderRoute != null) {
                                orderRoute.setPosition(resultData.getDouble("latitude"), resultData.getDouble("longitude"), resultData.getDouble("bearing"));
                            }
                        }

                    }
                });

            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The order is saved so that onCreate can restore it in preference to the arguments.
        outState.putParcelable("order", order);
        super.onSaveInstanceState(outState);
    }

    /**
     * Layout inflated in onCreateView; it may contain any subset of the ids refreshViews looks
     * for.
     */
    public abstract int getLayoutId();
}
