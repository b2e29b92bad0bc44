// Stand-in for com.dantsu.escposprinter.connection.usb.UsbPrintersConnections of the ESC/POS thermal
// printer library, which no package registry serves: the attached USB devices of the printer class.
package com.dantsu.escposprinter.connection.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbPrintersConnections {
    private final Context context;

    public UsbPrintersConnections(Context context) {
        this.context = context;
    }

    /**
     * The attached devices with a printer-class interface, or null without a USB service.
     */
    public UsbConnection[] getList() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return null;
        }
        List<UsbConnection> printers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    printers.add(new UsbConnection(usbManager, device));
                    break;
                }
            }
        }
        return printers.toArray(new UsbConnection[0]);
    }
}
