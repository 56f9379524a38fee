/*
 * Tests PrintActivity under Robolectric, with one bonded printer-class device on an enabled
 * adapter. Helpers open the activity with a type and JSON data as extras, read the preview back as
 * trimmed text lines with "<image>" for each image, switch the paper width, and wait on the main
 * looper or on a condition. The tests cover each receipt type's preview at both widths, the logo
 * and large-text switches, rejected input, choosing and checking a printer, refusals to print, and
 * Bluetooth switching off. They also cover the bytes a print sends through a shadowed RFCOMM
 * socket and the settings kept for the next opening.
 */
package com.evvotec.avihzpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/**
 * InsecureSockets replaces Robolectric's BluetoothDevice shadow in every test of the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintTest.InsecureSockets.class)
public class PrintTest {
    /** Robolectric shadows only the secure RFCOMM socket: the insecure one gets a socket of its own too. */
    @Implements(BluetoothDevice.class)
    public static class InsecureSockets extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws java.io.IOException {
            // Failing while the adapter is off lets a test make the printer check fail just by
            // disabling Bluetooth.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) throw new java.io.IOException("Bluetooth is off");
            return Shadow.newInstanceOf(BluetoothSocket.class);
        }
    }

    /**
     * org.json accepts the single-quoted strings these templates use; the %s slots take a name or
     * a ref_id through String.format.
     */
    static final String USER = "'user':{'name':'Ani','node':{'officer_id':'K1','agen_id':'A1','parent_pos_id':'40000'}}";
    static final String PERSON = "{'name':'%s','address':'Jl. Mawar 1','kota':'Bandung','kode_pos':'40111','phone':'0812','zipcode':'40111','city':'Bandung','country':'ID'}";
    /**
     * SHIPMENT is left open: RESI appends its duplicate flag and the closing brace, while the job
     * lists append only the brace.
     */
    static final String SHIPMENT = "{'ref_id':'%s','product_code':'PKH','product':{'name':'Kilat'}," + USER
            + ",'receiver':" + String.format(PERSON, "Budi") + ",'sender':" + String.format(PERSON, "Sari")
            + ",'item':{'name':'Buku','value':'50000'},'created_at':'01-02-2024'";
    static final String PREPAID = "{'ref_id':'TRX1','agen_name':'Agen Satu','product_name':'Pulsa 10K','nominal':'10000',"
            + "'customer_no':'0812345','created_at':'2024-02-01','price':10500,'sn':'SN123'}";
    static final String RESI = String.format(SHIPMENT, "P123") + ",'duplicate':false}";
    /**
     * The two postpaid entries carry their meter details under different paths, and both lines
     * checked for the first one come from its second period. The shop lines follow from 2 × 5000 +
     * 12000 = 22000: at 58 mm, "Total" and the amount each fill a 16-character column.
     */
    static final String[][] TYPES = {
            // type, data, a line at 58 mm, a line at 80 mm
            {"prepaid", PREPAID, "Agen   : Agen Satu", "Serial Number           : SN123"},
            {"postpaid", "{'ref_id':'TRX2','agen_name':'Agen Satu','provider':'PLN','customer_no':'5123','customer_name':'Budi',"
                    + "'created_at':'2024-02-01','price':100000,'customPrice':2500,'supplier':'MP','type':'pln','supplier_response':"
                    + "{'lembar_tagihan':2,'tagihan':{'detail':[{'periode':'JAN24','meter_awal':'100','meter_akhir':'150'},"
                    + "{'periode':'FEB24','meter_awal':'150','meter_akhir':'210'}]}}}",
                    "Periode      : FEB24", "Awal-Akhir              : 150-210"},
            {"postpaid", "{'ref_id':'TRX3','agen_name':'Agen Satu','provider':'PDAM','customer_no':'77','customer_name':'Budi',"
                    + "'created_at':'2024-02-01','price':50000,'supplier':'DF','type':'pdam','supplier_response':"
                    + "{'lembar_tagihan':1,'detail':[{'periode':'MAR24','meter_awal':'1','meter_akhir':'9'}]}}",
                    "Awal-Akhir   : 1-9", "Periode                 : MAR24"},
            {"resi", RESI, "Penerima : Budi", "Pengirim : Sari"},
            {"resi", "{'ref_id':'JOB1','collective':true,'duplicate':true,'transactions':[" + String.format(SHIPMENT, "P1") + "},"
                    + String.format(SHIPMENT, "P2") + "}]}", "No. Transaksi : P2", "Bukti Tanda Terima Duplikat"},
            {"manifest", "{'ref_id':'M1','transactions':[" + String.format(SHIPMENT, "P1") + "}," + String.format(SHIPMENT, "P2") + "}]}",
                    "Jumlah Kiriman : 2", "2. P2"},
            {"cn23", "{'resi':'CN1','duplicate':false,'shipper':" + String.format(PERSON, "Sari") + ",'receiver':" + String.format(PERSON, "Bob")
                    + ",'detailedcontents':[{'description':'Kain','quantity':'2','weight':'1','value':'10','hscode':'5208','origincountry':'ID'}],"
                    + "'itemcategory':'Gift','weight':'1.2','totalvalue':'10','postalcharges':'150000','created_at':'01-02-2024'," + USER + "}",
                    "No. Kiriman : CN1", "Nomor tarif HS (7)      : 5208"},
            {"shop", "{'ref_id':'S1','agen_name':'Agen Satu','created_at':'2024-02-01','items':[{'name':'Kopi','quantity':2,'price':5000},"
                    + "{'name':'Gula','quantity':1,'price':12000}]}", "Total                Rp22.000,00", "Gula"},
    };

    private BluetoothAdapter adapter;
    private BluetoothDevice printer;

    @Before
    public void bondPrinter() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer58");
        // BluetoothClass is made by reading a parcel, and setDataPosition(0) rewinds it after the
        // write so the read starts at the value.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(0x0680); // imaging, printer
        parcel.setDataPosition(0);
        shadowOf(printer).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        // The device is obtainable by address and is also listed as bonded, and that bonded list
        // is what PrintActivity offers.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(printer)));
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as work posted by a click, a selection
        // or a broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PrintActivity open(String type, String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintActivity.class).putExtra("type", type).putExtra("data", data);
        // setup runs the lifecycle through resume, and idle then runs what it posted, so the
        // preview and the printer label are ready on return.
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static List<String> preview(PrintActivity activity) {
        List<String> lines = new ArrayList<>();
        collect(activity.findViewById(R.id.print_preview_layout), lines);
        return lines;
    }

    /**
     * Walks depth-first in child order. Views that are neither text, images nor groups are
     * skipped.
     */
    private static void collect(View view, List<String> lines) {
        if (view instanceof TextView) {
            lines.add(((TextView) view).getText().toString().trim());
        } else if (view instanceof ImageView) {
            lines.add("<image>");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), lines);
        }
    }

    /**
     * Position 0 is 58 mm and position 1 is 80 mm, as the TYPES columns and the printing test use
     * them; idle lets the selection listener run.
     */
    private static void paperWidth(PrintActivity activity, int position) {
        ((Spinner) activity.findViewById(R.id.dropdown_paper_width)).setSelection(position);
        idle();
    }

    @Test
    public void previewShowsEachTypeAtBothWidths() {
        for (String[] type : TYPES) {
            PrintActivity activity = open(type[0], type[1]);
            paperWidth(activity, 0);
            // The failure message includes the whole preview, to show what was drawn instead.
            assertTrue(type[0] + " 58: " + preview(activity), preview(activity).contains(type[2]));
            paperWidth(activity, 1);
            assertTrue(type[0] + " 80: " + preview(activity), preview(activity).contains(type[3]));
        }
    }

    @Test
    public void previewSwitchesLogoLargeTextAndShowsQrCode() {
        PrintActivity activity = open("resi", RESI);
        List<String> lines = preview(activity);
        // With the default settings, the first two preview entries are both images.
        assertEquals("<image>", lines.get(0));
        assertEquals("<image>", lines.get(1));
        // Turning the logo off removes one of those images, so the title text moves up to second
        // place.
        activity.findViewById(R.id.switch_print_logo).performClick();
        assertEquals("<image>", preview(activity).get(0));
        assertEquals("Bukti Tanda Terima", preview(activity).get(1));

        // Looked up again after the switch, so the size is read from the views now shown; large
        // text doubles it.
        ViewGroup block = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.print_preview_layout)).getChildAt(0);
        float normal = ((TextView) block.getChildAt(1)).getTextSize();
        activity.findViewById(R.id.switch_large_text).performClick();
        block = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.print_preview_layout)).getChildAt(0);
        assertEquals(2 * normal, ((TextView) block.getChildAt(1)).getTextSize(), 0.01);
    }

    @Test
    public void badDataOrUnknownTypeClosesWithMessage() {
        // Three rejections: an unknown type, data that is not JSON, and prepaid data missing its
        // sn field.
        for (String[] bad : new String[][]{{"voucher", PREPAID}, {"prepaid", "{bukan json"}, {"prepaid", PREPAID.replace(",'sn':'SN123'", "")}}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintActivity.class).putExtra("type", bad[0]).putExtra("data", bad[1]);
            // create alone is enough, because the activity is already finishing by then.
            assertTrue(Robolectric.buildActivity(PrintActivity.class, intent).create().get().isFinishing());
            assertEquals("Gagal mengolah data", ShadowToast.getTextOfLatestToast());
            // Cleared so the next case cannot pass on this case's toast.
            ShadowToast.reset();
        }
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        SignInTest.await(condition);
    }

    private static int icon(PrintActivity activity) {
        TextView name = activity.findViewById(R.id.printer_device_name);
        // Returns the resource id of the label's left drawable, or 0 when it has none.
        return name.getCompoundDrawables()[0] == null ? 0 : shadowOf(name.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void choosesPrinterFromListOrBondedDevicesAndChecksIt() throws Exception {
        PrintActivity activity = open("prepaid", PREPAID);
        assertEquals("Printer belum dipilih >", ((TextView) activity.findViewById(R.id.printer_device_name)).getText().toString());
        activity.findViewById(R.id.printer_device_selector).performClick();
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The list starts with the "Lainnya" entry, followed by each bonded device by name.
        assertEquals(Arrays.asList("Lainnya", "Printer58"), Arrays.asList(Arrays.stream(list.getItems()).map(CharSequence::toString).toArray()));
        // Picking a device shows its name and starts a check, and isCheckingPrinter stays true
        // until the check ends.
        list.clickOnItem(1);
        assertEquals("Printer58 >", ((TextView) activity.findViewById(R.id.printer_device_name)).getText().toString());
        await(() -> !activity.isCheckingPrinter);
        assertTrue(activity.printerReady);
        assertEquals(R.drawable.check_small, icon(activity));

        activity.findViewById(R.id.printer_device_selector).performClick();
        // The first entry opens a second list, of the bonded devices.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog bonded = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Printer58", bonded.getItems()[0].toString());
        // With the adapter off, InsecureSockets throws. The check therefore fails, the label gets
        // the cross icon, and printing is refused with a toast.
        shadowOf(adapter).setEnabled(false);
        bonded.clickOnItem(0);
        await(() -> !activity.isCheckingPrinter);
        assertFalse(activity.printerReady);
        assertEquals(R.drawable.cross_small, icon(activity));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.print_struk));
        assertEquals("Bluetooth printer anda tidak berhasil ditemukan", ShadowToast.getTextOfLatestToast());

        // With no bonded devices, the first entry shows a dialog with the title checked below
        // instead of a device list.
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        activity.findViewById(R.id.printer_device_selector).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Koneksi Printer tidak ditemukan", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void printRefusesWithoutReadyPrinter() throws Exception {
        PrintActivity activity = open("prepaid", PREPAID);
        // With no device chosen, printing stops at a toast.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.print_struk));
        assertEquals("Bluetooth Printer belum dipilih", ShadowToast.getTextOfLatestToast());

        // Choosing the device starts a check, and printing during that check is refused with a
        // wait message.
        activity.setSelectedDevice(printer, true);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.print_struk));
        assertEquals("Mengecek koneksi perangkat, harap tunggu", ShadowToast.getTextOfLatestToast());
        await(() -> !activity.isCheckingPrinter);

        // A device that is no longer bonded is refused, and selectedDevice is cleared.
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.print_struk));
        assertEquals("Koneksi bluetooth tidak valid", ShadowToast.getTextOfLatestToast());
        assertNull(activity.selectedDevice);
    }

    @Test
    public void bluetoothTurningOffClosesTheScreen() {
        PrintActivity activity = open("prepaid", PREPAID);
        // The TURNING_OFF state broadcast closes the screen once idle delivers it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        idle();
        assertTrue(activity.isFinishing());
    }

    /** Prints and reads what the printer received until the result dialog shows. */
    private static byte[] print(PrintActivity activity, InputStream printerInput) throws Exception {
        // The dialog shown before printing is remembered, so the wait ends only on a new dialog
        // that is not a ProgressDialog, which is the result.
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.print_struk));
        await(() -> {
            // Bytes are drained on each poll while printing, then once more after the result
            // dialog, so nothing written just before it is missed. The IOException is wrapped
            // because a BooleanSupplier cannot throw it.
            try {
                while (printerInput.available() > 0) received.write(printerInput.read());
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != before && !(latest instanceof android.app.ProgressDialog);
        });
        while (printerInput.available() > 0) received.write(printerInput.read());
        return received.toByteArray();
    }

    private static boolean contains(byte[] data, byte... part) {
        // ISO-8859-1 maps each byte to exactly one char, so a substring search on the strings is a
        // byte-sequence search.
        return new String(data, StandardCharsets.ISO_8859_1).contains(new String(part, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void printsReceiptAsEscPosAndRestoresSettings() throws Exception {
        PrintActivity activity = open("resi", RESI);
        activity.findViewById(R.id.printer_device_selector).performClick();
        // Item 1 is the bonded printer, and printing needs its check to have succeeded.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await(() -> activity.printerReady);
        paperWidth(activity, 1);
        // The test reads what the activity sent from this socket's sink, obtained for the same
        // UUID.
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));

        byte[] sent = print(activity, shadowOf(socket).getOutputStreamSink());
        assertEquals("Sukses", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(contains(sent, (byte) 0x1B, (byte) 0x40));
        assertTrue("logo raster 48x48", contains(sent, (byte) 0x1D, (byte) 0x76, (byte) 0x30, (byte) 0, (byte) 6, (byte) 0, (byte) 48, (byte) 0));
        assertTrue("centred, underlined title", contains(sent, (byte) 0x1B, (byte) 0x61, (byte) 1, (byte) 0x1D, (byte) 0x21, (byte) 0, (byte) 0x1B, (byte) 0x2D, (byte) 1));
        assertTrue(contains(sent, "Bukti Tanda Terima".getBytes()));
        // The QR payload bytes end with the receipt's ref_id, P123.
        assertTrue("QR code of the receipt", contains(sent, (byte) 0x1D, (byte) 0x28, (byte) 0x6B, (byte) 7, (byte) 0, (byte) 0x31, (byte) 0x50, (byte) 0x30, (byte) 'P', (byte) '1', (byte) '2', (byte) '3'));
        assertTrue(contains(sent, "Penerima : Budi".getBytes()));

        // Confirming the success dialog closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        PrintActivity again = open("resi", RESI);
        // A new opening restores the printer and the 80 mm width chosen before.
        assertEquals("Printer58 >", ((TextView) again.findViewById(R.id.printer_device_name)).getText().toString());
        assertEquals(1, ((Spinner) again.findViewById(R.id.dropdown_paper_width)).getSelectedItemPosition());
        await(() -> again.printerReady);
        // With the connect failing, the print ends in a dialog other than the success one, and the
        // screen stays open.
        shadowOf(socket).setConnectException(new java.io.IOException("no printer"));
        ((android.widget.Switch) again.findViewById(R.id.switch_print_logo)).setChecked(false);
        print(again, shadowOf(socket).getOutputStreamSink());
        assertEquals("Terjadi kesalahan koneksi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(again.isFinishing());
    }
}
