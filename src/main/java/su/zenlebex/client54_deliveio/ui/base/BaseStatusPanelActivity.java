/*
 * Base activity that places a subclass layout inside a shared frame with top and bottom status
 * panels, an active-orders panel and a navigation drawer. onCreate inflates the layouts, creates
 * the panels, builds a StatusCallback and attaches the panels. onResume binds to the service, and
 * onPause reports the UI as hidden and unbinds. Once the service connects, the callback is
 * registered, and service events are posted through uiHandler to methods here such as
 * setTopPanelCounter, showUserInfo and the session dialogs. Drawer handlers switch screens, and
 * dialogs send login, profile, alert and session commands back to the service.
 */
package su.zenlebex.client54_deliveio.ui.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.prefs.PrefKeys;
import su.zenlebex.client54_deliveio.prefs.PrefKeys2;
import su.zenlebex.client54_deliveio.model.Profile;
import su.zenlebex.client54_deliveio.model.User;
import su.zenlebex.client54_deliveio.service.ServiceCallbacks;
import su.zenlebex.client54_deliveio.ui.chat.global.GlobalChatActivity;
import su.zenlebex.client54_deliveio.ui.menu.MainMenuActivity;
import su.zenlebex.client54_deliveio.ui.orders.AssignedOrdersActivity;
import su.zenlebex.client54_deliveio.ui.orders.PreOrdersActivity;
import su.zenlebex.client54_deliveio.ui.settings.PreferencesActivity;
import su.zenlebex.client54_deliveio.util.StringUtils;
import su.zenlebex.client54_deliveio.util.ViewUtils;

public abstract class BaseStatusPanelActivity extends BaseActivity {

    /**
     * Guards showSessionConfirm so that a second confirmation is not stacked while one is showing.
     * It is set right after the dialog is shown and cleared by either of its buttons.
     */
    private boolean sessionDialogOpen = false;
    /**
     * Last user passed to showUserInfo, which may be null.
     */
    private User currentUser;
    /**
     * Created in onCreate. The runnables posted by StatusCallback reach these panels through the
     * package-visible fields, some directly (topStatusPanel.setIndex and setText) rather than
     * through the methods below.
     */
    TopStatusPanel topStatusPanel;
    BottomStatusPanel bottomStatusPanel;
    ActiveOrdersPanel activeOrdersPanel;
    /**
     * Built in onCreate by initServiceCallback, registered with the service on connect and
     * unregistered on disconnect.
     */
    ServiceCallbacks.ServiceCallbackStub serviceCallback;
    /**
     * Handler on the main looper. StatusCallback posts every service event here, so the UI methods
     * of this class run on the main thread.
     */
    Handler uiHandler;

    /**
     * The dialog is non-cancelable. "Yes" only opens the system location settings. "No" calls
     * exit() unless the WORK_WITHOUT_GPS preference allows working without GPS.
     */
    final void showEnableGpsDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.enable_gps_confirm)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {

                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                    }
                });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {

                // A missing preference reads as "0", so by default declining ends in exit(). Any
                // other stored value lets the user continue without GPS.
                if (Objects.equals(App.getPreferences().getString(PrefKeys2.WORK_WITHOUT_GPS, "0"), "0")) {

                    exit();
                }
            }
        });

        builder.create().show();
    }

    /**
     * Регистрируем обработчик событий сервиса и показываем активные заказы
     */
    @Override
    protected void onServiceConnected2() {

        super.onServiceConnected2();

        // service can still be null here, in which case neither the callback nor the orders panel
        // is touched.
        if (service == null) {
            return;
        }

        try {

            // The callback is registered first so that later service events reach this activity.
            // The panel is then filled with the orders the service already holds, so it does not
            // stay empty until the next event.
            service.registerCallback(serviceCallback);
            activeOrdersPanel.update(service.getActiveOrders(), false, false);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceDisconnected2() {

        super.onServiceDisconnected2();

        if (service == null) {
            return;
        }

        try {

            // Stops the service from posting to this activity's callback. A RemoteException here
            // is ignored.
            service.unregisterCallback(serviceCallback);

        } catch (RemoteException e) {
        }
    }

    /**
     * onCreate calls this before onResume binds to the service, so serviceCallback is already set
     * when onServiceConnected2 registers it.
     */
    public void initServiceCallback() {

        serviceCallback = new StatusCallback(this);
    }

    /**
     * Закрываем боковое меню
     */
    public void closeNavigationDrawer() {

        // The window root is the DrawerLayout. Locking it closed forces the drawer shut even if it
        // is open.
        DrawerLayout drawerLayout = findViewById(R.id.window);

        //noinspection WrongConstant
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // 0 is DrawerLayout.LOCK_MODE_UNLOCKED. Without this line the drawer would stay locked
        // closed and could not be swiped open again.
        drawerLayout.setDrawerLockMode(0);
    }

    /**
     * Layout resource each subclass supplies. onCreate inflates it into the baseActivityContent
     * frame under the shared panels.
     */
    protected abstract int getContentLayoutId();

    /**
     * Empty hook for subclasses. OrdersCountRunnable calls it on the main thread when the service
     * reports an order count.
     */
    public void onOrdersCountChanged(@SuppressWarnings("unused") int value) {
    }

    /**
     * Обновление состояния главной панели
     */
    protected void setPanelState(final boolean display, final int counter, final int mode) {

        // Reached from PanelStateRunnable when the service reports onPanelStateChanged, updating
        // display, counter and mode in one call.
        topStatusPanel.setState(display, counter, mode);
    }

    /**
     * Задаем видимость главной панели
     *
     * @param visible видимость
     */
    public void setTopPanelVisible(final boolean visible) {

        topStatusPanel.setVisible(visible);
    }

    public void setProfileButton(final String buttonText, final boolean enabled) {

        // The button may be absent from the current layout, in which case the update is skipped.
        @SuppressLint("CutPasteId") final Button button = findViewById(R.id.navigationMenuProfileButton);

        if (button != null) {
            button.setText(buttonText);
            button.setEnabled(enabled);
        }
    }

    /**
     * Показываем информацию о пользователе в главном меню
     */
    public void showUserInfo(final User user) {

        currentUser = user;

        // Each view is looked up and null-checked separately because a layout may lack some of
        // them. The name row is hidden whenever its text ends up empty, for example for a null
        // user.
        final TextView userCodeText = findViewById(R.id.navigationUserCodeText);

        if (currentUser != null && userCodeText != null) {

            userCodeText.setText(currentUser.getCode());
        }

        @SuppressLint("CutPasteId") final TextView userNameText = findViewById(R.id.navigationUserNameText);

        if (userNameText != null) {

            userNameText.setText(currentUser != null ? currentUser.getName() : null);
            userNameText.setVisibility(StringUtils.isEmpty(userNameText.getText()) ? View.GONE : View.VISIBLE);
        }

        final TextView userPriorityText = findViewById(R.id.navigationUserPriorityText);

        if (userPriorityText != null) {

            // Priority is shown as its decimal string, or left blank when the user or the priority
            // is null. The priority row below is hidden in those same cases.
            userPriorityText.setText(currentUser != null && currentUser.getPriority() != null ? String.valueOf(currentUser.getPriority()) : "");
        }

        final LinearLayout userPriorityLayout = findViewById(R.id.navigationUserPriorityLayout);

        if (userPriorityLayout != null) {

            userPriorityLayout.setVisibility(currentUser == null || currentUser.getPriority() == null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Подсоединение панелей состояния и панели активных заказов
     */
    protected void attachStatusPanels() {

        // Called once from onCreate, after the three panel fragments exist. Each fragment goes
        // into its own container view of the base layout.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.p(R.id.topStatusPanelContainer, topStatusPanel);
        transaction.p(R.id.bottomStatusPanelContainer, bottomStatusPanel);
        transaction.p(R.id.activeOrdersContent, activeOrdersPanel);
        transaction.h();
    }

    /**
     * Задаем значение счетчика в главной панели
     */
    public void setTopPanelCounter(final int value) {

        topStatusPanel.setCounter(value);
    }

    /**
     * Задаем режим главной панели
     */
    public void setTopPanelMode(final int value) {

        topStatusPanel.setMode(value);
    }

    /**
     * Обработка нажатия на кнопку оповещения
     */
    public void handleAlertButtonClick(@SuppressWarnings("UnusedParameters") View view) {

        // The panel reacts before the service check, so the button responds on screen even without
        // a service. The alert itself is sent only when checkServiceRunning passes, and a
        // RemoteException is ignored.
        topStatusPanel.onAlertButtonClick();

        if (!checkServiceRunning()) {
            return;
        }

        try {
            service.sendAlert();
        } catch (RemoteException e) {
        }
    }

    /**
     * Обработка нажатия на кнопку назначенных заказов (открываем первую вкладку)
     */
    public void handleAssignedOrders(@SuppressWarnings("UnusedParameters") View view) {

        closeNavigationDrawer();

        // When already on the assigned-orders screen, switches to tab 0 in place instead of
        // stacking another copy. Otherwise it starts that screen with the "page" extra set to 0.
        if (this instanceof AssignedOrdersActivity) {

            ((AssignedOrdersActivity) this).selectPage(0);

        } else {

            Intent intent = new Intent(this, AssignedOrdersActivity.class);
            intent.putExtra("page", 0);
            this.startActivity(intent);
        }
    }

    /**
     * Обработка нажатия на кнопку назначенных предзаказов (открываем вторую вкладку)
     */
    public void handleAssignedPreOrders(@SuppressWarnings("UnusedParameters") View view) {

        // Same routing as handleAssignedOrders, but for tab 1.
        if (this instanceof AssignedOrdersActivity) {

            ((AssignedOrdersActivity) this).selectPage(1);

        } else {

            Intent intent = new Intent(this, AssignedOrdersActivity.class);
            intent.putExtra("page", 1);
            this.startActivity(intent);
        }
    }

    /**
     * Обработчик нажатия на кнопку чата в боковом меню
     */
    public void handleNavigationChatClick(@SuppressWarnings("UnusedParameters") View view) {

        closeNavigationDrawer();

        // The early return avoids starting a second chat screen on top of the current one. The
        // drawer is closed either way.
        if (this instanceof GlobalChatActivity) {
            return;
        }

        Intent intent = new Intent(this, GlobalChatActivity.class);
        this.startActivity(intent);
    }

    /**
     * Обработчик нажатия на кнопку главного меню в боковом меню
     */
    public void handleNavigationMainMenuClick(@SuppressWarnings("UnusedParameters") View view) {

        closeNavigationDrawer();

        // Same early return as the chat handler, for the main menu screen.
        if (this instanceof MainMenuActivity) {
            return;
        }

        Intent intent = new Intent(this, MainMenuActivity.class);
        this.startActivity(intent);
    }

    /**
     * Обработчик нажатия на кнопку профиля в боковом меню
     */
    public void handleNavigationProfileClick(View view) {

        closeNavigationDrawer();

        // Closes the drawer, then shows the same profile list as handleProfileSelect.
        handleProfileSelect(view);
    }

    /**
     * Обработчик нажатия на кнопку настроек в боковом меню
     */
    public void handleNavigationSettingsClick(@SuppressWarnings("UnusedParameters") View view) {

        closeNavigationDrawer();

        Intent intent = new Intent(this, PreferencesActivity.class);
        this.startActivity(intent);
    }

    /**
     * Обработка нажатия на кнопку "Предзаказы"
     */
    public void handlePreOrders(@SuppressWarnings("UnusedParameters") View view) {

        // Nothing happens when already on the pre-orders screen.
        if (this instanceof PreOrdersActivity) {
            return;
        }

        Intent intent = new Intent(this, PreOrdersActivity.class);
        this.startActivity(intent);
    }

    /**
     * Отображаем список профилей для выбора
     */
    public void handleProfileSelect(@SuppressWarnings("unused") final View view) {

        // Without a running service there is no profile list, so no dialog is shown.
        if (!checkServiceRunning()) {
            return;
        }

        try {

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.available_profiles);

            // items[i] is built from profiles.get(i), so the index passed to the click listener
            // maps straight back to the same profile in this list.
            final List<Profile> profiles = service.getProfiles();
            final int n = profiles.size();

            final String[] items = new String[n];

            for (int i = 0; i < n; i++) {

                final Profile profile = profiles.get(i);

                if (profile.getDistance() != null) {
                    // Distance is divided by 1000 and shown with three decimals in the default
                    // locale. For example, 2345 becomes "Name (2.345 …)" followed by the short
                    // kilometre label.
                    items[i] = String.format(Locale.getDefault(), "%s (%.3f %s)", profile.getName(), (profile.getDistance().doubleValue() / 1000.0), getResources().getString(R.string.kilometers_short));

                } else {

                    // A null distance prints "?" in place of the number.
                    items[i] = String.format("%s (? %s)", profile.getName(), getResources().getString(R.string.kilometers_short));
                }
            }

            builder.setItems(items, new DialogInterface.OnClickListener() {

                public void onClick(@SuppressWarnings("unused") DialogInterface dialogInterface, final int index) {

                    try {

                        // The id is picked from the list fetched when the dialog was built. Remote
                        // and null-pointer failures are ignored without feedback to the user.
                        service.selectProfile(profiles.get(index).getId());

                    } catch (RemoteException | NullPointerException e) {
                    }
                }
            });

            builder.create().show();

        } catch (RemoteException e) {

            // A RemoteException from getProfiles aborts before any dialog is shown.
            e.printStackTrace();
        }
    }

    /**
     * Задаем информацию для нижней строки состояния
     */
    public void updateBottomPanel(final int resourceId, final int imageResourceId, final boolean blinkImage, final String subject) {

        // Reached on the main thread through BottomPanelRunnable when the service reports
        // onBottomPanelChanged.
        bottomStatusPanel.update(resourceId, imageResourceId, subject);
    }

    /**
     * Диалог логина
     */
    public void showLoginDialog() {

        // The dialog window is made to fill the screen by copying its current attributes and
        // overriding the width and height before applying them back.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_login);
        dialog.setTitle(R.string.auth);
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        //noinspection ConstantConditions
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        //noinspection ConstantConditions
        dialog.getWindow().setAttributes(lp);

        final Button buttonOk = dialog.findViewById(R.id.loginOkButton);
        buttonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                final EditText eText1 = dialog.findViewById(R.id.loginEdit);
                final EditText eText2 = dialog.findViewById(R.id.passwordEdit);

                try {

                    // Login and password go to the service as typed. The dialog is dismissed
                    // afterwards even if this call threw.
                    service.login(eText1.getText().toString(), eText2.getText().toString());

                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        });

        final Button buttonExit = dialog.findViewById(R.id.loginExitButton);
        buttonExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Leaves through exit() without logging in.
                exit();
            }
        });

        final Button buttonSettings = dialog.findViewById(R.id.loginSettingsButton);
        buttonSettings.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("ApplySharedPref")
            @Override
            public void onClick(View view) {

                // commit() writes synchronously, so RESET_ON_SETTINGS is stored before
                // PreferencesActivity starts. The login dialog is not dismissed here.
                SharedPreferences.Editor editor = App.getPreferences().edit();
                editor.putString(PrefKeys.RESET_ON_SETTINGS, "");
                editor.commit();

                Intent intent = new Intent(BaseStatusPanelActivity.this, PreferencesActivity.class);
                startActivity(intent);
            }
        });

        dialog.show();
    }

    /**
     * Общий диалог подтверждения сессии
     */
    public void showSessionConfirm(final String message) {

        // Only one session confirmation can be open at a time. Requests that arrive while one is
        // open are dropped, not queued.
        if (sessionDialogOpen) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(true).setPositiveButton("Да", new DialogInterface.OnClickListener() {

            public void onClick(@SuppressWarnings("unused") DialogInterface dialogInterface, @SuppressWarnings("unused") int index) {

                sessionDialogOpen = false;

                try {

                    // Accepting sends "$SESSION_INIT" to the service. Declining only clears the
                    // flag and sends nothing.
                    service.sendCommand("$SESSION_INIT");

                } catch (RemoteException e) {

                    e.printStackTrace();
                }
            }

        }).setNegativeButton("Нет", new DialogInterface.OnClickListener() {

            public void onClick(@SuppressWarnings("unused") DialogInterface dialogInterface, @SuppressWarnings("unused") int index) {

                sessionDialogOpen = false;
            }
        });

        builder.create().show();
        // Set after show() so that the flag marks a dialog that is actually visible.
        sessionDialogOpen = true;
    }

    /**
     * Запросить подтверждение о начале сессии
     */
    public void showStartSessionConfirm(String name, Double price) {

        final String message;

        // With no session name, the plain start prompt is used. Otherwise the name and price fill
        // the data template under Locale.ENGLISH, so the price uses a dot as its decimal
        // separator.
        if (StringUtils.isNullOrEmpty(name)) {
            message = StringUtils.getString(R.string.start_session_confirm);

        } else {
            message = String.format(Locale.ENGLISH, StringUtils.getString(R.string.start_session_confirm_with_data), name, price);
        }

        showSessionConfirm(message);
    }

    /**
     * Запросить подтверждение о начале сессии
     */
    public void showSessionDurationConfirm(String name, Double price, int minutes) {

        // The message always starts with the question and the session name. Duration and price
        // lines are added only for a nonzero price.
        final String message = StringUtils.getString(R.string.session_ask) + "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_name), name);

        // price is unboxed for this test, so it must not be null. The runnables pass primitive
        // doubles, so it is never null from them.
        if (price != 0.0) {

            // Minutes are split into d:hh:mm. For example, 1565 gives 1565/1440 = 1 day, then
            // 125/60 = 2 hours and 125%60 = 5 minutes, producing "1:02:05".
            final String priceMessage = message + "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_duration),
                    String.format(Locale.ENGLISH, "%d:%02d:%02d", minutes / 1440, (minutes % 1440) / 60, minutes % 60));

            showSessionConfirm(priceMessage + "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_price), price));

        } else {

            showSessionConfirm(message);
        }
    }

    /**
     * Запросить подтверждение о начале сессии
     */
    public void showSessionDateConfirm(String name, Double price, Date date) {

        final String message = StringUtils.getString(R.string.session_ask) + "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_name), name);

        if (price != 0.0) {

            // The Date object is passed straight into the billing-date format string. With a zero
            // price, only the question and the name are shown.
            final String billingDateMessage = message + "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_billing_date), date);

            showSessionConfirm(billingDateMessage + "\n" + String.format(Locale.ENGLISH, StringUtils.getString(R.string.session_price), price));

        } else {

            showSessionConfirm(message);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The base layout is set first so the subclass content can be inflated into its
        // baseActivityContent frame.
        setContentView(R.layout.activity_base_status_panel);

        final FrameLayout root = findViewById(R.id.baseActivityContent);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(getContentLayoutId(), root, true);

        // Создадим обработчик событий в UI потоке
        uiHandler = new Handler(getApplicationContext().getMainLooper());

        // The panels must exist before attachStatusPanels adds them and before any posted runnable
        // touches them.
        topStatusPanel = TopStatusPanel.newInstance();
        bottomStatusPanel = BottomStatusPanel.newInstance();
        activeOrdersPanel = ActiveOrdersPanel.newInstance();

        // The callback is created here, ahead of the bind in onResume, so registration never sees
        // a null serviceCallback.
        initServiceCallback();
        attachStatusPanels();

        // Версия приложения

        PackageInfo pInfo = null;

        try {
            // If the app's own package cannot be found, pInfo stays null and the version text is
            // hidden.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final String versionName = pInfo != null ? pInfo.versionName : null;
        final TextView appVersionText = findViewById(R.id.appVersionText);

        if (StringUtils.isNullOrEmpty(versionName)) {

            // INVISIBLE rather than GONE keeps the text's space in the layout.
            appVersionText.setVisibility(View.INVISIBLE);

        } else {

            appVersionText.setText(versionName);
        }

        final View windowView = findViewById(R.id.window);

        //noinspection Convert2Lambda
        windowView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // On Android 10 (Q) and later, the layout is readjusted after every layout change
                // of the window root. Earlier versions are left as they are.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    ViewUtils.adjustLayout(windowView);
                }
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPause() {

        try {
            // service may be null when not connected. The resulting NullPointerException is caught
            // along with RemoteException, so pausing still reaches unbindFromService.
            service.setUiVisible(false);
        } catch (RemoteException | NullPointerException e) {
        }

        unbindFromService();

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Binding here pairs with unbinding in onPause, so the service connection spans the time
        // the activity is resumed.
        bindToService();
    }

    /**
     * Открываем боковое меню
     */
    public void openNavigationDrawer() {

        // Mirror of closeNavigationDrawer. Locking open forces the drawer out, then mode 0 unlocks
        // it so the user can close it again.
        DrawerLayout drawerLayout = findViewById(R.id.window);

        //noinspection WrongConstant
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        drawerLayout.setDrawerLockMode(0);
    }

    /**
     * Показываем кнопку оповещения
     */
    public void showAlertButton(@SuppressWarnings("unused") View view) {

        topStatusPanel.showAlertButton();
    }
}
