// Stand-in for the thermal-printer library (not served): a connection to a printer. Bytes are
// gathered in data and sent to the outputStream.
package com.dantsu.escposprinter.connection;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.io.OutputStream;

public abstract class DeviceConnection {
    public OutputStream outputStream;
    public byte[] data = new byte[0];

    public abstract DeviceConnection connect() throws EscPosConnectionException;

    public abstract DeviceConnection disconnect();

    public boolean isConnected() {
        return outputStream != null;
    }

    public void write(byte[] bytes) {
        byte[] joined = new byte[data.length + bytes.length];
        System.arraycopy(data, 0, joined, 0, data.length);
        System.arraycopy(bytes, 0, joined, data.length, bytes.length);
        data = joined;
    }

    /**
     * Writes and flushes with no pause afterwards, unlike the library, whose send then sleeps
     * about one millisecond per 16 bytes.
     */
    public void send() throws EscPosConnectionException {
        if (!isConnected()) throw new EscPosConnectionException("Printer is not connected.");
        try {
            outputStream.write(data);
            outputStream.flush();
            data = new byte[0];
        } catch (IOException e) {
            throw new EscPosConnectionException("Unable to send data to the printer.");
        }
    }
}
