/*
 * The main menu grid. Taps route by item key to other screens, the exit flow, toggling busy state
 * on the service, or the taximeter flow. That flow picks between assigned orders, the current
 * order and a rate chooser, whose choice comes back through onRateSelected into openOrder. Each
 * resume subscribes to "SkatServiceState" events that keep the adapter's busy flag, counters and
 * taximeter flag current. Back presses are consumed and only show a hint, so leaving goes through
 * the exit item.
 */
package su.zenlebex.client54_deliveio.foreground.authorized;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import navigation.BackHandler;

import app.util2.LogUtils;
import app.util2.TransitionUtils;

import dialog.ExitDialog;

import settings.ConfirmFlags;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.event.EventReceiver;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.Rate;

public class MainMenuFragment extends BaseFragment implements RateChooseDialogFragment.OnRateSelectedListener, BackHandler, AdapterView.OnItemClickListener {

    View rootView;
    MainMenuGridAdapter menuAdapter;
    Toast exitToast;

    public MainMenuFragment() {
    }

    /**
     * Static so any BaseFragment can use it. With "exit_no_dialog" set the app exits at once;
     * otherwise an ExitDialog is added as a child fragment tagged "exit".
     */
    public static void showExitDialog(BaseFragment fragment) {
        SharedPreferences prefs = fragment.prefs;
        if (prefs.getBoolean("exit_no_dialog", false)) {
            fragment.exitApp();
            return;
        }

        FragmentTransaction fragmentTransaction = fragment.getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(ExitDialog.newInstance(), "exit");
        fragmentTransaction.commit();
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        showShowcase();
    }

    /**
     * Called from both onCreateView and onServiceReady; it returns until both the view and the
     * binder exist, so it proceeds on whichever comes later. In onCreate the ready hook fires
     * before the view exists and returns here.
     */
    protected void showShowcase() {
        if (rootView == null || service == null) {
            return;
        }
        FancyShowCaseView showcase = new FancyShowCaseView.Builder(requireActivity())
                .title(getString(R.string.showcase_messaging))
                .enableAutoTextPosition()
                .focusOn(requireActivity().findViewById(R.id.navigationMenuMessagingButton))
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .showOnce("globalMessaging")
                .closeOnTouch(true)
                .build();
        // showOnce records "globalMessaging", so once shown isShownBefore is true and neither the
        // drawer nor the showcase opens again. Otherwise the drawer opens first and the showcase
        // is posted to the main looper 1000 ms later.
        if (!showcase.isShownBefore()) {
            openDrawer();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    showcase.show();
                }
            };

            Handler h = new Handler(requireContext().getMainLooper());
            h.postDelayed(r, 1000);
        }
    }

    public void exit() {
        showExitDialog(this);
    }

    public void openOrder(@NonNull Rate rate) {
        // A RemoteException from startDirectOrder counts as blocked and shows the blocked toast. If
        // there is no current order, nothing happens.
        if (checkServiceReady()) {
            boolean isFavorite = false;
            try {
                isFavorite = service.startDirectOrder(rate.getId());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (!isFavorite) {
                Toast.makeText(getContext(), R.string.skat_service_blocked, Toast.LENGTH_LONG).show();
            } else {
                // On success the service's current order opens in orderFragment, passing its id as
                // "orderId".
                Order order = null;
                try {
                    order = service.getCurrentOrder();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (order != null) {
                    Bundle data = new Bundle();
                    data.putInt("orderId", order.getId());
                    navigateWithExtras(R.id.orderFragment, data, TransitionUtils.getDefaultTransition());
                }
            }
        }
    }

    @Override
    public boolean handleBack() {
        exitToast.setText(R.string.exit_using_button);
        exitToast.show();
        return true;
    }

    @Override
    public void onRateSelected(Rate rate) {
        openOrder(rate);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created with empty text; handleBack sets the real text before each show.
        exitToast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_menu, container, false);
        menuAdapter = new MainMenuGridAdapter(requireContext());
        GridView gridView = rootView.findViewById(R.id.mainMenuGrid);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(menuAdapter);
        showShowcase();
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        MainMenuBaseAdapter.MenuItem item = (MainMenuBaseAdapter.MenuItem) menuAdapter.getItem(position);
        LogUtils.logDebug("MainMenuFragment", "Menu item selected: " + item.key);
        try {
            switch (item.key) {
                case "ads": {
                    navigate(R.id.action_mainMenuFragment_to_articlesListFragment);
                    break;
                }
                case "reservorders":
                    navigate(R.id.action_mainMenuFragment_to_preOrdersFragment);
                    break;
                case "regions":
                    navigate(R.id.action_mainMenuFragment_to_districtsFragment);
                    break;
                case "cabinet":
                case "statistic":
                    navigate(R.id.action_mainMenuFragment_to_cabinetFragment);
                    break;
                case "changestatus":
                    if (checkServiceReady()) {
                        // Sends the inverse of the adapter's busy value, which the "isBusy"
                        // subscription in onResume keeps up to date.
                        service.setBusy(!menuAdapter.busy);
                    }
                    break;
                case "messages": {
                    navigate(R.id.action_mainMenuFragment_to_globalChatChannelFragment);
                    break;
                }
                case "settings": {
                    // "sid" is cleared with a synchronous commit before navigating to preferences.
                    prefs.edit().putString("sid", "").commit();
                    navigate(R.id.action_mainMenuFragment_to_preferencesFragment);
                    break;
                }
                case "advanced":
                    navigate(R.id.action_mainMenuFragment_to_advancedMenuFragment);
                    break;
                case "taxometr":
                    if (checkServiceReady()) {
                        // More than one assigned order opens the assigned list at page 0. Exactly
                        // one opens that order when the service reports a current order. Zero, or
                        // one with no current order, falls to the rate chooser unless
                        // "taxometr_block" is set, in which case a toast shows and nothing opens.
                        // Each return leaves onItemClick, the same as break here.
                        int orderPendingCount = service.getAssignedOrdersCount();
                        Bundle result;

                        if (orderPendingCount > 1) {
                            result = new Bundle();
                            result.putInt("page", 0);
                            navigateWithExtras(R.id.assignedOrdersFragment, result, TransitionUtils.getDefaultTransition());
                            return;
                        }

                        if (orderPendingCount == 1) {
                            Order order = service.getCurrentOrder();
                            if (order != null) {
                                result = new Bundle();
                                result.putInt("orderId", order.getId());
                                navigateWithExtras(R.id.orderFragment, result, TransitionUtils.getDefaultTransition());
                                return;
                            }
                        }

                        if (ConfirmFlags.getBoolean(App.getPreferences(parent.getContext()), "taxometr_block")) {
                            Toast.makeText(parent.getContext(), R.string.only_order_taximeter_allowed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (checkServiceReady()) {
                            RateChooseDialogFragment.showRateChooser(this, service);
                        }
                    }
                    break;
                case "exit":
                    exit();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The subscriptions go through runOnActivity, so none are made when the fragment is not in
        // a BaseActivity. This block runs on every resume, after onPause has released the
        // EventManager.
        runOnActivity(() -> {
            eventReceiver.subscribe("SkatServiceState", 1, new EventReceiver.ResultListener() {
                @Override
                public void onResult(int resultCode, Bundle resultData) {
                    menuAdapter.setBusy(resultData.getBoolean("isBusy"));
                }
            });

            eventReceiver.subscribe("SkatServiceState", 2, new EventReceiver.ResultListener() {
                @Override
                public void onResult(int resultCode, Bundle resultData) {
                    menuAdapter.setUnreadAdsCount(resultData.getInt("adsCount"));
                }
            });

            eventReceiver.subscribe("SkatServiceState", 4, new EventReceiver.ResultListener() {
                @Override
                public void onResult(int resultCode, Bundle resultData) {
                    // The class loader is set so "activeOrder" can be read back as an Order; the
                    // taximeter flag is on only while one is present.
                    resultData.setClassLoader(Order.class.getClassLoader());
                    final Order order = resultData.getParcelable("activeOrder");
                    menuAdapter.setTaxometrActive(order != null);
                }
            });

            eventReceiver.subscribe("SkatServiceState", 6, new EventReceiver.ResultListener() {
                @Override
                public void onResult(int resultCode, Bundle resultData) {
                    menuAdapter.setReservedOrdersCount(resultData.getInt("preOrdersCount"));
                }
            });

            eventReceiver.subscribe("SkatServiceState", 8, new EventReceiver.ResultListener() {
                @Override
                public void onResult(int resultCode, Bundle resultData) {
                    // Any exception is dropped, including the NullPointerException thrown when
                    // onPause has already cleared service.
                    try {
                        service.onSessionStarted();
                    } catch (Exception ignored) {
                    }
                }
            });
        });
    }
}
