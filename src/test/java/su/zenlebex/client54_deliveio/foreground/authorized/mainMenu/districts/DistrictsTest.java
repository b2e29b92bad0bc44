package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts.ScreenRig.idle;
import static su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts.ScreenRig.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts.freeOrders.FreeOrdersFragment;
import su.zenlebex.client54_deliveio.service.RegionCarsCallback;

/** The districts screen, its actions dialog and the cars screen, driven through the service and a dispatch server. */
@RunWith(RobolectricTestRunner.class)
public class DistrictsTest {
    private ScreenRig rig;

    @After
    public void stop() throws Exception {
        if (rig != null) {
            rig.close();
        }
    }

    /** Starts the service, answers the regions list as the server does and opens the districts screen. */
    private DistrictsFragment openDistricts(Object... prefs) throws Exception {
        rig = new ScreenRig(true, prefs);
        return rig.openDistricts("1,North;2,South", 2);
    }

    private static GridView grid(DistrictsFragment screen) {
        return screen.requireView().findViewById(R.id.regionsGrid);
    }

    private static TextView tile(DistrictsFragment screen, int position, int id) {
        GridView grid = grid(screen);
        return grid.getAdapter().getView(position, null, grid).findViewById(id);
    }

    private static String counts(DistrictsFragment screen, int position) {
        return tile(screen, position, R.id.regionItemContentText).getText().toString();
    }

    /** Taps a tile and returns the actions dialog's view. */
    private static View tap(DistrictsFragment screen, int position) {
        grid(screen).performItemClick(null, position, position);
        idle();
        Fragment dialog = screen.getChildFragmentManager().findFragmentByTag("region");
        return dialog.requireView();
    }

    /** The last line without its checksum. */
    static String last(List<String> lines) {
        return lines.get(lines.size() - 1).replaceAll("\\*[0-9A-F]+$", "");
    }

    @Test
    public void districtsListedWithOrderAndCarCountsAndTheQueuePlaceInTheGridSizeOfTheSettings() throws Exception {
        DistrictsFragment screen = openDistricts("regionSize", "big");
        rig.server.await("$RGNS");
        rig.server.send("$RGN;1;4;2");
        rig.server.send("$RGN;2;1;0");
        rig.server.send("$POS;1;3");

        waitFor("the counts", () -> "3/4:2".equals(counts(screen, 0)) && "1:0".equals(counts(screen, 1)));
        assertEquals("North", tile(screen, 0, R.id.regionItemTitleText).getText().toString());
        assertEquals("South", tile(screen, 1, R.id.regionItemTitleText).getText().toString());

        // a driver leaves and an order comes in: the counters the server sends one by one
        rig.server.send("$Q;1;3");
        rig.server.send("$F;1;5");
        waitFor("the counters", () -> "3/3:5".equals(counts(screen, 0)));

        // "big" tiles: 135 dp wide with 24 dp text
        float dp = screen.getResources().getDisplayMetrics().density;
        assertEquals((int) (135 * dp), grid(screen).getRequestedColumnWidth());
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, screen.getResources().getDisplayMetrics()),
                tile(screen, 0, R.id.regionItemTitleText).getTextSize(), 0.01f);
    }

    @Test
    public void registeringInADistrictAndLeavingIt() throws Exception {
        DistrictsFragment screen = openDistricts();

        View dialog = tap(screen, 1);
        assertEquals("South", ((TextView) dialog.findViewById(R.id.regionActionsTitle)).getText().toString());
        dialog.findViewById(R.id.regionActionsRegister).performClick();
        assertEquals("$REG;2", last(rig.linesUntil("$REG;")));
        rig.server.send("$POS;2;1");
        waitFor("the queue place", () -> "1/0:0".equals(counts(screen, 1)));

        tap(screen, 1).findViewById(R.id.regionActionsUnregister).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rig.linesUntil("$UNREG");
        rig.server.send("$UNREG");
        waitFor("the place cleared", () -> "0:0".equals(counts(screen, 1)));
    }

    @Test
    public void autoregistrationSwitchedOnAndOff() throws Exception {
        DistrictsFragment screen = openDistricts("autoreg_enable", "1");
        Location fix = new Location("gps");
        fix.setLatitude(55.0);
        fix.setLongitude(37.0);
        rig.service.onLocationChanged(fix);
        rig.server.send("$POLYGONS;[{\"id\":1,\"coordinates\":[{\"lat\":54.9,\"lon\":36.9},{\"lat\":54.9,\"lon\":37.1},"
                + "{\"lat\":55.1,\"lon\":37.1},{\"lat\":55.1,\"lon\":36.9}]}]");
        // the server's next line marks that the polygons are loaded
        rig.server.send("$ORDERTIMES;5,10");
        waitFor("the polygons", () -> !App.getPreferences(screen.requireContext()).getString("orderTimeChoose", "").isEmpty());
        CheckBox autoreg = screen.requireView().findViewById(R.id.autoregCheckbox);
        assertEquals(View.VISIBLE, autoreg.getVisibility());
        assertFalse(autoreg.isChecked());

        autoreg.performClick();
        assertTrue(App.getPreferences(screen.requireContext()).getBoolean("autoreg_activated", false));
        assertEquals("$AUTOREG;55.000000;37.000000", last(rig.linesUntil("$AUTOREG;")));
        // registering by hand is not offered while it is on
        assertEquals(View.GONE, tap(screen, 0).findViewById(R.id.regionActionsRegister).getVisibility());
        idle();

        autoreg.performClick();
        assertFalse(App.getPreferences(screen.requireContext()).getBoolean("autoreg_activated", true));
        View register = tap(screen, 0).findViewById(R.id.regionActionsRegister);
        assertEquals(View.VISIBLE, register.getVisibility());
        register.performClick();
        for (String line : rig.linesUntil("$REG;1")) {
            assertFalse(line, line.startsWith("$AUTOREG"));
        }
    }

    @Test
    public void requiredAutoregistrationLocksTheSwitchAndRefusesRegisteringAndLeavingByHand() throws Exception {
        DistrictsFragment screen = openDistricts("autoreg_required", "1");
        CheckBox autoreg = screen.requireView().findViewById(R.id.autoregCheckbox);
        assertEquals(View.VISIBLE, autoreg.getVisibility());
        assertTrue(autoreg.isChecked());
        assertFalse(autoreg.isEnabled());

        tap(screen, 0).findViewById(R.id.regionActionsRegister).performClick();
        idle();
        assertEquals("Automatic registration is on", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        tap(screen, 0).findViewById(R.id.regionActionsUnregister).performClick();
        idle();
        assertEquals("Automatic registration is on", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        tap(screen, 0).findViewById(R.id.regionActionsCarsList).performClick();
        for (String line : rig.linesUntil("$CARS;1")) {
            assertFalse(line, line.startsWith("$REG") || line.startsWith("$UNREG"));
        }
    }

    @Test
    public void withRegisteringSwitchedOffATapOpensTheDistrictsFreeOrders() throws Exception {
        DistrictsFragment screen = openDistricts("register_enable", "0");
        grid(screen).performItemClick(null, 1, 1);
        assertTrue(rig.screen() instanceof FreeOrdersFragment);
        rig.linesUntil("$NFORDS;2");
    }

    @Test
    public void theCarsStandingInADistrictListed() throws Exception {
        DistrictsFragment screen = openDistricts();
        tap(screen, 0).findViewById(R.id.regionActionsCarsList).performClick();
        DistrictCarsFragment cars = (DistrictCarsFragment) rig.screen();
        rig.linesUntil("$CARS;1");
        ListView list = cars.requireView().findViewById(R.id.regionCarsList);

        rig.server.send("$CARS;1;101 Kia white;102 Lada grey");
        waitFor("the cars", () -> list.getAdapter().getCount() == 2);
        assertEquals("101 Kia white", list.getAdapter().getItem(0));
        assertEquals("102 Lada grey", list.getAdapter().getItem(1));

        // the cars of another district do not replace them
        List<Integer> seen = new ArrayList<>();
        rig.service.carsCallbacks.listeners.register(new RegionCarsCallback.Stub() {
            @Override
            public void notifyRegionCars(int regionId, List cars) {
                seen.add(regionId);
            }
        });
        rig.server.send("$CARS;2;201 Ford");
        waitFor("the other district's cars", () -> seen.contains(2));
        idle();
        assertEquals(2, list.getAdapter().getCount());
    }
}
