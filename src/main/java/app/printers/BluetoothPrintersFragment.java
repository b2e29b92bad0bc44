/*
 * Lists paired Bluetooth printers, lets the user pick one, prints the order's text on it over
 * ESC/POS, then returns to the order screen. onCreate reads the order id and text from the
 * arguments built by newInstance, registers three activity-result launchers and starts a receiver
 * for adapter state changes. onCreateView wires the list, the refresh gesture and the two request
 * buttons. The cached hasBluetoothPermission flag gates loadPrinters and decides which panel
 * updateLayoutVisibility shows. A tap goes through onPrinterSelected to printTo, which may first
 * detour through the scan-permission request and then prints on a worker thread, retrying once on
 * failure.
 */
package app.printers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;

import app.util2.ThemeUtils;
import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.ui.widgets.LoadingListView;

public class BluetoothPrintersFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    View rootView;
    /**
     * Holds PrinterItem rows. It is created in onCreate rather than with the view, so it outlives
     * view recreation and is refilled by each loadPrinters call.
     */
    ArrayAdapter adapter;
    /**
     * Print text from the arguments, passed unchanged to printFormattedText.
     */
    String printData;
    /**
     * Printer kept while the scan-permission dialog is open; the scan launcher callback resumes
     * printing with it.
     */
    BluetoothConnection pendingPrinter;
    /**
     * Cached result of hasBluetoothPermission(). It is refreshed in onCreate, in onResume and after
     * the connect permission result. loadPrinters and updateLayoutVisibility read only this cached
     * value.
     */
    boolean hasBluetoothPermission = false;
    /**
     * All three launchers are registered in onCreate, because AndroidX requires registration
     * before the fragment is started.
     */
    private ActivityResultLauncher<String> bluetoothConnectLauncher;
    private ActivityResultLauncher<String> bluetoothScanLauncher;
    private ActivityResultLauncher<Intent> enableBluetoothLauncher;
    Integer orderId;
    /**
     * Listens for ACTION_STATE_CHANGED. It is registered in onCreate and unregistered in
     * onDestroy, so it lives as long as the fragment, not the view.
     */
    private BroadcastReceiver stateReceiver;

    /**
     * ArrayAdapter shows toString() as the row label. The label is the device name, or Object's
     * default text when getDevice() returns null.
     */
    private static class PrinterItem {
        public BluetoothConnection printer;

        public PrinterItem(BluetoothConnection printer) {
            this.printer = printer;
        }

        @Override
        public String toString() {
            BluetoothDevice device = printer.getDevice();
            if (device != null) {
                return device.getName();
            }
            return super.toString();
        }
    }

    /**
     * Chooses the permission by API level: BLUETOOTH_CONNECT from Android 12 (S) on, the legacy
     * BLUETOOTH permission before that. requestBluetoothPermission asks for the same one.
     */
    private boolean hasBluetoothPermission() {
        return hasPermission(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH);
    }

    /**
     * requireContext throws IllegalStateException when the fragment is detached, so this may only
     * run while attached.
     */
    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Rebuilds the list synchronously on the calling thread. It clears the adapter, raises the
     * refresh and loading indicators, asks for paired printers only when the cached permission
     * flag is set, wraps each one in a PrinterItem, lowers the indicators and refreshes the
     * panels. Without permission the list stays empty and the empty view shows.
     */
    private void loadPrinters() {
        adapter.clear();
        SwipeRefreshLayout srl = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        // The null checks keep this usable if the layout lacks either widget.
        if (srl != null) {
            srl.setRefreshing(true);
        }
        LoadingListView lv = (LoadingListView) rootView.findViewById(R.id.list);
        if (lv != null) {
            lv.setLoading(true);
        }
        if (hasBluetoothPermission) {
            BluetoothPrintersConnections printerAdapter = new BluetoothPrintersConnections();
            BluetoothConnection[] printers = printerAdapter.getList();
            // A null or zero-length result leaves the adapter empty instead of adding an empty
            // array.
            if (printers != null && printers.length > 0) {
                // Wrapping gives each row a name label through PrinterItem.toString, and
                // onItemClick casts rows back to PrinterItem to reach the connection.
                PrinterItem[] items = new PrinterItem[printers.length];
                for (int i = 0; i < printers.length; i++) {
                    items[i] = new PrinterItem(printers[i]);
                }
                adapter.addAll(items);
            }
        }
        if (srl != null) {
            srl.setRefreshing(false);
        }
        if (lv != null) {
            lv.setLoading(false);
        }
        updateLayoutVisibility();
    }

    private void returnToOrders() {
        // With inclusive set to false, entries above orderFragment are popped and orderFragment
        // stays on top.
        navController.popBackStack(R.id.orderFragment, false);
    }

    public static BluetoothPrintersFragment newInstance(int orderId, String printData) {
        // The keys "orderId" and "printData" must match the ones read in onCreate. Arguments in
        // the Bundle survive fragment recreation.
        BluetoothPrintersFragment fragment = new BluetoothPrintersFragment();
        Bundle args = new Bundle();
        args.putInt("orderId", orderId);
        args.putString("printData", printData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Touches views, so it must run on the main thread; the worker thread in printTo reaches it
     * through rootView.post.
     */
    private void setInProcessVisible(boolean visible) {
        LinearLayout inProcess = (LinearLayout) rootView.findViewById(R.id.inProcessLayout);
        inProcess.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("MissingPermission")
    public void requestEnableBluetooth() {
        // If Bluetooth is already on it returns without a prompt. Otherwise the system dialog
        // opens, and its result callback in onCreate refreshes the panels and the list.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled()) {
            return;
        }
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        enableBluetoothLauncher.launch(intent);
    }

    public void requestBluetoothPermission() {
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH;
        // The result arrives in the connect launcher callback set up in onCreate.
        bluetoothConnectLauncher.launch(permission);
    }

    public void onPrinterSelected(BluetoothConnection printer) {
        // The overlay is shown here, and every exit path of printTo hides it.
        setInProcessVisible(true);
        printTo(printer, true);
    }

    public void printTo(final BluetoothConnection printer, final boolean isFirstAttempt) {
        // A null printer only hides the overlay, posted so it also works off the main thread.
        if (printer == null) {
            rootView.post(() -> setInProcessVisible(false));
            return;
        }

        LogUtils.logDebug("PrintersListFragment", "Bluetooth printer selected: " + printer.getDevice().getName());

        // On Android 12+ the scan permission is requested once before the first attempt
        if (isFirstAttempt && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
            // Only the first attempt can take this detour. The scan callback calls printTo with
            // isFirstAttempt false, so the permission is asked once per selection, and printing
            // goes ahead whether or not it was granted.
            pendingPrinter = printer;
            bluetoothScanLauncher.launch(Manifest.permission.BLUETOOTH_SCAN);
            return;
        }

        // Connecting and printing block, so they run off the main thread. Every UI change from
        // here is posted to rootView.
        Thread thread = new Thread(() -> {
            // Set when a retry starts, so that this attempt's finally block leaves the overlay
            // visible and the second attempt hides it.
            boolean retrying = false;
            try {
                // createPrinterForDevice opens the Bluetooth connection itself. A connection
                // failure throws into the catch block below, like a print failure does.
                EscPosPrinter escPosPrinter = EscPosPrinters.createPrinterForDevice(printer);
                escPosPrinter.printFormattedText(printData);
                printer.disconnect();
                rootView.post(() -> returnToOrders());
            } catch (Exception e) {
                // Disconnecting before the retry lets the second attempt open a fresh connection.
                printer.disconnect();
                if (isFirstAttempt) {
                    LogUtils.logInfo("PrintersListFragment", "Print failed. Retry");
                    retrying = true;
                    // The retry passes false, so it skips the scan-permission check and, if it
                    // fails, shows a toast instead of retrying again. That allows at most two
                    // attempts per tap.
                    printTo(printer, false);
                } else {
                    e.printStackTrace();
                    rootView.post(() -> {
                        Toast.makeText(requireContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    });
                }
            } finally {
                if (!retrying) {
                    rootView.post(() -> {
                        setInProcessVisible(false);
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Shows the permission panel only when the cached flag is false. The enable-Bluetooth panel
     * starts hidden and is shown only when permission is held, an adapter exists and it is off.
     * Example: permission granted and Bluetooth off gives a hidden permission panel and a visible
     * enable panel.
     */
    protected void updateLayoutVisibility() {
        LinearLayout requestPermissionLayout = (LinearLayout) rootView.findViewById(R.id.requestPermissionLayout);
        requestPermissionLayout.setVisibility(hasBluetoothPermission ? View.GONE : View.VISIBLE);

        LinearLayout enableBluetoothLayout = (LinearLayout) rootView.findViewById(R.id.enableBluetoothLayout);
        enableBluetoothLayout.setVisibility(View.GONE);

        if (hasBluetoothPermission) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                enableBluetoothLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<>(requireContext(), R.layout.item_list_string);
        hasBluetoothPermission = hasBluetoothPermission();
        // On denial a toast is shown, but only when a view exists. The flag is then recomputed
        // from the system rather than taken from isGranted, and the panels and list are refreshed.
        bluetoothConnectLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), (isGranted) -> {
            if (!isGranted) {
                if (rootView != null) {
                    rootView.post(() -> Toast.makeText(getContext(), R.string.insufficient_permissions, Toast.LENGTH_SHORT).show());
                }
            }
            hasBluetoothPermission = hasBluetoothPermission();
            updateLayoutVisibility();

            if (hasBluetoothPermission)
                loadPrinters();
        });

        // Denial only shows a toast, and printing resumes with pendingPrinter either way.
        bluetoothScanLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), (isGranted) -> {
            if (!isGranted) {
                if (rootView != null) {
                    rootView.post(() -> Toast.makeText(getContext(), R.string.insufficient_permissions, Toast.LENGTH_SHORT).show());
                }
            }
            if (pendingPrinter != null) {
                printTo(pendingPrinter, false);
            }
        });


        // Runs whatever the result code is, since the adapter state may have changed. The list is
        // reloaded only when permission is held.
        enableBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                updateLayoutVisibility();

                if(hasBluetoothPermission)
                    loadPrinters();
            }
        });

        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Other actions are ignored. A state change can show or hide the enable panel
                // while the screen is open.
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    updateLayoutVisibility();
                }
            }
        };

        // These values come from the Bundle built by newInstance.
        orderId = getArguments().getInt("orderId");
        printData = getArguments().getString("printData");

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        requireContext().registerReceiver(stateReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is replaced on each inflation, and every helper looks its widgets up under it.
        rootView = inflater.inflate(R.layout.fragment_escpos_printers_list_bluetooth, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.list);
        // The empty view with the add-printer hint shows whenever the adapter holds no rows.
        listView.setEmptyView(rootView.findViewById(R.id.emptyList));
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        SwipeRefreshLayout srl = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        srl.setOnRefreshListener(() -> loadPrinters());

        Button requestPermission = rootView.findViewById(R.id.requestPermission);
        requestPermission.setOnClickListener((view) -> {
            requestBluetoothPermission();
        });

        Button requestEnableBluetooth = rootView.findViewById(R.id.requestEnableBluetooth);
        requestEnableBluetooth.setOnClickListener((view) -> {
            requestEnableBluetooth();
        });

        TextView title = (TextView) rootView.findViewById(R.id.emptyListTitle);
        // The title size comes from the theme's baseFontSize attribute.
        float fontSize = ThemeUtils.getDimension(requireContext(), R.attr.baseFontSize, true);
        title.setTextSize(fontSize);
        title.setText(R.string.add_bluetooth_printer);

        TextView description = (TextView) rootView.findViewById(R.id.emptyListDescription);
        description.setText(R.string.refresh_list);

        // Sets the panels from the flag computed in onCreate before any list load.
        updateLayoutVisibility();

        if (hasBluetoothPermission)
            loadPrinters();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate on the same context.
        requireContext().unregisterReceiver(stateReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are PrinterItem objects, added by loadPrinters.
        PrinterItem item = (PrinterItem) adapter.getItem(position);

        if (item == null) {
            return;
        }
        onPrinterSelected(item.printer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The permission is rechecked because the user may change it in system settings while
        // away. The list is then reloaded with the fresh flag.
        hasBluetoothPermission = hasBluetoothPermission();
        loadPrinters();
    }
}
