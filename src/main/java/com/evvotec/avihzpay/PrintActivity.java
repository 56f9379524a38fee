/*
 * Shows a text preview of a receipt passed in as JSON, lets the user choose a Bluetooth printer
 * and print settings, and then prints the receipt. onCreate parses the intent's data and type
 * extras into a ReceiptBase form held by a ReceiptBuilder, restores the saved printer address and
 * draws the preview; the switches and the paper width spinner redraw it when changed. Choosing a
 * printer runs PrinterCheckTask, which opens and closes a socket in the background and sets the
 * printerReady and isCheckingPrinter flags that the print menu item and the picker check. Printing
 * saves the chosen settings to the "pref" SharedPreferences, reads them back into the
 * ReceiptBuilder and hands it to ReceiptPrintTask.
 */
package com.evvotec.avihzpay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import app.bridge.PrintTask;
import app.bridge.PrinterPickListener;
import app.printer.bluetooth.BluetoothConnection;
import app.printer.bluetooth.ReceiptBuilder;
import app.print.receipt.CustomsDeclarationForm;
import app.print.receipt.DeliveryReceipt;
import app.print.core.printer.receipt.ManifestReceipt;
import app.print.receipt.PostpaidReceipt;
import app.print.receipt.PrepaidReceipt;
import app.print.receipt.ReceiptBase;
import app.print.core.printer.receipt.ShopReceipt;

import java.lang.ref.WeakReference;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the printer picker row and both switches, and as the item
 * listener for the paper width spinner, so every one of these controls routes through onClick or
 * onItemSelected.
 */
public class PrintActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    public org.slf4j.Logger logger;
    public String logTag = "PRINT_ACTIVITY";
    /**
     * Holds the parsed form plus the connection and layout settings. It is created in onCreate and
     * changed in place by setSelectedDevice and the print menu item, so it must exist before
     * either of them runs.
     */
    public ReceiptBuilder printData;
    /**
     * Raw extras from the launching intent: data is JSON text, and type chooses the ReceiptBase
     * subclass in onCreate.
     */
    public String receiptData, receiptType;
    public BluetoothDevice selectedDevice;
    public JSONObject receiptJson;
    /**
     * printerReady becomes true only from a PrinterCheckTask result and is reset to false on each
     * device change. isCheckingPrinter is true while a check runs and blocks both printing and
     * opening the picker.
     */
    public boolean printerReady = false, isCheckingPrinter = false;
    /**
     * Latest check task, kept so that leaving the screen can cancel it while it is still running.
     */
    public AsyncTask<BluetoothConnection, Void, Boolean> connectionTask = null;

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.print_menu, menu);
    return super.onCreateOptionsMenu(menu);
}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    // The print item passes through a chain of guards before printing. Any other item, including
    // the up arrow, cancels a running check and closes the screen.
    if (item.getItemId() == R.id.print_struk) {
        String msg = "";
        if (selectedDevice == null) {
            msg = "Bluetooth Printer belum dipilih";
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            // Each failed guard shows a toast and returns without printing.
            return super.onOptionsItemSelected(item);
        } else if (isCheckingPrinter) {
            msg = "Mengecek koneksi perangkat, harap tunggu";
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            return super.onOptionsItemSelected(item);
        } else {
            // Confirms that the chosen address is still among the bonded devices, so a printer
            // that has been unpaired is dropped even if its earlier check succeeded.
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> devices = ba.getBondedDevices();
            boolean hasMatch = false;
            if (devices.size() > 0) {
                for (BluetoothDevice device: devices) {
                    if (device.getAddress().equals(selectedDevice.getAddress())) {
                        hasMatch = true;
                    }
                }
            }
            if (!hasMatch) {
                msg = "Koneksi bluetooth tidak valid";
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                // Clears the choice, which also resets printerReady and starts no new check.
                setSelectedDevice(null, true);
                return super.onOptionsItemSelected(item);
            } else if (!printerReady) {
                msg = "Bluetooth printer anda tidak berhasil ditemukan";
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }

            // The current widget states are saved first and then read back, so the printed output
            // and the next launch use the same values.
            SharedPreferences sharedPref = this.getSharedPreferences("pref", Context.MODE_PRIVATE);
            boolean swPrintLogo = ((Switch)findViewById(R.id.switch_print_logo)).isChecked();
            int spPaperWidth = ((Spinner)findViewById(R.id.dropdown_paper_width)).getSelectedItemPosition();
            boolean swLargeText = ((Switch)findViewById(R.id.switch_large_text)).isChecked();
            String bluetoothAddrToSave = this.selectedDevice.getAddress();

            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            sharedPrefEditor.putBoolean("PREF_PRINT_LOGO", swPrintLogo);
            sharedPrefEditor.putInt("PREF_PAPER_WIDTH_SELECTION_POSITION", spPaperWidth);
            sharedPrefEditor.putBoolean("PREF_TEXT_SIZE", swLargeText);
            sharedPrefEditor.putString("PREF_PRINTER_ADDRESS", bluetoothAddrToSave);
            sharedPrefEditor.apply();

            // tallFont takes the just-saved large text switch, or false if the key is absent.
            printData.tallFont = sharedPref.getBoolean("PREF_TEXT_SIZE", false);
            int position = sharedPref.getInt("PREF_PAPER_WIDTH_SELECTION_POSITION", 0);
            // Spinner position 0 maps to 58 mm paper and position 1 to 80 mm; any other position
            // stays at 58. getPaperWidth uses the same mapping for the preview.
            float pWidth = 58;
            if (position == 0) {
                pWidth = 58;
            } else if (position == 1) {
                pWidth = 80;
            }
            printData.paperWidth = pWidth;
            // The 32 and 48 charsPerLine values match the column counts the preview uses, 32 for 58
            // and 48 for 80. Keep both places in step.
            if (printData.paperWidth == 58) {
                printData.printWidthMM = 48;
                printData.charsPerLine = 32;
            } else if (printData.paperWidth == 80) {
                printData.printWidthMM = 72;
                printData.charsPerLine = 48;
            }
            // The logo defaults to on when the key is missing, which matches the switch default
            // set in onCreate.
            printData.withImage = sharedPref.getBoolean("PREF_PRINT_LOGO", true);

            this.logger.info("PrintActivity: printing data: "+this.receiptData+", type: "+this.receiptType);

            // The print task receives the shared ReceiptBuilder and holds the activity only
            // weakly.
            new ReceiptPrintTask(this.printData, this).execute();
          }
    } else {
        // Only a running check is cancelled; a task that has finished or not yet started is left
        // as it is.
        if (connectionTask != null) {
            if (connectionTask.getStatus() == AsyncTask.Status.RUNNING) {
                connectionTask.cancel(true);
            }
        }

        finish();
    }

    // Reached by the non-print branch and after a print has started; the guard branches return
    // early with the same call.
    return super.onOptionsItemSelected(item);
}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);
        this.setTitle("Cetak Struk");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.logger = org.slf4j.LoggerFactory.getLogger(PrintActivity.class);

       // Registered here and unregistered in onDestroy, so the receiver lives as long as the
       // activity and can close the screen when Bluetooth is switched off.
       IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
       registerReceiver(bluetoothStateReceiver, filter);

        SharedPreferences sharedPref = this.getSharedPreferences("pref", Context.MODE_PRIVATE);
        View devicePicker = findViewById(R.id.printer_device_selector);
        devicePicker.setOnClickListener(this);

        // Each control is set from the saved preferences before its listener is attached. The
        // defaults are logo on, spinner position 0 (58 mm) and small text.
        Switch swPrintLogo = ((Switch)findViewById(R.id.switch_print_logo));
        swPrintLogo.setChecked(sharedPref.getBoolean("PREF_PRINT_LOGO", true));
        swPrintLogo.setOnClickListener(this);

        Spinner spinner = (Spinner) findViewById(R.id.dropdown_paper_width);
        int selectedPos = sharedPref.getInt("PREF_PAPER_WIDTH_SELECTION_POSITION", 0);
        spinner.setSelection(selectedPos);
        spinner.setOnItemSelectedListener(this);

        Switch swLargeText = ((Switch)findViewById(R.id.switch_large_text));
        swLargeText.setChecked(sharedPref.getBoolean("PREF_TEXT_SIZE", false));
        swLargeText.setOnClickListener(this);

        Intent intent = getIntent();
        this.receiptData = intent.getStringExtra("data");
        // A type outside the six names below, or a null type, throws and lands in the catch below,
        // which shows a toast and closes the screen.
        this.receiptType = intent.getStringExtra("type");

        try {
            this.receiptJson = new JSONObject(this.receiptData);

            Resources activityRes = getResources();
            Drawable logoBitmap = activityRes.getDrawable(R.mipmap.ic_launcher);
           // The builder starts with a connection for selectedDevice, which is still null on a
           // fresh activity; restoreSavedPrinter below replaces the connection when it finds the
           // saved printer. The builder must exist before that call and before refreshPreview,
           // because both of them use it.
           this.printData = new ReceiptBuilder(new com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection(this.selectedDevice), logoBitmap);

           ReceiptBase form;
           switch(this.receiptType) {
               case "prepaid":
                    form = new PrepaidReceipt(this.receiptJson);
                   break;
               case "postpaid":
                    form = new PostpaidReceipt(this.receiptJson);
                   break;
               case "resi":
                    form = new DeliveryReceipt(this.receiptJson);
                   break;
               case "manifest":
                    form = new ManifestReceipt(this.receiptJson);
                   break;
               case "cn23":
                    form = new CustomsDeclarationForm(this.receiptJson);
                   break;
               case "shop":
                    form = new ShopReceipt(this.receiptJson);
                   break;
               default:
                   throw new Exception("UNKNOWN TYPE");
           }
           this.printData.form = form;
           // The empty default means no saved printer, and restoreSavedPrinter treats that as no
           // selection.
           String savedBluetoothAddr = sharedPref.getString("PREF_PRINTER_ADDRESS", "");
           restoreSavedPrinter(savedBluetoothAddr);

            refreshPreview();
        } catch (Exception e) {
            e.printStackTrace();

            Log.e("print_activity", "onCreate: failed to create jsonobject");
            Toast.makeText(getApplicationContext(), "Gagal mengolah data", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bluetoothStateReceiver);
    }

    /**
     * Reacts only to the turning-off transition; every other adapter state change is ignored.
     */
    public final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch(state) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        logger.info("PrintActivity: Bluetooth Turning Off");
                        Toast.makeText(context, "Bluetooth tidak aktif, silahkan aktifkan kembali bluetooth anda", Toast.LENGTH_LONG).show();
                        // Closing the screen here also unregisters this receiver through
                        // onDestroy.
                        finish();
                        break;
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
    // The picker row opens the printer list, and either switch redraws the preview with its new
    // state.
    switch (view.getId()) {
        case R.id.printer_device_selector:
            Log.d(logTag, "onClick: printer device selector");
            if (isCheckingPrinter) {
                Toast.makeText(getApplicationContext(), "Mengecek koneksi perangkat, harap tunggu", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    BluetoothPrintersConnections printers = new BluetoothPrintersConnections();
                    com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection[] printList = printers.getList();
                    if (printList != null) {
                        // Index 0 holds the Lainnya entry and printer i of printList sits at index
                        // i + 1. For example, two printers give three names. PrinterPickListener
                        // is handed the unshifted list.
                        String[] printNames = new String[printList.length + 1];
                        int surIndex = 1;
                        printNames[0] = "Lainnya";
                        for(com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection pr : printList) {
                            printNames[surIndex] = pr.getDevice().getName();
                            surIndex++;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(PrintActivity.this);
                        builder.setTitle("Pilih Printer Anda");
                        builder.setIcon(R.drawable.ic_print);
                        builder.setItems(printNames, new PrinterPickListener(this, printList));
                        builder.show();
                        break;
                    }
                } catch (Exception e) {
                    this.logger.error("PrintActivity: Failed to list detected bluetooth printer");
                    e.printStackTrace();
                }
            }
            break;

        case R.id.switch_large_text:
        case R.id.switch_print_logo:
            refreshPreview();
            break;

        default:
            break;
    }
    }

    /**
     * Builds one preview line as a monospace TextView. Large text doubles the size to 24 sp but
     * halves the horizontal scale, so the glyphs are taller while each line keeps the same width.
     * Right and default (left) alignment pad the text with spaces to 32 or 48 columns according to
     * the paper width. For example, a right-aligned "ab" on 58 mm becomes 30 spaces followed by
     * "ab". Center leaves the text unpadded. Padding never shortens text that is longer than the
     * width.
     */
    public TextView createTextView(String text, String alignment, boolean bold, boolean underlined) {
        boolean isLarge = ((Switch) findViewById(R.id.switch_large_text)).isChecked();
        int textSize = 12;
        float textScale = 1;

        if (isLarge) {
            textSize = 24;
            textScale = 0.5f;
        }

        switch(alignment) {
            case "center":
                break;
            case "right":
                if (getPaperWidth() == 58) {
                    text = String.format("%32s", text);
                } else {
                    text = String.format("%48s", text);
                }
                break;
            default:
                if (getPaperWidth() == 58) {
                    text = String.format("%-32s", text);
                } else {
                    text = String.format("%-48s", text);
                }
                break;
        }

        TextView txv = new TextView(PrintActivity.this);
        txv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        txv.setTextScaleX(textScale);
        txv.setTextColor(getResources().getColor(R.color.black));
        // Gravity is always centred. Because padded lines fill the full column width in a
        // monospace font, left and right lines still line up at their edges.
        txv.setGravity(Gravity.CENTER);

        if (bold) {
            txv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        } else {
            txv.setTypeface(Typeface.MONOSPACE);
        }

        if (underlined) {
            txv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        }

        txv.setText(text);

        return txv;
    }

    /**
     * Encodes data as a QR code that is 300 px square for 58 mm paper and 350 px for 80 mm (300
     * for any other width), then copies the bit matrix into an ARGB bitmap one pixel at a time. If
     * encoding fails, the trace is printed and the ImageView is returned with no image.
     */
    public ImageView createQrCodeView(String data, float paperWidth) {
        ImageView qrImage = new ImageView(PrintActivity.this);
        MultiFormatWriter writer = new MultiFormatWriter();
        int wh = 300;
        if (paperWidth == 58) {
            wh = 300;
        } else if (paperWidth == 80) {
            wh = 350;
        }
        try {
            BitMatrix bitMatrix = writer.encode(
                    data, BarcodeFormat.QR_CODE,
                    wh, wh,
                    null
            );

            int bmwidth = bitMatrix.getWidth();
            int bmheight = bitMatrix.getHeight();
            // Row-major buffer: module (x, y) goes to index y * width + x. For example, with a
            // width of 300 the point (5, 2) lands at 605.
            int[] pixels = new int[bmwidth * bmheight];
            for (int y = 0; y < bmheight; y++) {
                int offset = y * bmwidth;
                for (int x = 0; x < bmwidth; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(bmwidth, bmheight, Bitmap.Config.ARGB_8888);
            // The stride equals the width because the buffer has no padding between rows.
            bitmap.setPixels(
                    pixels,
                    0, bmwidth, 0, 0, bmwidth, bmheight
            );

            qrImage.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return qrImage;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        refreshPreview();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {}

    /**
     * Reads the live spinner rather than the preferences, so the preview follows choices that have
     * not been saved yet.
     */
    public float getPaperWidth() {
        Spinner spinner = (Spinner) findViewById(R.id.dropdown_paper_width);
        int position = spinner.getSelectedItemPosition();

        float pWidth = 58;
        if (position == 0) {
            pWidth = 58;
        } else if (position == 1) {
            pWidth = 80;
        }

        return pWidth;
    }

    /**
     * Rebuilds the preview from scratch. It picks receipt58 or receipt80 from the form according
     * to the spinner, clears the layout, then adds one vertical LinearLayout for each entry of the
     * outer array. Each entry is an array of records. A record with new_line becomes a blank line,
     * one with qrcode becomes a QR image, and any other record's text is split into slices of
     * charCount characters, each shown with the record's alignment, bold and underlined flags.
     */
    public void refreshPreview() {
        int charCount = 32;
        ReceiptBase form = this.printData.form;
        float pw = this.getPaperWidth();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.gravity = Gravity.CENTER;

        JSONArray formJson = null;
        if (pw == 58) {
            // One block per receipt, as printing lays them out.
            formJson = form.receipt58();
            charCount = 32;
        } else {
            formJson = form.receipt80();
            charCount = 48;
        }

        LinearLayout preview_layout = (LinearLayout)findViewById(R.id.print_preview_layout);
        preview_layout.setLayoutParams(lp);
        preview_layout.removeAllViews();
        // A malformed block throws inside the try and is skipped as a whole, because ll is added
        // only after all of its records succeed; the remaining blocks still render.
        for (int k = 0; k < formJson.length(); k++) {
            try {
                JSONArray line = formJson.getJSONArray(k);
                LinearLayout ll = new LinearLayout(PrintActivity.this);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));

                // A logo view is built for every block but added at the top of that block only
                // when the logo switch is on, with a fixed height of 150 px.
                ImageView iv = new ImageView(PrintActivity.this);
                iv.setImageDrawable(getResources().getDrawable(R.mipmap.ic_launcher));
                iv.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 150
                ));

                boolean withLogo = ((Switch)findViewById(R.id.switch_print_logo)).isChecked();
                if (withLogo) {
                    ll.addView(iv);
                }

                for (int i = 0; i < line.length(); i++) {
                    JSONObject rec = line.getJSONObject(i);

                    View element_view = null;
                    // new_line is checked before qrcode, so a record holding both keys becomes a
                    // blank line. A qrcode record encodes its text field.
                    if (rec.has("new_line")) {
                        element_view = createTextView(" ", "left", false, false);
                    } else if (rec.has("qrcode")) {
                        element_view = createQrCodeView(rec.getString("text"), pw);
                    }

                    if (element_view != null) {
                        ll.addView(element_view);
                    } else {
                        // Wrap the text into chunks of the paper's character width
                        String lineText = rec.getString("text");
                        // j steps through the string by charCount via limit, and the last slice is
                        // cut at the end of the string. For example, 70 characters on 58 mm give
                        // slices 0-32, 32-64 and 64-70. An empty text adds no line at all.
                        for (
                                int j = 0, limit = 0;
                                j < lineText.length();
                                j = limit
                        ) {
                            limit += charCount;
                            int limitVal = j + charCount;
                            if (limitVal > lineText.length()) {
                                limitVal = lineText.length();
                            }
                            String text = lineText.substring(j, limitVal);

                            // alignment, bold and underlined are required keys here; if any is
                            // missing, the call throws and the whole block is dropped.
                            ll.addView(createTextView(
                                    text,
                                    rec.getString("alignment"),
                                    rec.getBoolean("bold"),
                                    rec.getBoolean("underlined")
                            ));
                        }
                    }
                }
                preview_layout.addView(ll);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records the chosen device, resets readiness and the status icon, and updates the name label.
     * With a device, it also replaces printData's connection and starts a new PrinterCheckTask,
     * whose result later sets printerReady and shows the tick or cross icon. A null device only
     * shows the placeholder label.
     */
    public void setSelectedDevice(BluetoothDevice bluetoothDevice, boolean trustBondedBluetoothState) {
        this.selectedDevice = bluetoothDevice;
        this.printerReady = false;
        TextView tv = ((TextView)findViewById(R.id.printer_device_name));
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (bluetoothDevice == null) {
            tv.setText("Printer belum dipilih >");
        } else {
            tv.setText(this.selectedDevice.getName().concat(" >"));
            // With true, printing uses the printer library's connection while the check opens a
            // separate BluetoothConnection. With false, the check and printing share one
            // BluetoothConnection.
            if (trustBondedBluetoothState) {
                this.printData.connection = new com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection(bluetoothDevice);
                this.connectionTask = new PrinterCheckTask(this).execute(new BluetoothConnection(bluetoothDevice));
            } else {
                BluetoothConnection connection = new BluetoothConnection(bluetoothDevice);
                this.printData.connection = connection;
                this.connectionTask = new PrinterCheckTask(this).execute(connection);
            }
        }
    }

    /**
     * Looks up the saved address and selects the matching device. An empty address, or one found
     * in neither list, ends with no selection.
     */
    public void restoreSavedPrinter(String savedBluetoothAddress) {
        if (savedBluetoothAddress.equals("")) {
            Log.d(logTag, "getPrefBluetoothConnection: empty bluetoothdeviceaddress");
            setSelectedDevice(null, true);
            return;
        }

        // The printer library's list is searched first and a match is trusted. Only otherwise are
        // bonded devices searched, and a match there is checked over its own connection.
        BluetoothPrintersConnections printers = new BluetoothPrintersConnections();
        com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection[] prList = printers.getList();
        if (prList != null) {
            if (prList.length > 0) {
                for (com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection pr: prList) {
                    if (pr.getDevice().getAddress().equals(savedBluetoothAddress)) {
                        setSelectedDevice(pr.getDevice(), true);
                        return;
                    }
                }
            }
        }

        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = ba.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device: pairedDevices) {
                if (device.getAddress().equals(savedBluetoothAddress)) {
                    setSelectedDevice(device, false);
                    return;
                }
            }
        }

        setSelectedDevice(null, true);
    }

    /**
     * Extends PrintTask with the builder to print. The activity is kept only through a weak
     * reference, so a running print does not keep a closed screen reachable.
     */
    public static class ReceiptPrintTask extends PrintTask {
        public WeakReference<PrintActivity> activityRef;
        public ProgressDialog progressDialog;

        public ReceiptPrintTask(ReceiptBuilder pd, PrintActivity act) {
            super(pd);
            this.activityRef = new WeakReference<PrintActivity>(act);
        }
    }

    /**
     * Checks that a printer answers by opening a socket off the main thread and closing it again.
     * onPreExecute raises isCheckingPrinter and shows the progress bar. onPostExecute clears the
     * flag, stores the result in printerReady, hides the bar and puts a tick or cross beside the
     * device name.
     */
    public static class PrinterCheckTask extends AsyncTask<BluetoothConnection, Void, Boolean> {
        public WeakReference<PrintActivity> activityRef;
        public ProgressBar progressBar;
        public BluetoothConnection printer;

        public PrinterCheckTask(PrintActivity act) {
            this.activityRef = new WeakReference<PrintActivity>(act);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            PrintActivity act = this.activityRef.get();
            act.isCheckingPrinter = true;
            this.progressBar = (ProgressBar) act.findViewById(R.id.printer_check_progress_bar);
            this.progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        public Boolean doInBackground(BluetoothConnection... params) {
            // Only the first connection argument is tested; the field keeps it for the lifetime of
            // the task.
            this.printer = params[0];
            String tag = "STATUS";
            String result = "Test connection: ";
            boolean status = false;
            try {
                Log.d(tag, result + "connecting..");
                // Success needs openSocket to return and isConnected to report true. The socket is
                // then closed at once, so the check leaves no connection open.
                this.printer.openSocket();
                if (this.printer.isConnected()) {
                    Log.d(tag, result + "connected!");
                    status = true;
                    Log.d(tag, result + "disconnecting!");
                    this.printer.closeSocket();
                }
            } catch(EscPosConnectionException e) {
                Log.e("ERROR", "Test connection failed");
            }

            return status;
        }

        @Override
        public void onPostExecute(Boolean isConnected) {
            PrintActivity act = this.activityRef.get();
            act.isCheckingPrinter = false;
            // This is the only place where printerReady can become true, and the print menu item
            // refuses to print until it does.
            act.printerReady = isConnected;
            this.progressBar = (ProgressBar) act.findViewById(R.id.printer_check_progress_bar);
            this.progressBar.setVisibility(View.GONE);
            // Any error while setting the icon is printed, and the flags above keep their new
            // values because they are set before the try.
            try {
                TextView tv = ((TextView)act.findViewById(R.id.printer_device_name));
                if (isConnected) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_small, 0, 0, 0);
                } else {
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cross_small, 0, 0, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
