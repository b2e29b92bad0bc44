/*
 * Shows the main menu as a grid backed by MainMenuAdapter and turns each tapped item's key into an
 * action: toggling status through the service, opening chat, orders, cabinet, settings, regions or
 * the advanced menu, or exiting. Status-panel changes from the base class are passed on to the
 * adapter, which is created in onCreate. Once the service connects, the activity asks it to
 * refresh its state and then sets up the messaging showcase. Orders accepted in the menu dialog
 * come back through onOrderAccepted and go through acceptOrder, which opens the order page when
 * the service accepts.
 */
package su.zenlebex.client54_deliveio.ui.menu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import me.toptas.fancyshowcase.FancyShowCaseView;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.config.PrefKeys;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.ui.CabinetActivity;
import su.zenlebex.client54_deliveio.ui.articles.ArticlesListActivity;
import su.zenlebex.client54_deliveio.ui.base.BaseStatusPanelActivity;
import su.zenlebex.client54_deliveio.ui.orders.AssignedOrdersActivity;
import su.zenlebex.client54_deliveio.ui.orders.OrderActivity;
import su.zenlebex.client54_deliveio.ui.orders.PreOrdersActivity;
import su.zenlebex.client54_deliveio.ui.regions.RegionsActivity;
import su.zenlebex.client54_deliveio.ui.settings.PreferencesActivity;
import su.zenlebex.client54_deliveio.util.AppLog;

public class MainMenuActivity extends BaseStatusPanelActivity
        implements AdapterView.OnItemClickListener, MenuDialogs.MenuDialogListener {
    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_main_menu;
    }

    /**
     * Stays null until onCreate creates it, so the panel and counter overrides check for null and,
     * before that point, reach only the base class.
     */
    MainMenuAdapter adapter;
    private static final String logTag = MainMenuActivity.class.getSimpleName();

    @Override
    protected void onServiceConnected2() {
        super.onServiceConnected2();
        // The base connection handling can leave service null; without this return the calls below
        // would fail.
        if (service == null) return;

        try {
            // A RemoteException is ignored here, so the showcase below is still set up when the
            // refresh call fails.
            service.refreshState();
        } catch (RemoteException e) { }

        showMessagingShowcase();
    }

    @Override
    protected void onPreferenceChanged(SharedPreferences sp, String key) {
        super.onPreferenceChanged(sp, key);
        // Reloads the grid after any preference change, whichever key changed.
        adapter.reload();
    }

    @Override
    public void onOrdersCountChanged(final int count) {
        super.onOrdersCountChanged(count);
        if (adapter != null) adapter.setOrdersCount( count );
    }

    @Override
    public void setTopPanelVisible(boolean visible) {
        super.setTopPanelVisible(visible);
        if (adapter != null) adapter.setTopPanelVisible( visible );
    }

    @Override
    public void setTopPanelCounter(int counter) {
        super.setTopPanelCounter(counter);
        if (adapter != null) adapter.setTopPanelCounter( counter );
    }

    @Override
    public void updateBottomPanel(int distance, int time, boolean isVisible, String text) {
        super.updateBottomPanel(distance, time, isVisible, text);
        if (adapter != null) adapter.setBottomPanelVisible( isVisible );
    }

    // Вызывается, когда в диалоге принимаем заказ
    @Override
    public void onOrderAccepted(int order_num) {
        // The number from the dialog goes straight to acceptOrder, which checks the service and
        // opens the order on success.
        acceptOrder( order_num );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the grid is bound, so clicks and panel callbacks that arrive afterwards
        // have an adapter to use.
        adapter = new MainMenuAdapter( this );

        GridView gv = findViewById(R.id.mainMenuGrid);
        gv.setOnItemClickListener(this);
        gv.setAdapter(adapter);
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is looked up by grid position; only its key string decides the action, and a
        // key with no matching case does nothing.
        MenuData.MenuItem item = (MenuData.MenuItem) adapter.getItem(position);
        AppLog.log(logTag, "Menu item selected: " + item.key  );

        try {
            switch (item.key) {
                case "changestatus":   // Изменить свой статус
                    if ( !checkServiceRunning() ) break;
                    // Переключаем статус
                    service.setStatusActive( !adapter.statusActive );
                    break;
                case "messages":        // Чат
                    handleNavigationChatClick( view );
                    break;
                case "taxometr":          // Кнопка "Таксометр"
                    // Если нет ни одного назначенного заказа — выводим диалог принятия заказа
                    // если только один — переходим в него, если больше чем один, переходим на страницу Заказы,
                    // открыв первую вкладку
                    if ( !checkServiceRunning() ) break;
                    // Example: a count of 3 opens the orders list on page 0; a count of 1 opens
                    // that order when the service returns one; a count of 0, or 1 with no current
                    // order, shows the accept dialog.
                    int count = service.getAssignedOrdersCount(); // Кол-во назначенных заказов
                    if (count > 1) {
                        Intent i = new Intent(this, AssignedOrdersActivity.class);
                        i.putExtra("page", 0 );
                        startActivity(i);
                    } else {
                        Order order = null;
                        if ( count == 1 ) order = service.getCurrentOrder();
                        if (order != null) {
                            Intent i = new Intent(this, OrderActivity.class);
                            i.putExtra("orderId", order.getId());
                            startActivity(i);
                        } else
                            MenuDialogs.showAcceptOrderDialog(this,this.x(), service);
                    }
                    break;
                case "reservorders":  // Предзаказы
                    startActivity( new Intent(this, PreOrdersActivity.class));
                    break;
                case "ads":            // Реклама
                    startActivity( new Intent(this, ArticlesListActivity.class));
                    break;
                case "cabinet":        // Кабинет
                // Both keys open the same cabinet screen.
                case "statistic":      // Кнопка "Статистика"
                    startActivity( new Intent(this, CabinetActivity.class) );
                    break;

                case "advanced":       // расширенное меню
                    startActivity( new Intent(this, MainMenuAdvancedActivity.class) );
                    break;

                case "settings":           // Кнопка "Настройки" (открывает PreferencesActivity)
                    // Сбрасываем значение перед открытием настроек
                    SharedPreferences.Editor editor = prefs.edit();
                    // The stored access value is set to an empty string, and commit writes it
                    // synchronously, so the new value is stored before PreferencesActivity starts;
                    // this synchronous write is why the lint warning is suppressed.
                    editor.putString( PrefKeys.SETTINGS_ACCESS, "");
                    editor.commit();

                    startActivity(new Intent(this, PreferencesActivity.class));
                    break;
                case "regions":        // Регионы
                    startActivity(new Intent(this, RegionsActivity.class));
                    break;
                case "exit":
                    exitWithConfirmation();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Показать подсказку для пункта меню сообщений
    protected void showMessagingShowcase() {
        // The builder is given the showcase text, the messaging button as its target, a
        // rounded-rectangle shape, the id "globalMessaging" and a true flag before a() builds the
        // view.
        FancyShowCaseView.a_2 builder = new FancyShowCaseView.a_2(this);
        builder.g( getString(R.string.showcase_messaging) );
        builder.b();
        builder.d( findViewById(R.id.navigationMenuMessagingButton) );
        builder.e( me.toptas.fancyshowcase.a_2.ROUNDED_RECTANGLE );
        builder.f( "globalMessaging" );
        builder.c( true );

        final FancyShowCaseView showcaseView = builder.a();

        // Only when y() returns false are the drawer opened and D() scheduled.
        if ( !showcaseView.y() ) {
            // Открыть меню навигации
            openNavigationDrawer();

            // Подсказка менющки
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    showcaseView.D();
                }
            };
            // D() runs on the main looper 1000 ms after openNavigationDrawer() is called, not
            // straight away.
            new Handler(getApplicationContext().getMainLooper()).postDelayed(r, 1000);
        }
    }


    // Пользовательский клик. Принять заказ №i
    public void acceptOrder(int i) {
        // Nothing happens unless the service is running; that check comes before any service call.
        if ( !checkServiceRunning() ) return;

        boolean success = false;
        try {
            // A RemoteException leaves success false, so a failed call shows the same toast as a
            // refusal from the service.
            success = service.acceptOrder( i );
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if ( !success ) {
            Toast.makeText(this, R.string.skat_service_blocked, Toast.LENGTH_LONG).show( );
        } else {
            // Получить заказ
            Order order = null;
            try {
                // The order to open is read back from the service's current order, not built from
                // the accepted number; if it comes back null, nothing is opened.
                order = service.getCurrentOrder();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (order != null) {
                // Открыть страничку заказа
                Intent intent = new Intent(this, OrderActivity.class);
                intent.putExtra("orderId", order.getId());
                startActivity( intent );
            }
        }
    }
}
