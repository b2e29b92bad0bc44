/*
 * Lists attached USB printers and prints the order's text on the one the user taps, after asking
 * the system for access to that device. onCreate reads the arguments built by newInstance, and
 * onResume and the swipe gesture both reload the list. A tap shows the progress overlay, registers
 * usbReceiver for ACTION_USB_PERMISSION and calls UsbManager.requestPermission.
 * UsbPermissionReceiver then prints, navigates back, hides the overlay and unregisters itself.
 * rootView, printData, usbReceiver, setInProcessVisible and returnToOrders are package-private so
 * that receiver can reach them.
 */
package app.printers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Locale;

import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections;

import app.util2.ThemeUtils;
import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.ui.widgets.LoadingListView;

public class UsbPrintersFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    View rootView;
    ArrayAdapter adapter;
    String printData;
    Integer orderId;

    private static class UsbPrinterItem {
        public UsbConnection printer;

        public UsbPrinterItem(UsbConnection printer) {
            this.printer = printer;
        }

        @Override
        public String toString() {
            UsbDevice device = printer.getDevice();
            if (device != null) {
                String productName = device.getProductName() != null ? device.getProductName().trim() : "";
                return String.format(Locale.US, "%s (%s)", productName, device.getManufacturerName());
            }
            return super.toString();
        }
    }

    /**
     * Serves both as the action of the permission PendingIntent and as the filter action for
     * usbReceiver.
     */
    static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * A single receiver instance is created with the fragment and registered again on every tap.
     */
    final BroadcastReceiver usbReceiver = new UsbPermissionReceiver(this);

    void returnToOrders() {
        navController.popBackStack(R.id.orderFragment, false);
    }

    public static UsbPrintersFragment newInstance(int orderId, String printData) {
        UsbPrintersFragment fragment = new UsbPrintersFragment();
        Bundle args = new Bundle();
        args.putInt("orderId", orderId);
        args.putString("printData", printData);
        fragment.setArguments(args);
        return fragment;
    }

    void setInProcessVisible(boolean visible) {
        LinearLayout inProcess = (LinearLayout) rootView.findViewById(R.id.inProcessLayout);
        inProcess.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Unlike the Bluetooth list, there is no permission gate. Access is requested per device only
     * when a row is tapped. The indicators are raised and lowered within this one synchronous
     * pass.
     */
    private void loadPrinters() {
        adapter.clear();
        SwipeRefreshLayout srl = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        if (srl != null) {
            srl.setRefreshing(true);
        }
        LoadingListView lv = (LoadingListView) rootView.findViewById(R.id.list);
        if (lv != null) {
            lv.setLoading(true);
        }
        UsbPrintersConnections printerAdapter = new UsbPrintersConnections(requireContext());
        UsbConnection[] printers = printerAdapter.getList();
        if (printers != null && printers.length > 0) {
            UsbPrinterItem[] items = new UsbPrinterItem[printers.length];
            for (int i = 0; i < printers.length; i++) {
                items[i] = new UsbPrinterItem(printers[i]);
            }
            adapter.addAll(items);
        }
        if (srl != null) {
            srl.setRefreshing(false);
        }
        if (lv != null) {
            lv.setLoading(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<>(requireContext(), R.layout.item_list_string);
        orderId = getArguments().getInt("orderId");
        printData = getArguments().getString("printData");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_escpos_printers_list, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.list);
        listView.setEmptyView(rootView.findViewById(R.id.emptyList));
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        SwipeRefreshLayout srl = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        srl.setOnRefreshListener(() -> loadPrinters());

        TextView title = (TextView) rootView.findViewById(R.id.emptyListTitle);
        float fontSize = ThemeUtils.getDimension(requireContext(), R.attr.baseFontSize, true);
        title.setTextSize(fontSize);
        title.setText(R.string.add_usb_printer);

        TextView description = (TextView) rootView.findViewById(R.id.emptyListDescription);
        description.setText(R.string.refresh_list);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UsbPrinterItem item = (UsbPrinterItem) adapter.getItem(position);

        if (item == null) {
            return;
        }
        UsbConnection printer = item.printer;
       if (printer == null) {
            return;
        }
        // Posted through the clicked row's view, so the overlay appears on the next main-thread
        // pass.
        view.post(() -> setInProcessVisible(true));

        LogUtils.logDebug("UsbPrintersListFragment", "USB printer selected: " + printer.getDevice().getDeviceName());

        // 33554432 is PendingIntent.FLAG_MUTABLE, required from Android 12 on
        PendingIntent permissionIntent;
        // Both branches use request code 0. From Android 12 on, setPackage limits the broadcast to
        // this app; below that, no flags are set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionIntent = PendingIntent.getBroadcast(requireContext(), 0, new Intent(ACTION_USB_PERMISSION).setPackage(requireContext().getPackageName()), 33554432);
        } else {
            permissionIntent = PendingIntent.getBroadcast(requireContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
        }

        // The receiver prints once the user has granted access to the device
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // From Android 13 (TIRAMISU) on, the RECEIVER_NOT_EXPORTED flag keeps other apps from
        // delivering to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireContext().registerReceiver(usbReceiver, filter);
        }

        UsbManager manager = (UsbManager) requireContext().getSystemService(Context.USB_SERVICE);
        // The answer arrives as a broadcast to usbReceiver. If access was already granted, the
        // system sends it at once with permission set to true.
        manager.requestPermission(printer.getDevice(), permissionIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume to pick up printers plugged in or removed while away.
        loadPrinters();
    }
}
