// Stand-in for com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections of the
// ESC/POS thermal printer library, which no package registry serves: the paired devices that report
// themselves as printers.
package com.dantsu.escposprinter.connection.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothPrintersConnections {
    /**
     * Major class imaging with the printer bit (0x0680), as printers report it.
     */
    private static final int IMAGING_PRINTER = 0x0680;

    /**
     * The paired printers, or null when there is no Bluetooth adapter or no paired list. Needs the
     * Bluetooth connect permission.
     */
    @SuppressLint("MissingPermission")
    public BluetoothConnection[] getList() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        if (bondedDevices == null) {
            return null;
        }
        List<BluetoothConnection> printers = new ArrayList<>();
        for (BluetoothDevice device : bondedDevices) {
            BluetoothClass bluetoothClass = device.getBluetoothClass();
            if (bluetoothClass == null) {
                continue;
            }
            int deviceClass = bluetoothClass.getDeviceClass();
            if (bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING
                    && (deviceClass == IMAGING_PRINTER || deviceClass == BluetoothClass.Device.Major.IMAGING)) {
                printers.add(new BluetoothConnection(device));
            }
        }
        return printers.toArray(new BluetoothConnection[0]);
    }
}
