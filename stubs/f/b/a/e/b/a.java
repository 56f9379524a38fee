// Stand-in for the thermal-printer library (not served): a Bluetooth printer connection over an
// RFCOMM serial-port socket to the device c.
package f.b.a.e.b;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class a extends f.b.a.e.a {
    public final BluetoothDevice c;
    public BluetoothSocket socket;

    public a(BluetoothDevice device) {
        this.c = device;
    }

    @Override
    public boolean c() {
        return socket != null && socket.isConnected() && a != null;
    }

    @Override
    public f.b.a.e.a a() throws f.b.a.f.b {
        if (c()) return this;
        if (c == null) throw new f.b.a.f.b("Bluetooth device is not connected.");
        try {
            socket = c.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
            socket.connect();
            a = socket.getOutputStream();
            b = new byte[0];
        } catch (IOException e) {
            b();
            throw new f.b.a.f.b("Unable to connect to bluetooth device.");
        }
        return this;
    }

    @Override
    public f.b.a.e.a b() {
        try {
            if (a != null) a.close();
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        a = null;
        socket = null;
        return this;
    }
}
