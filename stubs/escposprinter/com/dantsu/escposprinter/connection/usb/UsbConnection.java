// Stand-in for com.dantsu.escposprinter.connection.usb.UsbConnection of the ESC/POS thermal printer
// library, which no package registry serves: a USB printer written to through its bulk OUT endpoint.
package com.dantsu.escposprinter.connection.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.io.OutputStream;

public class UsbConnection extends DeviceConnection {
    private static final int TIMEOUT_MS = 5000;

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;

    public UsbConnection(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    public UsbDevice getDevice() {
        return usbDevice;
    }

    /**
     * Opens the device and claims the first interface with a bulk OUT endpoint. Needs the user's
     * permission for the device (UsbManager.requestPermission).
     */
    @Override
    public UsbConnection connect() throws EscPosConnectionException {
        if (isConnected()) {
            return this;
        }
        UsbInterface usbInterface = null;
        UsbEndpoint endpoint = null;
        for (int i = 0; i < usbDevice.getInterfaceCount() && endpoint == null; i++) {
            UsbInterface candidate = usbDevice.getInterface(i);
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint candidateEndpoint = candidate.getEndpoint(j);
                if (candidateEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && candidateEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbInterface = candidate;
                    endpoint = candidateEndpoint;
                    break;
                }
            }
        }
        if (endpoint == null) {
            throw new EscPosConnectionException("Unable to find an output endpoint on the USB device.");
        }
        final UsbDeviceConnection deviceConnection = usbManager.openDevice(usbDevice);
        if (deviceConnection == null) {
            throw new EscPosConnectionException("Unable to open the USB device.");
        }
        if (!deviceConnection.claimInterface(usbInterface, true)) {
            deviceConnection.close();
            throw new EscPosConnectionException("Unable to claim the USB printer interface.");
        }
        final UsbEndpoint outEndpoint = endpoint;
        final UsbInterface claimedInterface = usbInterface;
        outputStream = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                while (length > 0) {
                    int sent = deviceConnection.bulkTransfer(outEndpoint, bytes, offset, length, TIMEOUT_MS);
                    if (sent <= 0) {
                        throw new IOException("Error while sending data to the USB printer.");
                    }
                    offset += sent;
                    length -= sent;
                }
            }

            @Override
            public void close() {
                deviceConnection.releaseInterface(claimedInterface);
                deviceConnection.close();
            }
        };
        data = new byte[0];
        return this;
    }
}
