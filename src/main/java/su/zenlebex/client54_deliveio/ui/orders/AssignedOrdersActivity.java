/*
 * Shows the courier's orders on two pager tabs, one for orders assigned to them and one for free
 * orders. Both lists come from a single list returned by the service. When the service connects,
 * the activity registers its callback and asks for assigned orders; the callback splits the result
 * on the main looper and hands both lists to OrdersPagerAdapter. The callback is unregistered on
 * disconnect. The tab to open is read from the "page" extra, both when the activity is created and
 * on later intents.
 */
package su.zenlebex.client54_deliveio.ui.orders;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.FreeOrder;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.service.FreeOrdersService;
import su.zenlebex.client54_deliveio.ui.base.BaseStatusPanelActivity;
import su.zenlebex.client54_deliveio.util.NoSwipeViewPager;

// Назначенные мне заказы и свободные заказы
public class AssignedOrdersActivity extends BaseStatusPanelActivity {
    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_assigned_orders;
    }

    NoSwipeViewPager viewPager;
    OrdersPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    Handler uiHandler5;
    /**
     * Created in onCreate by createOrdersCallback; the same instance is registered on connect and
     * unregistered on disconnect.
     */
    FreeOrdersService.FreeOrdersCallback ordersCallback;

    @Override
    protected void onServiceConnected2() {
        super.onServiceConnected2();

        try {
            // If registration throws a RemoteException, loadOrders still runs, but no callback is
            // in place to receive the result.
            service.registerOrdersCallback( ordersCallback );
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        loadOrders();
    }

    @Override
    protected void onServiceDisconnected2() {
        super.onServiceDisconnected2();
        // With no service there is nothing to unregister from.
        if (service == null) return;

        try {
            service.unregisterOrdersCallback( ordersCallback );
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewPager = findViewById( R.id.assignedOrdersViewPager );
        pagerAdapter = new OrdersPagerAdapter( this, x(), viewPager );
        viewPager.setAdapter( pagerAdapter );
        tabLayout = findViewById( R.id.assignedOrdersTabLayout );
        // Ties the tabs to the pager so that tapping a tab and calling selectPage change the same
        // page.
        tabLayout.setupWithViewPager( viewPager );

        // A handler on the main looper, used by the callback to update the pager adapter from the
        // main thread.
        uiHandler5 = new Handler( getApplicationContext().getMainLooper() );

        // The callback is built here, before any registration can use it.
        createOrdersCallback();
        // Applies the launch intent's page the same way as a later intent.
        onNewIntent( getIntent() );
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Получение страницы, которую нужно открыть
        if (intent != null && intent.getExtras() != null) {
            // Bundle.getInt returns 0 when "page" is missing, so extras without that key open the
            // first tab.
            int page_num = intent.getExtras().getInt("page");
            selectPage( page_num );
        }
    }

    // Спецификация колл-бэков сервиса
    public void createOrdersCallback() {
        ordersCallback = new FreeOrdersService.FreeOrdersCallback() {
            @Override
            public void onAssignedOrdersUpdated(final List<Order> orders) {
                // The list is processed inside a Runnable posted to uiHandler5, so the pager
                // adapter is only changed on the main looper.
                uiHandler5.post(new Runnable() {
                    @Override
                    public void run() {
                        List<Order> myOrders = new ArrayList<>();
                        List<Order> freeOrders = new ArrayList<>();
                        // Example: orders [A free, B, C] give myOrders [B, C] and freeOrders [A];
                        // every order goes into exactly one list, in its original order.
                        for (Order order : orders)
                        if ( order.isFree() ) freeOrders.add( order );
                        else myOrders.add( order );

                        // Both lists are replaced on each update, so an empty input list clears
                        // both tabs.
                        pagerAdapter.setMyOrders(myOrders);
                        pagerAdapter.setFreeOrders(freeOrders);
                    }
                });
            }

            @Override
            public void onFreeOrdersUpdated(List<FreeOrder> list) { }

            @Override
            public void onOrdersUpdated(List<Order> list) { }
        };
    }


    public void selectPage(int page) {
        // The page number is passed to the pager as given.
        viewPager.setCurrentItem( page );
    }

    public void loadOrders() {
        try {
            // No orders are returned here; they arrive later through onAssignedOrdersUpdated.
            service.requestAssignedOrders();
        } catch (RemoteException e) {
            // Если сервис не запущен
        }
    }
}
