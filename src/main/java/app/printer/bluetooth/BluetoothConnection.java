package app.printer.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Holds one RFCOMM socket to one device. The inherited a() and b() go straight to openSocket and
 * closeSocket.
 */
public class BluetoothConnection extends f.b.a.e.a {

    public BluetoothDevice device;
    public BluetoothSocket socket = null;


    @Override
    public boolean c() {
        // True only when a socket exists, reports connected, and the stream from getOutputStream
        // is stored. openSocket uses this check to return early.
        return socket != null && socket.isConnected() && (a != null);
    }

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    @SuppressLint("MissingPermission")
    public f.b.a.e.a a() throws f.b.a.f.b {
        return openSocket();
    }

    @Override
    public f.b.a.e.a b() {
        return closeSocket();
    }

    @SuppressLint("MissingPermission")
    public BluetoothConnection openSocket() throws f.b.a.f.b {
        // Repeated calls reuse a live connection instead of opening a second socket.
        if (c()) return this;
        if (device == null) throw new f.b.a.f.b("Bluetooth device is not connected.");

        UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); // Standard SerialPortService ID
        try {
            Log.d("STATUS", "connect: trying to connect...");
            // The insecure socket is tried first. An IOException here or in connect moves on to
            // the channel 1 attempt below.
            socket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
            if (!socket.isConnected()) {
                socket.connect();
            }
            a = socket.getOutputStream();
            b = new byte[0];
        } catch (IOException e) {
            e.printStackTrace();
            closeSocket();
            try {
                Log.e("ERROR", "trying fallback...");
                // fall back to the hidden createRfcommSocket(int) on channel 1
                socket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", int.class).invoke(device, 1);
                if (!socket.isConnected()) {
                    socket.connect();
                }
                a = socket.getOutputStream();
                b = new byte[0];
                Log.e("STATUS", "Connected");
            } catch (Exception e2) {
                Log.e("ERROR", "Couldn't establish Bluetooth connection");
                // Closing clears both fields and keeps c() false, so the next openSocket starts
                // again from the beginning.
                closeSocket();
                throw new f.b.a.f.b("Unable to connect to bluetooth device.");
            }
        }
        return this;
    }

    public BluetoothConnection closeSocket() {
        // Each close runs even if the one before it throws, and the fields always end up null, so
        // calling this twice does no harm.
        b = new byte[0];
        OutputStream outputStream = a;
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            a = null;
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
