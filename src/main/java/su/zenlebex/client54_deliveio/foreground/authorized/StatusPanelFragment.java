/*
 * Runs the authorized main screen. It inflates the status layout with four child panel fragments
 * and menu buttons, binds a ServiceCallback to the service, and turns service events into panel
 * updates, navigation and dialogs. The lifecycle sets the order. onCreateView makes the
 * main-thread handler, then the panels, then the callback. onServiceReady marks the UI visible and
 * registers the callback. onResume subscribes to SkatServiceState events, syncs navigation and,
 * unless allow_no_gps is "1", watches GPS provider changes. onPause removes the receiver, clears
 * the visibility flag and unregisters the callback. Dialog state lives in taximeterDialog, which
 * is reused across shows, and in sessionDialogShown, which lets only one session confirmation be
 * open at a time.
 */
package su.zenlebex.client54_deliveio.foreground.authorized;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.common.base.Joiner;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import app.ui.fragment.ActiveOrderPanelFragment;
import app.ui.fragment.BottomStatusFragment;
import app.ui.fragment.InAppNotificationsFragment;
import app.ui.fragment.TopStatusPanelFragment;

import app.util2.AppUtils;
import app.util2.LogUtils;
import app.util2.TransitionUtils;
import app.util2.PhotoReportDialogUtils;

import currency.CurrencyFormat;
import errorreport.ErrorReportDialog;
import profile.ProfileSelectDialog;
import transform.UserPhotoTransformation;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.foreground.MainActivity;
import su.zenlebex.client54_deliveio.foreground.authorized.assignedOrders.AssignedOrdersFragment;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.messages.GlobalChatChannelFragment;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.messages.GlobalChatWriteFragment;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.preferences.PreferencesFragment;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenuAdvanced.photo_report.PhotoReportFragment;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.User;
import su.zenlebex.client54_deliveio.service.StatusCallback;

public class StatusPanelFragment extends BaseFragment {

    View rootView;
    TopStatusPanelFragment topStatusPanel;
    BottomStatusFragment bottomStatusPanel;
    ActiveOrderPanelFragment activeOrdersPanel;
    InAppNotificationsFragment inAppNotificationsPanel;
    private User user;
    private OrderActionHandler navigationHelper;
    /**
     * Bound to the main looper in onCreateView. ServiceCallback posts all its work here, so the
     * field is null until the view has been created.
     */
    Handler uiHandler;

    /**
     * Replaced on each onCreateView. The instance registered in onServiceReady is the one passed
     * to unregisterStatusCallback in onPause.
     */
    StatusCallback.StatusCallbackStub serviceCallback;
    /**
     * Built on the first ask and then kept. Later asks show the same dialog again instead of
     * building another one.
     */
    AlertDialog taximeterDialog;
    /**
     * Set to true once showConfirmMessage has shown its dialog. The dialog's cancel listener and
     * both of its buttons set it back to false.
     */
    private boolean sessionDialogShown = false;

    /**
     * Driven by state event 11 in onResume: showAskDialog true calls this method, and false calls
     * dismissTaximeterDialog.
     */
    private void showStartTaximeterDialog() {
        if (taximeterDialog == null) {
            taximeterDialog = new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.confirmation)
                    .setMessage(Joiner.on('\n').join(getString(R.string.start_taximeter_notification), getString(R.string.start_taximeter_confirm)))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        if (checkServiceReady()) {
                            try {
                                // The current order is fetched when the button is clicked, not
                                // when the dialog is built. With no current order, no taximeter is
                                // started.
                                final Order order = service.getCurrentOrder();
                                if (order != null) {
                                    service.startOrderTaximeter(order.getId());
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                // The exception text is shown to the user as a short toast as well
                                // as logged.
                                Toast.makeText(requireContext(), e.toString(), Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.no, (dialog, which) -> {
                        if (checkServiceReady()) {
                            try {
                                // "No" only calls suppressTaximeterAsk. Unlike the neutral button,
                                // it does not store cfrmNotStartedTaximeter.
                                service.suppressTaximeterAsk();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(R.string.do_not_ask, (dialog, which) -> {
                        // commit writes synchronously, so the choice is stored before the ask is
                        // suppressed.
                        prefs.edit().putBoolean("cfrmNotStartedTaximeter", false).commit();
                        if (checkServiceReady()) {
                            try {
                                service.suppressTaximeterAsk();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else if (!taximeterDialog.isShowing()) {
            taximeterDialog.show();
        }
    }

    private void syncNavigation() {
        // handleIntent gets the first chance. Only when it returns false, and both the service and
        // the view exist, is openOrderRequest asked to navigate.
        if (!navigationHelper.handleIntent(getNavController())) {
            if (service != null && rootView != null) {
                navigationHelper.openOrderRequest(service, getNavController());
            }
        }
    }

    /**
     * Dismisses the dialog but keeps the instance, so the next ask event can show it again.
     */
    private void dismissTaximeterDialog() {
        if (taximeterDialog != null) {
            taximeterDialog.dismiss();
        }
    }

    public void showStartSessionConfirm(String tarifName, Double price) {
        String msg = AppUtils.getString(R.string.start_session_confirm);
        // A blank tariff name gives the plain start_session_confirm text. Otherwise
        // start_session_confirm_with_data is filled with the name and price, using English number
        // formatting whatever the device locale is.
        if (!AppUtils.isBlank(tarifName)) {
            msg = String.format(Locale.ENGLISH, AppUtils.getString(R.string.start_session_confirm_with_data), tarifName, price);
        }
        showConfirmMessage(msg);
    }

    public void showSessionAsk(String tarifName, Double price, int duration) {
        String msg = AppUtils.getString(R.string.session_ask) + "\n" +
                String.format(Locale.ENGLISH, AppUtils.getString(R.string.session_name), tarifName);
        // A price of exactly 0 leaves only the ask line and the name line. The duration and price
        // lines are added only for a nonzero price.
        if (price != 0) {
            msg += "\n" + String.format(Locale.ENGLISH, AppUtils.getString(R.string.session_duration),
                    String.format(Locale.ENGLISH, "%d:%02d:%02d", (int) (duration / 1440), (int) (duration % 1440 / 60), (int) (duration % 60)));
            msg += "\n" + String.format(Locale.ENGLISH, AppUtils.getString(R.string.session_price), price);
        }
        this.showConfirmMessage(msg);
    }

    public void showSessionBillingAsk(String tarifName, Double price, Date billingDate) {
        String msg = AppUtils.getString(R.string.session_ask) + "\n" +
                String.format(Locale.ENGLISH, AppUtils.getString(R.string.session_name), tarifName);

        if (price != 0) {
            // billingDate is passed as a Date object, so the session_billing_date format string
            // decides how it is printed.
            msg += "\n" + String.format(Locale.ENGLISH, AppUtils.getString(R.string.session_billing_date), billingDate);
            msg += "\n" + String.format(Locale.ENGLISH, AppUtils.getString(R.string.session_price), price);
        }

        this.showConfirmMessage(msg);
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        // Before onCreateView there is no callback yet; onResume binds again once it exists.
        if (service != null && serviceCallback != null) {
            try {
                // setUiVisible(true) is paired with setUiVisible(false) in onPause.
                // requestAssignedOrders runs only after the callback is registered, so replies can
                // reach it.
                service.setUiVisible(true);
                service.registerStatusCallback(serviceCallback);
                service.requestAssignedOrders();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void checkGpsAccess() {
        LogUtils.logDebug("StatusPanelFragment", "Checking GPS access");
        // Before onCreateView, or after the view is gone, rootView is null and the check does
        // nothing.
        if (rootView != null) {
            final LocationManager lm = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
            final boolean enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            LinearLayout gpsDisabledLayout = rootView.findViewById(R.id.gpsDisabled);
            if (gpsDisabledLayout != null) {
                // The warning layout is GONE while the GPS provider is enabled and VISIBLE while
                // it is off. Its button opens the location settings.
                gpsDisabledLayout.setVisibility(enabled ? View.GONE : View.VISIBLE);
            }
        }
    }

    public void createServiceCallback() {
        // ServiceCallback reads uiHandler and the panel fields, so this is called only after both
        // have been set in onCreateView.
        serviceCallback = new ServiceCallback(this);
    }

    /**
     * Returns null when there is no primary navigation fragment.
     */
    protected NavController getNavController() {
        // The controller is resolved from the child manager's primary navigation fragment, so
        // navigation stays inside this fragment's own hierarchy.
        Fragment activeFragment = getChildFragmentManager().getPrimaryNavigationFragment();
        if (activeFragment == null) {
            return null;
        }
        return NavHostFragment.findNavController(activeFragment);
    }

    public void openAssignedOrders() {
        closeDrawer();
        if (activity instanceof MainActivity) {
            // Navigation is skipped when the current panel is already the target, so repeated taps
            // do not push duplicate entries. The screen opens with page set to 0.
            if (!(((MainActivity) activity).getCurrentPanelFragment() instanceof AssignedOrdersFragment)) {
                final Bundle args = new Bundle();
                args.putInt("page", 0);
                getNavController().navigate(R.id.assignedOrdersFragment, args, TransitionUtils.getDefaultTransition());
            }
        }
    }

    public void openMainMenu() {
        closeDrawer();
        if (activity instanceof MainActivity) {
            if (!(((MainActivity) activity).getCurrentPanelFragment() instanceof MainMenuFragment)) {
                getNavController().navigate(R.id.mainMenuFragment, null, TransitionUtils.getDefaultTransition());
            }
        }
    }

    public void openGlobalChat() {
        closeDrawer();
        if (activity instanceof MainActivity) {
            Fragment frg = ((MainActivity) activity).getCurrentPanelFragment();
            // Both chat screens count as already open, so tapping from the write screen does not
            // push the channel screen over it.
            if (!(frg instanceof GlobalChatChannelFragment) &&
                    !(frg instanceof GlobalChatWriteFragment)) {
                getNavController().navigate(R.id.globalChatChannelFragment, null, TransitionUtils.getDefaultTransition());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host activity to be MainActivity. Any other host throws
        // ClassCastException here.
        navigationHelper = new OrderActionHandler((MainActivity) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_status_panel, container, false);

        // The handler must exist before the callback is created, because every ServiceCallback
        // method posts through it.
        uiHandler = new Handler(requireContext().getMainLooper());

        initStatusPanels();
        createServiceCallback();

        String versionName;
        try {
            // A NameNotFoundException leaves versionName null. The text view is then hidden in the
            // next step.
            versionName = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = null;
        }

        TextView versionText = rootView.findViewById(R.id.appVersionText);
        if (AppUtils.isBlank(versionName)) {
            // INVISIBLE rather than GONE keeps the space the version text would take in the
            // layout.
            versionText.setVisibility(View.INVISIBLE);
        } else {
            versionText.setText(versionName);
        }

        ((Button) rootView.findViewById(R.id.navigationMenuButton)).setOnClickListener(view ->
                openMainMenu()
        );

        ((Button) rootView.findViewById(R.id.navigationMenuAssignedOrdersButton)).setOnClickListener(view ->
                openAssignedOrders()
        );

        ((Button) rootView.findViewById(R.id.navigationMenuMessagingButton)).setOnClickListener(view ->
                openGlobalChat()
        );

        ((Button) rootView.findViewById(R.id.navigationMenuSettingsButton)).setOnClickListener(view ->
                openPreferences()
        );

        ((Button) rootView.findViewById(R.id.exitButton)).setOnClickListener(view ->
                exitApp2()
        );

        ((Button) rootView.findViewById(R.id.gpsEnableButton)).setOnClickListener(view ->
                openLocationSettings()
        );

        ((Button) rootView.findViewById(R.id.navigationMenuErrorReportButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The error report dialog is attached to the child fragment manager, so it is tied
                // to this fragment's lifecycle.
                ErrorReportDialog.show(getChildFragmentManager());
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. This happens when allow_no_gps is "1", because onResume then skips
            // registration.
            requireContext().unregisterReceiver(gpsStateReceiver);
        } catch (IllegalArgumentException ignored) {
        }

        // service may still be null if it never connected, so NullPointerException is caught
        // alongside RemoteException. This undoes the visibility flag and listener registration
        // from onServiceReady.
        try {
            service.setUiVisible(false);
            service.unregisterStatusCallback(serviceCallback);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnActivity(() -> {
            eventReceiver.subscribe("SkatServiceState", 1, (resultCode, data) -> {
                // State event 1 carries the isBusy and isSystemBusy flags for the top panel's busy
                // indicators.
                topStatusPanel.updateBusyIndicators(data.getBoolean("isBusy"), data.getBoolean("isSystemBusy"));
            });

            eventReceiver.subscribe("SkatServiceState", 3, (resultCode, data) -> {
                // profileChangeEnabled defaults to false when the key is missing, which leaves the
                // profile button disabled.
                updateProfileButton(data.getString("profileName"), data.getBoolean("profileChangeEnabled", false));
            });

            // The dialog code calls requireContext. An IllegalStateException from a detached
            // fragment is swallowed, and the ask is skipped.
            eventReceiver.subscribe("SkatServiceState", 11, (resultCode, data) -> {
                try {
                    if (data.getBoolean("showAskDialog", false)) {
                        showStartTaximeterDialog();
                    } else {
                        dismissTaximeterDialog();
                    }
                } catch (IllegalStateException ignored) {
                }
            });

            eventReceiver.subscribe("SkatServiceState", 9, (resultCode, data) -> {
                // The User class loader must be set before getParcelable can unmarshal the
                // parcelable User from the Bundle.
                data.setClassLoader(User.class.getClassLoader());
                final User u = data.getParcelable("user");
                if (u != null) {
                    try {
                        updateUserInfo(u);
                    } catch (IllegalStateException ignored) {
                    }
                }
            });

            eventReceiver.subscribe("SkatServiceState", 13, (resultCode, data) -> {
                // A photo report dialog appears only when ask is true and the photo report screen
                // is not already the current panel.
                if (data.getBoolean("ask") &&
                        activity instanceof MainActivity &&
                        !(((MainActivity) activity).getCurrentPanelFragment() instanceof PhotoReportFragment)) {
                    String rejectMessage = data.getString("rejectMessage");
                    try {
                        PhotoReportDialogUtils.showPhotoReportDialog(getChildFragmentManager().getPrimaryNavigationFragment(), rejectMessage);
                    } catch (IllegalStateException ignored) {
                    }
                }
            });

            // Runs inside the same block after the subscriptions, so the navigation and the state
            // requests below happen with all handlers in place.
            syncNavigation();

            if (service != null) {
                try {
                    // refreshState and broadcastProfile are requested only after the subscriptions
                    // above exist, so any events they cause reach the handlers.
                    service.refreshState();
                    service.broadcastProfile();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        resetActivityState();

        // allow_no_gps defaults to "0". Only the value "1" skips both the GPS check and the
        // provider-change receiver.
        if (!Objects.equals(prefs.getString("allow_no_gps", "0"), "1")) {
            this.checkGpsAccess();
            try {
                requireContext().registerReceiver(gpsStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    public void openPreferences() {
        closeDrawer();
        if (activity instanceof MainActivity) {
            if (!(((MainActivity) activity).getCurrentPanelFragment() instanceof PreferencesFragment)) {
                getNavController().navigate(R.id.preferencesFragment, null, TransitionUtils.getDefaultTransition());
            }
        }
    }

    public void onProfileButtonClicked() {
        closeDrawer();
        openRegionSelection();
    }

    public void exitApp2() {
        MainMenuFragment.showExitDialog(this);
    }

    public void openLocationSettings() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public void openRegionSelection() {
        if (checkServiceReady()) {
            try {
                final FragmentManager fm = getChildFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();
                // The profiles returned by the service are copied into an ArrayList for
                // newInstance. The dialog is added to the child manager under the tag "region".
                ft.add(ProfileSelectDialog.newInstance(new ArrayList<>(service.getProfiles())), "region");
                ft.commit();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateProfileButton(String profileName, boolean enabled) {
        final Button button = rootView.findViewById(R.id.navigationMenuProfileButton);
        if (button != null) {
            // The click listener is attached again on every update and points to the region
            // selection dialog.
            button.setText(profileName);
            button.setEnabled(enabled);
            // The button is shown if a name is given or if changing is enabled. For example, a
            // null name with enabled false hides it, while a null name with enabled true shows an
            // empty enabled button.
            button.setVisibility(profileName != null || enabled ? View.VISIBLE : View.GONE);
            button.setOnClickListener(view -> onProfileButtonClicked());
        }
    }

    public void updateUserInfo(User user) {
        this.user = user;
        if (topStatusPanel != null) {
            // A null user or a null balance shows 0.0 in the top panel.
            topStatusPanel.setBalance(user == null || user.getBalance() == null ? 0.0 : this.user.getBalance());
        }

        if (rootView != null) {
            TextView userCode = rootView.findViewById(R.id.navigationUserCodeText);
            if (user != null && userCode != null) {
                userCode.setText(this.user.getCode());
            }


            final LinearLayout userLayout = rootView.findViewById(R.id.navigationUserLayout);
            final TextView userName = rootView.findViewById(R.id.navigationUserNameText);
            if (userName != null) {
                userName.setText(this.user != null ? this.user.getName() : null);
                // The user block is GONE when the name text is empty, including when the user is
                // null.
                userLayout.setVisibility(AppUtils.isEmptyCharSequence(userName.getText()) ? View.GONE : View.VISIBLE);
            }

            final ImageView userImage = rootView.findViewById(R.id.navigationUserImage);
            if (userImage != null) {
                // The photo is loaded with Picasso through UserPhotoTransformation, and the
                // launcher icon is shown until it arrives. Without a photo, the image view is
                // GONE.
                if (this.user.hasPhoto()) {
                    Picasso.get()
                            .load(this.user.getPhoto())
                            .transform(new UserPhotoTransformation())
                            .placeholder(R.mipmap.ic_launcher)
                            .into(userImage);
                }
                userImage.setVisibility(this.user.hasPhoto() ? View.VISIBLE : View.GONE);
            }

            final TextView priorityText = rootView.findViewById(R.id.navigationUserPriorityText);
            if (priorityText != null) {
                priorityText.setText(this.user != null && this.user.getPriority() != null ? CurrencyFormat.formatDouble(requireContext(), this.user.getPriority(), false) : "");
            }
            // The showpriority preference defaults to "0". The priority row is shown only for "1"
            // and only when the user has a priority.
            final boolean showPriority = Objects.equals(prefs.getString("showpriority", "0"), "1");
            final LinearLayout priorityLayout = rootView.findViewById(R.id.navigationUserPriorityLayout);
            if (priorityLayout != null) {
                priorityLayout.setVisibility(showPriority && this.user != null && this.user.getPriority() != null ? View.VISIBLE : View.GONE);
            }

            final TextView bonusText = rootView.findViewById(R.id.navigationUserBonusText);
            if (bonusText != null) {
                bonusText.setText(this.user != null && this.user.getBonusBalance() != null ? CurrencyFormat.formatDouble(requireContext(), this.user.getBonusBalance(), false) : "");
            }
            final LinearLayout bonusLayout = rootView.findViewById(R.id.navigationUserBonusLayout);
            if (bonusLayout != null) {
                // Unlike priority, the bonus row depends only on a non-null bonus balance and has
                // no preference switch.
                bonusLayout.setVisibility(this.user != null && this.user.getBonusBalance() != null ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * All four panels go into one transaction. A panel is created and added only when findFragmentById
     * gives null for its container id; otherwise the existing instance is kept in the field.
     */
    protected void initStatusPanels() {
        final FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        topStatusPanel = (TopStatusPanelFragment) fm.findFragmentById(R.id.topStatusPanel);
        if (topStatusPanel == null) {
            topStatusPanel = TopStatusPanelFragment.newInstance();
            ft.add(R.id.topStatusPanel, topStatusPanel);
            // The known balance is copied only into a newly created panel. A panel reused from the
            // fragment manager keeps whatever it already shows.
            if (user != null) {
                topStatusPanel.setBalance(user.getBalance());
            }
        }

        bottomStatusPanel = (BottomStatusFragment) fm.findFragmentById(R.id.bottomStatusPanel);
        if (bottomStatusPanel == null) {
            bottomStatusPanel = BottomStatusFragment.newInstance();
            ft.add(R.id.bottomStatusPanel, bottomStatusPanel);
        }

        activeOrdersPanel = (ActiveOrderPanelFragment) fm.findFragmentById(R.id.activeOrders);
        if (activeOrdersPanel == null) {
            activeOrdersPanel = ActiveOrderPanelFragment.newInstance();
            ft.add(R.id.activeOrders, activeOrdersPanel);
        }

        inAppNotificationsPanel = (InAppNotificationsFragment) fm.findFragmentById(R.id.inAppNotifications);
        if (inAppNotificationsPanel == null) {
            inAppNotificationsPanel = InAppNotificationsFragment.newInstance();
            ft.add(R.id.inAppNotifications, inAppNotificationsPanel);
        }

        // commit schedules the transaction instead of running it at once, but the fields already
        // point at the panel instances before they attach.
        ft.commit();
    }

    public void showLoginDialog() {
        Dialog loginDialog = new Dialog(requireContext());
        loginDialog.setContentView(R.layout.dialog_login);
        loginDialog.setTitle(R.string.auth);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = loginDialog.getWindow();
        // Fails fast with NullPointerException if the dialog has no window to resize.
        Objects.requireNonNull(window);
        lp.copyFrom(window.getAttributes());
        // The copied window attributes are widened to MATCH_PARENT in both directions, so the
        // login dialog fills the screen.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        ((Button) loginDialog.findViewById(R.id.loginOkButton)).setOnClickListener(view -> {
            // Login is sent with the typed text, and the dialog is dismissed only when the service
            // is ready.
            if (checkServiceReady()) {
                EditText loginText = loginDialog.findViewById(R.id.loginEdit);
                EditText passwordText = loginDialog.findViewById(R.id.passwordEdit);
                try {
                    service.login(loginText.getText().toString(), passwordText.getText().toString());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                loginDialog.dismiss();
            }
        });

        ((Button) loginDialog.findViewById(R.id.loginExitButton)).setOnClickListener(view ->
                exitApp()
        );

        ((Button) loginDialog.findViewById(R.id.loginSettingsButton)).setOnClickListener(view -> {
            // commit stores the cleared sid synchronously before navigating to the preferences
            // screen.
            App.getPreferences(requireContext()).edit().putString("sid", "").commit();
            navController.navigate(R.id.preferencesFragment);
            loginDialog.dismiss();
        });

        loginDialog.show();
    }

    /**
     * A request that arrives while a confirmation is showing is dropped, not queued. Cancel, "no"
     * and "yes" clear the flag; "yes" sends "$SESSION_INIT" only when the service is ready.
     */
    public void showConfirmMessage(String message) {
        if (sessionDialogShown) {
            return;
        }
        AlertDialog.Builder dlg = new AlertDialog.Builder(requireContext());
        dlg.setMessage(message)
                .setCancelable(true)
                .setOnCancelListener(dialog -> sessionDialogShown = false)
                .setPositiveButton(R.string.yes, (dialog, id) -> {
                    sessionDialogShown = false;
                    if (checkServiceReady()) {
                        try {
                            service.sendCommand("$SESSION_INIT");
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.no, (dialog, id) -> {
                    sessionDialogShown = false;
                });
        dlg.create().show();
        // The flag is set after show. The listeners that reset it run later on user action, so
        // they always see it as true.
        sessionDialogShown = true;
    }

    private final BroadcastReceiver gpsStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each provider change broadcast runs the same check as onResume, so the warning
            // follows GPS being switched on or off while the screen is shown.
            checkGpsAccess();
        }
    };

}
