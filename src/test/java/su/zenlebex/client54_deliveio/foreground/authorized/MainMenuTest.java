package su.zenlebex.client54_deliveio.foreground.authorized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.PreOrdersFragment;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.messages.GlobalChatChannelFragment;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.preferences.PreferencesFragment;

/** The main menu and the advanced menu inside the panel: items by settings, busy toggle, screens, taximeter, sync. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingResultReceiver.class)
public class MainMenuTest extends PanelFixture {

    @Test
    public void menuShowsTheItemsTheSettingsEnableAndTheNewsBadge() throws Exception {
        login();
        MainMenuGridAdapter adapter = ((MainMenuFragment) inner()).menuAdapter;
        assertEquals(List.of("regions", "taxometr", "reservorders", "messages", "ads", "statistic", "advanced", "settings", "exit"),
                keys(adapter));
        App.getDefaultPreferences().edit().putString("changestatus_enable", "1").putString("cabinet_enabled", "1").commit();
        assertEquals(List.of("changestatus", "regions", "taxometr", "reservorders", "messages", "ads", "cabinet", "advanced", "settings", "exit"),
                keys(adapter));

        server.send("$ADS;3");
        GridView grid = inner().getView().findViewById(R.id.mainMenuGrid);
        waitFor(() -> {
            TextView badge = adapter.getView(5, null, grid).findViewById(R.id.mainMenuGridItemCountText);
            return badge.getVisibility() == View.VISIBLE && "3".contentEquals(badge.getText());
        });
    }

    @Test
    public void busyToggleSendsTheStatus() throws Exception {
        App.getDefaultPreferences().edit().putString("changestatus_enable", "1").commit();
        login();
        choose("changestatus");
        server.await("$SETBUSYSTATE;1");
        server.send("$BUSYSTATE;1");
        waitFor(() -> ((MainMenuFragment) inner()).menuAdapter.busy);
        choose("changestatus");
        server.await("$SETBUSYSTATE;0");
    }

    @Test
    public void eachItemOpensItsScreen() throws Exception {
        login();
        Object[][] screens = {
                {"reservorders", PreOrdersFragment.class}, {"messages", GlobalChatChannelFragment.class},
                {"advanced", AdvancedMenuFragment.class}, {"settings", PreferencesFragment.class}};
        App.getDefaultPreferences().edit().putString("sid", "abc").commit();
        for (Object[] screen : screens) {
            choose((String) screen[0]);
            assertTrue(screen[0] + " " + inner(), ((Class<?>) screen[1]).isInstance(inner()));
            activity.getOnBackPressedDispatcher().onBackPressed();
            idle();
            assertTrue(String.valueOf(inner()), inner() instanceof MainMenuFragment);
        }
        assertEquals("", App.getDefaultPreferences().getString("sid", null));
    }

    @Test
    public void taximeterWithoutAnOrderOpensTheRateChoiceAndStartsTheMeterWithTheChosenRate() throws Exception {
        login();
        ListView rates = rateChoice("$RTS;7;3|City|20|0|50|5|4|2|0|0|0|0|0|150;4|Suburb|30|0|60|5|4|2|0|0|0|0|0|200", 2);
        assertEquals(2, rates.getAdapter().getCount());
        rates.performItemClick(null, 1, 1);
        idle();

        assertTrue(service.taximeter.isActive());
        assertEquals(4, (int) service.taximeter.getCurrentRate().getId());
        server.await("$DORD;{\"attributes\":{\"tariff\":{\"id\":4}}}");
    }

    @Test
    public void advancedMenuSyncSendsItsSevenRequests() throws Exception {
        App.getDefaultPreferences().edit().putString("cardpay_enable", "1").putString("photo_enable", "1").commit();
        login();
        choose("advanced");
        List<String> items = keys(((AdvancedMenuFragment) inner()).menuAdapter);
        assertEquals(List.of("pay", "photo", "sync"), items.subList(0, 3));
        assertEquals("about", items.get(items.size() - 1));
        server.received.clear();
        choose("sync");
        for (String request : new String[]{"$GETEXTRAS", "$GETSETTINGS", "$GETRTS", "$GETORDERTIMES", "$GETRATEREGIONS",
                "$GETRGNS", "$GETSMSTMPLTS"}) {
            server.await(request + "*");
        }
    }
}
