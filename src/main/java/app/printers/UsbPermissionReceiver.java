/*
 * Handles the broadcast the system sends back after UsbPrintersFragment asks for access to a USB
 * device. If access was granted and a device is attached to the intent, it opens a UsbConnection,
 * prints the fragment's printData and navigates back to the order screen. For a matching action it
 * always hides the progress overlay and then unregisters itself.
 */
package app.printers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.usb.UsbConnection;

class UsbPermissionReceiver extends BroadcastReceiver {

    final UsbPrintersFragment fragment;

    UsbPermissionReceiver(UsbPrintersFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, and the receiver is unregistered only after handling the USB
        // permission action.
        if (UsbPrintersFragment.ACTION_USB_PERMISSION.equals(intent.getAction())) {
            synchronized (this) {
                UsbManager manager = (UsbManager) this.fragment.requireContext().getSystemService(Context.USB_SERVICE);
                // "device" and "permission" are the string values of UsbManager.EXTRA_DEVICE and
                // UsbManager.EXTRA_PERMISSION_GRANTED.
                UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
                if (intent.getBooleanExtra("permission", false) && manager != null && device != null) {
                    UsbConnection connection = new UsbConnection(manager, device);
                    try {
                        EscPosPrinter printer = EscPosPrinters.createPrinterForConnection(connection);
                        printer.printFormattedText(this.fragment.printData);
                        this.fragment.returnToOrders();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this.fragment.requireContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        // Disconnects after both success and failure. The overlay change is posted
                        // because it touches views.
                        connection.disconnect();
                        this.fragment.rootView.post(() -> {
                            this.fragment.setInProcessVisible(false);
                        });
                    }
                } else {
                    this.fragment.rootView.post(() -> {
                        this.fragment.setInProcessVisible(false);
                    });
                }
                // Unregistering here pairs with the registration made on each tap in onItemClick,
                // so the next tap can register again.
                this.fragment.requireContext().unregisterReceiver(this.fragment.usbReceiver);
            }
        }
    }
}
