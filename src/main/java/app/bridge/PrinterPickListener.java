/*
 * Handles the printer chooser: row 0 opens a second dialog listing the phone's paired Bluetooth
 * devices, while any later row selects a known connection directly. The second dialog hands its
 * taps to DeviceSelectListener, or, when nothing is paired, shows a notice closed by
 * DismissClickListener.
 */
package app.bridge;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.widget.Toast;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.evvotec.avihzpay.PrintActivity;
import com.evvotec.avihzpay.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PrinterPickListener implements DialogInterface.OnClickListener {
    public final PrintActivity activity;
    public final BluetoothConnection[] devices;

    public PrinterPickListener(PrintActivity activity, BluetoothConnection[] devices) {
        this.activity = activity;
        this.devices = devices;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Row 0 only shows a toast while the activity's isCheckingPrinter flag is set, so no new
        // list opens during a connection check.
        if (which == 0) {
            if (activity.isCheckingPrinter) {
                Toast.makeText(activity.getApplicationContext(), "Mengecek koneksi perangkat, harap tunggu", Toast.LENGTH_SHORT).show();
            }
            else {
                try {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    List<String> deviceNames = new ArrayList<>();

                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

                    // The names and this list come from the same set in the same iteration order,
                    // so the dialog's row index also indexes this list.
                    List<BluetoothDevice> devices = new ArrayList<>(pairedDevices);

                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice bt : pairedDevices) {
                            deviceNames.add(bt.getName());
                        }

                        final CharSequence[] devicesChar = deviceNames.toArray(new CharSequence[deviceNames.size()]);

                        // Ask for the device
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Pilih Printer Anda");
                        builder.setIcon(R.drawable.ic_print);

                        builder.setItems(devicesChar, new DeviceSelectListener(activity, devices, bluetoothAdapter));

                        builder.show();
                    }
                    else {
                        // Show no device found
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Koneksi Printer tidak ditemukan");
                        builder.setMessage("Silahkan hubungkan perangkat anda dengan bluetooth printer yang anda miliki.");
                        builder.setIcon(R.drawable.ic_print);

                        builder.setPositiveButton("Ok", new DismissClickListener(activity));
                        builder.show();
                    }
                } catch (Exception e) {
                    // Any exception while reading the paired devices or building the dialog is
                    // only printed, and nothing is shown.
                    e.printStackTrace();
                }
            }

        }
        else {
            // Rows after the first are shifted by one against the array: tapping row 2 selects
            // devices[1]; true is passed as setSelectedDevice's second argument here, unlike the
            // false from the paired list.
            activity.setSelectedDevice(this.devices[which - 1].getDevice(), true);
        }
    }
}
