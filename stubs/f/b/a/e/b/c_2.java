// Stand-in for the thermal-printer library (not served): lists the bonded Bluetooth devices whose
// class is an imaging device with the printer bit.
package f.b.a.e.b;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class c_2 {
    public a[] a() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return null;
        List<a> printers = new ArrayList<>();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            BluetoothClass type = device.getBluetoothClass();
            if (type != null && type.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING
                    && (type.getDeviceClass() & 0x80) != 0) {
                printers.add(new a(device));
            }
        }
        return printers.toArray(new a[0]);
    }
}
