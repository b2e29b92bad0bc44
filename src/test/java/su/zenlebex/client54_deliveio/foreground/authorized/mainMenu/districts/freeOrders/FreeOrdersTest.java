package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts.freeOrders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts.ScreenRig.idle;
import static su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts.ScreenRig.waitFor;

import android.app.Notification;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts.DistrictsFragment;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts.ScreenRig;
import su.zenlebex.client54_deliveio.model.FreeOrder;

/** The free orders of a district: the list page, the map page and taking an order, through the service and a dispatch server. */
@RunWith(RobolectricTestRunner.class)
public class FreeOrdersTest {
    static final String MAIN_ST = "77|1|150|Main st 1|Park|ring twice|Anna|55.7|37.6";
    static final String OAK_ST = "78|1|200|Oak st 5|Station";

    private ScreenRig rig;

    @After
    public void stop() throws Exception {
        if (rig != null) {
            rig.close();
        }
    }

    /** Opens district 1's free orders from its actions dialog on the districts screen. */
    private FreeOrdersFragment openFreeOrders(Object... prefs) throws Exception {
        rig = new ScreenRig(true, prefs);
        DistrictsFragment districts = rig.openDistricts("1,North", 1);
        ((GridView) districts.requireView().findViewById(R.id.regionsGrid)).performItemClick(null, 0, 0);
        idle();
        Fragment dialog = districts.getChildFragmentManager().findFragmentByTag("region");
        dialog.requireView().findViewById(R.id.regionActionsOrdersList).performClick();
        FreeOrdersFragment screen = (FreeOrdersFragment) rig.screen();
        rig.linesUntil("$NFORDS;1");
        return screen;
    }

    private static ListView list(FreeOrdersFragment screen) {
        return screen.getChildFragmentManager().findFragmentByTag("f0").requireView().findViewById(R.id.freeOrdersList);
    }

    private static String source(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.freeOrderItemSrc)).getText().toString();
    }

    @Test
    public void freeOrdersOfADistrictListedAndRefreshedOnTheirInterval() throws Exception {
        FreeOrdersFragment screen = openFreeOrders("foUpdateInterval", "30", "fo_autoupdate", "1");
        ListView list = list(screen);
        rig.server.send("$NFORDS;" + MAIN_ST + ";" + OAK_ST);
        waitFor("the orders", () -> list.getAdapter().getCount() == 2);
        assertEquals("Main st 1", source(list, 0));
        assertEquals("Oak st 5", source(list, 1));

        // the interval asks again; the answer replaces the list
        Thread.sleep(300);
        rig.server.received.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        rig.linesUntil("$NFORDS;1");
        rig.server.send("$NFORDS;" + OAK_ST);
        waitFor("the refreshed orders", () -> list.getAdapter().getCount() == 1);
        assertEquals("Oak st 5", source(list, 0));

        // with fo_autoupdate a new count of the district's orders asks again too; an empty answer clears the list
        rig.server.send("$F;1;0");
        rig.linesUntil("$NFORDS;1");
        rig.server.send("$NFORDS");
        waitFor("the empty list", () -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void takingAFreeOrderSendsFordAndTheAnswerIsShown() throws Exception {
        FreeOrdersFragment screen = openFreeOrders();
        List<String> shown = new ArrayList<>();
        rig.service.stateBroadcaster.listen("NotifyManager", 1, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                for (Notification n : resultData.<Notification>getParcelableArrayList("notifications")) {
                    shown.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
                }
            }
        });
        ListView list = list(screen);
        rig.server.send("$NFORDS;" + MAIN_ST);
        waitFor("the orders", () -> list.getAdapter().getCount() == 1);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        rig.linesUntil("$FORD;77");
        rig.server.send("$ERR;failed;The order is taken by another driver");
        waitFor("the refusal", () -> shown.contains("The order is taken by another driver"));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        rig.linesUntil("$FORD;77");
        rig.server.send("$ORDJSON;{\"orderId\":77,\"attributes\":{\"status\":1}}");
        waitFor("the taken order", () -> rig.service.orderHolder.currentOrder != null
                && rig.service.orderHolder.currentOrder.getId() == 77);
    }

    @Test
    public void theMapPageReceivesTheOrdersAndTheDriversPosition() throws Exception {
        FreeOrdersFragment screen = openFreeOrders();
        ViewPager2 pager = screen.requireView().findViewById(R.id.freeOrdersViewPager);
        pager.setCurrentItem(1, false);
        idle();
        View page = screen.getChildFragmentManager().findFragmentByTag("f1").requireView();
        BridgeWebView map = page.findViewById(R.id.freeOrdersMap);
        ShadowWebView web = shadowOf(map);
        assertTrue(web.getLastLoadedUrl().startsWith("file:///android_asset/freeOrdersMap.html?tilesURL="));
        web.getWebViewClient().onPageFinished(map, web.getLastLoadedUrl());

        rig.server.send("$NFORDS;" + MAIN_ST);
        waitFor("the orders on the map", () -> String.valueOf(web.getLastEvaluatedJavascript()).contains("showOrders"));
        assertTrue(web.getLastEvaluatedJavascript().contains("Main st 1"));

        Location fix = new Location("gps");
        fix.setLatitude(55.01);
        fix.setLongitude(37.02);
        fix.setBearing(90);
        rig.service.onLocationChanged(fix);
        waitFor("the position on the map", () -> web.getLastEvaluatedJavascript().contains("setPosition"));
        String position = web.getLastEvaluatedJavascript();
        assertTrue(position, position.contains("55.01") && position.contains("37.02") && position.contains("rotationAngle"));

        // the page reports a tapped marker; the card it shows takes the order
        JSONObject tap = new JSONObject().put("handlerName", "setActiveOrder").put("callbackId", "cb_1")
                .put("data", new FreeOrder(MAIN_ST, true, null).toJson().toString());
        Object bridge = web.getJavascriptInterface("AndroidJsBridge");
        Method send = bridge.getClass().getMethod("send", String.class);
        send.setAccessible(true);
        send.invoke(bridge, tap.toString());
        idle();
        ViewGroup card = page.findViewById(R.id.freeOrdersMapOrderContainer);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertTrue(web.getLastEvaluatedJavascript().contains("cb_1"));
        card.getChildAt(0).performClick();
        rig.linesUntil("$FORD;77");
    }
}
