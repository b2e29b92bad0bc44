package app.printers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseActivity;
import su.zenlebex.client54_deliveio.foreground.authorized.escpos.PrintOrderFragment;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.Rate;
import su.zenlebex.client54_deliveio.service.SkatService;
import persistence.Taxometr;

/**
 * The print screen as the panel's graph opens it (orderId and the receipt as "data"), over the
 * Bluetooth and USB devices Robolectric's shadows give; the receipt comes from the service's taximeter.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintersTest {
    /** The app's activity base; the test gives it a container for the panel's NavHostFragment. */
    public static class Host extends BaseActivity {
    }

    /** Keeps what the app sends through USB bulk transfers. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbConnection extends ShadowUsbDeviceConnection {
        static final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            synchronized (sent) {
                sent.write(buffer, offset, length);
            }
            return length;
        }
    }

    private Application app;
    private String receipt;
    private NavController nav;
    private PrintOrderFragment screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);

        SkatService service = Robolectric.buildService(SkatService.class).create().get();
        Taxometr meter = service.taximeter;
        Order order = new Order("{\"orderId\":9,\"attributes\":{\"status\":4}}");
        service.orderHolder.setCurrentOrder(order);
        Rate rate = new Rate();
        rate.fromJson(new JSONObject("{\"id\":3,\"farePerKm\":\"20\",\"pickUp\":\"50\",\"minFare\":\"150\",\"waitingRate\":\"4\"}"));
        meter.applyRate(rate);
        meter.startOrder(order, false);
        meter.stopTimers();
        meter.getState().data.distance = 5400;
        meter.getState().data.totalTime = 600;
        meter.getState().data.waitTime = 125;
        meter.finishOrder(null);
        receipt = meter.buildInvoiceText(true);
        RecordingUsbConnection.sent.reset();
    }

    private BluetoothDevice paired(String address, String name, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        return device;
    }

    /** A device with one interface of the class; its bulk endpoints go in (0x81) and, unless inOnly, out (0x02). */
    private static UsbDevice attached(String path, int interfaceClass, boolean inOnly, String product, String maker) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, null, interfaceClass, 1, 2);
        usbInterface.setEndpoints(inOnly ? new Parcelable[]{in} : new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        return new UsbDevice.Builder(path, 0x0416, 0x5011, 0, 0, 0, maker, product, "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** Opens the print screen over a stand-in order screen, as the panel's graph does. */
    private void openPrintScreen() {
        Host activity = Robolectric.buildActivity(Host.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(View.generateViewId());
        activity.setContentView(frame);
        NavHostFragment host = new NavHostFragment();
        activity.getSupportFragmentManager().beginTransaction().add(frame.getId(), host)
                .setPrimaryNavigationFragment(host).commitNow();
        nav = host.getNavController();
        NavGraph graph = nav.getNavInflater().inflate(R.xml.panel);
        ((FragmentNavigator.Destination) graph.findNode(R.id.orderFragment)).setClassName(Fragment.class.getName());
        graph.setStartDestination(R.id.orderFragment);
        nav.setGraph(graph);
        Bundle args = new Bundle();
        args.putInt("orderId", 9);
        args.putString("data", receipt);
        nav.navigate(R.id.printOrderFragment, args);
        idle();
        screen = (PrintOrderFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private <T extends Fragment> T tab(Class<T> type) {
        for (Fragment fragment : screen.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Picks the USB tab, as the user does; only the shown tab is resumed and lists its printers. */
    private UsbPrintersFragment usbTab() {
        TabLayout tabs = screen.requireView().findViewById(R.id.printersTabLayout);
        tabs.getTabAt(1).select();
        idle();
        return tab(UsbPrintersFragment.class);
    }

    private static ListView list(Fragment tab) {
        return tab.requireView().findViewById(R.id.list);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Each receipt line, in the printer's charset, is among the bytes sent. */
    private void assertCarriesReceipt(byte[] sent, Charset charset) {
        String text = new String(sent, charset);
        for (String line : receipt.split("\n")) {
            assertTrue(line, text.contains(new String(line.getBytes(charset), charset)));
        }
    }

    private void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** What the system sends back to the app's pending intent once the user answers the USB access dialog. */
    private void answerUsbAccess(UsbDevice device, boolean granted) {
        app.sendBroadcast(new Intent(UsbPrintersFragment.ACTION_USB_PERMISSION).setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
    }

    private static byte[] usbSent() {
        synchronized (RecordingUsbConnection.sent) {
            return RecordingUsbConnection.sent.toByteArray();
        }
    }

    @Test
    public void pairedPrinterListedAndReceiptPrintedToIt() throws Exception {
        BluetoothDevice printer = paired("00:11:22:33:44:55", "Kitchen printer", 0x0680);
        BluetoothDevice phone = paired("00:11:22:33:44:66", "Phone", BluetoothClass.Device.PHONE_SMART);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(printer, phone)));
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        InputStream sink = shadowOf(socket).getOutputStreamSink();

        openPrintScreen();
        BluetoothPrintersFragment bluetooth = tab(BluetoothPrintersFragment.class);
        ListView list = list(bluetooth);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Kitchen printer", list.getAdapter().getItem(0).toString());

        tap(list, 0);
        waitFor(() -> nav.getCurrentDestination().getId() == R.id.orderFragment);
        assertEquals(R.id.orderFragment, nav.getCurrentDestination().getId());
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        assertCarriesReceipt(sent, Charset.forName("IBM437"));
        // English has no code page of its own: the printer's default, no ESC t after the reset
        assertTrue(new String(sent, Charset.forName("IBM437")).startsWith("\u001B@" + receipt.split("\n")[0]));
    }

    @Test
    @Config(shadows = RecordingUsbConnection.class)
    public void attachedUsbPrinterListedAndReceiptPrintedInTheLanguagesCodePage() throws Exception {
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice printer = attached("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER, false, " POS-58 ", "Maker");
        shadowOf(usb).addOrUpdateUsbDevice(printer, false);
        shadowOf(usb).addOrUpdateUsbDevice(attached("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_MASS_STORAGE, false, "Stick", "Other maker"), false);
        App.getPreferences(app).edit().putString("locale", "ru").commit();

        openPrintScreen();
        ListView list = list(usbTab());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("POS-58 (Maker)", list.getAdapter().getItem(0).toString());

        tap(list, 0);
        answerUsbAccess(printer, true);
        assertEquals(R.id.orderFragment, nav.getCurrentDestination().getId());
        byte[] sent = usbSent();
        // reset, then ESC t 73: code page Windows-1251 for Russian
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 0x74, 73}, Arrays.copyOf(sent, 5));
        assertCarriesReceipt(sent, Charset.forName("Windows-1251"));
    }

    @Test
    @Config(shadows = RecordingUsbConnection.class)
    public void usbAccessRefusedPrintsNothingAndTheNextTapAsksAgain() throws Exception {
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice printer = attached("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER, false, "POS-58", "Maker");
        shadowOf(usb).addOrUpdateUsbDevice(printer, false);
        openPrintScreen();
        UsbPrintersFragment usbTab = usbTab();
        ListView list = list(usbTab);

        tap(list, 0);
        answerUsbAccess(printer, false);
        assertEquals(0, usbSent().length);
        assertEquals(R.id.printOrderFragment, nav.getCurrentDestination().getId());
        assertEquals(View.GONE, usbTab.requireView().findViewById(R.id.inProcessLayout).getVisibility());

        tap(list, 0);
        answerUsbAccess(printer, true);
        assertEquals(R.id.orderFragment, nav.getCurrentDestination().getId());
        assertCarriesReceipt(usbSent(), Charset.forName("IBM437"));
    }

    @Test
    public void printerThatCannotBeConnectedIsReported() throws Exception {
        BluetoothDevice printer = paired("00:11:22:33:44:55", "Kitchen printer", 0x0680);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(printer)));
        printer.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice noOutput = attached("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER, true, "POS-58", "Maker");
        shadowOf(usb).addOrUpdateUsbDevice(noOutput, false);
        openPrintScreen();

        // Bluetooth: the socket does not connect, on the first try nor on the retry
        tap(list(tab(BluetoothPrintersFragment.class)), 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.printOrderFragment, nav.getCurrentDestination().getId());

        // USB: the device has no output endpoint
        ShadowToast.reset();
        tap(list(usbTab()), 0);
        answerUsbAccess(noOutput, true);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.printOrderFragment, nav.getCurrentDestination().getId());
    }
}
