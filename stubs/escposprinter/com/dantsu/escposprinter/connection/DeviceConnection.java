// Stand-in for com.dantsu.escposprinter.connection.DeviceConnection of the ESC/POS thermal printer
// library, which no package registry serves: a printer connection that gathers bytes and sends them
// to the output stream the connected device gives.
package com.dantsu.escposprinter.connection;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.io.OutputStream;

public abstract class DeviceConnection {
    protected OutputStream outputStream;
    protected byte[] data = new byte[0];

    public abstract DeviceConnection connect() throws EscPosConnectionException;

    public boolean isConnected() {
        return outputStream != null;
    }

    /**
     * Closes the stream to the device and drops unsent bytes; connect() opens it again.
     */
    public DeviceConnection disconnect() {
        data = new byte[0];
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
            outputStream = null;
        }
        return this;
    }

    /**
     * Adds bytes to the buffer; send() writes them to the device.
     */
    public void write(byte[] bytes) {
        byte[] joined = new byte[data.length + bytes.length];
        System.arraycopy(data, 0, joined, 0, data.length);
        System.arraycopy(bytes, 0, joined, data.length, bytes.length);
        data = joined;
    }

    public void send() throws EscPosConnectionException {
        if (!isConnected()) {
            throw new EscPosConnectionException("Unable to send data to device.");
        }
        try {
            outputStream.write(data);
            outputStream.flush();
            data = new byte[0];
        } catch (IOException e) {
            throw new EscPosConnectionException(e.getMessage());
        }
    }
}
