/*
 * Wraps one Bluetooth device as a printer connection for the ESC/POS library. openSocket opens an
 * RFCOMM socket to the device and stores its output stream in the inherited outputStream, and
 * closeSocket releases both. The inherited data field is reset to an empty array on every
 * successful open and on every close.
 */
package app.printer.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.util.UUID;

/**
 * Holds one RFCOMM socket to one device. The inherited connect() and disconnect() go straight to
 * openSocket and closeSocket.
 */
public class BluetoothConnection extends DeviceConnection {

    public BluetoothDevice device;
    public BluetoothSocket socket = null;


    /**
     * All three must hold: a socket without a stream, or a socket that is not connected, counts as
     * disconnected.
     */
    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected() && (outputStream != null);
    }

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    @SuppressLint("MissingPermission")
    public DeviceConnection connect() throws EscPosConnectionException {
        return openSocket();
    }

    @Override
    public DeviceConnection disconnect() {
        return closeSocket();
    }

    @SuppressLint("MissingPermission")
    public BluetoothConnection openSocket() throws EscPosConnectionException {
        // Calling openSocket on a live connection returns it as it is, without reopening.
        if (isConnected()) return this;
        if (device == null) throw new EscPosConnectionException("Bluetooth device is not connected.");

        UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); // Standard SerialPortService ID
        try {
            Log.d("STATUS", "connect: trying to connect...");
            socket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
            if (!socket.isConnected()) {
                socket.connect();
            }
            outputStream = socket.getOutputStream();
            data = new byte[0];
        } catch (IOException e) {
            e.printStackTrace();
            // Closing the failed attempt first clears socket and outputStream, so the fallback
            // starts from empty fields.
            closeSocket();
            try {
                Log.e("ERROR", "trying fallback...");
                // fall back to the hidden createRfcommSocket(int) on channel 1
                socket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", int.class).invoke(device, 1);
                if (!socket.isConnected()) {
                    socket.connect();
                }
                outputStream = socket.getOutputStream();
                data = new byte[0];
                Log.e("STATUS", "Connected");
            } catch (Exception e2) {
                Log.e("ERROR", "Couldn't establish Bluetooth connection");
                // Closing clears both fields and keeps isConnected() false, so the next openSocket
                // starts again from the beginning.
                closeSocket();
                throw new EscPosConnectionException("Unable to connect to bluetooth device.");
            }
        }
        return this;
    }

    public BluetoothConnection closeSocket() {
        // The stream is closed before the socket. Each close error is printed and ignored, so both
        // fields are still set to null and closeSocket does not throw from these steps.
        data = new byte[0];
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputStream = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }

        return this;
    }
}
