/*
 * Turns a tap in the paired-printer list into a selected device on the print activity, passing
 * false as setSelectedDevice's second argument.
 */
package app.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;

import com.evvotec.avihzpay.PrintActivity;

import java.util.List;

public class DeviceSelectListener implements DialogInterface.OnClickListener {
    public final PrintActivity activity;
    public final List<BluetoothDevice> devices;
    public final BluetoothAdapter adapter;

    public DeviceSelectListener(PrintActivity activity, List<BluetoothDevice> devices, BluetoothAdapter adapter) {
        this.activity = activity;
        this.devices = devices;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the row index; it lines up with devices only because the names shown were read
        // from the same paired set in the same order.
        String address = this.devices.get(which).getAddress();

        BluetoothDevice device = this.adapter.getRemoteDevice(address);

        this.activity.setSelectedDevice(device, false);
    }
};
