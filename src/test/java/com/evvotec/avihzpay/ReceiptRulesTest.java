/*
 * Checks the receipt layouts against their pricing and layout rules, using sample transactions
 * from PrintTest as JSON. Each receipt class turns a transaction into a JSONArray of receipts, and
 * each receipt is a JSONArray of line objects. text() flattens one receipt so the tests can search
 * for expected lines. ReceiptBuilder is then exercised on its own, both for line tagging and for
 * fitting the logo into a raster image.
 */
package com.evvotec.avihzpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import app.print.receipt.DeliveryReceipt;
import app.print.receipt.PostpaidReceipt;
import app.print.receipt.PrepaidReceipt;
import app.printer.bluetooth.ReceiptBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiptRulesTest {

    /**
     * Joins the "text" field of every line object, one per line; a line without text (a QR code
     * row or a blank row) contributes an empty line rather than failing.
     */
    private static String text(JSONArray lines) throws Exception {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < lines.length(); i++) {
            all.append(lines.getJSONObject(i).optString("text")).append('\n');
        }
        return all.toString();
    }

    @Test
    public void pricesFollowTheCustomPriceRules() throws Exception {
        // A custom price on a prepaid transaction becomes the printed price: 12000 is printed as
        // Rp12.000,00.
        JSONObject prepaid = new JSONObject(PrintTest.PREPAID).put("customPrice", 12000);
        assertTrue(text(new PrepaidReceipt(prepaid).receipt58().getJSONArray(0)).contains("Harga        : Rp12.000,00"));

        // Built from the same sample with its customPrice present, so the 58 mm receipt shows an
        // admin fee of Rp2.500,00 added to the Rp100.000,00 base.
        JSONObject postpaid = new JSONObject(PrintTest.TYPES[1][1]);
        String withAdmin = text(new PostpaidReceipt(postpaid).receipt58().getJSONArray(0));
        assertTrue(withAdmin.contains("Biaya Admin    : Rp2.500,00"));
        assertTrue(withAdmin.contains("Total Bayar    : Rp102.500,00"));
        postpaid.remove("customPrice");
        // With customPrice removed, the 80 mm layout shows no admin fee; its labels are padded to
        // 24 characters, wider than the 58 mm labels.
        String withoutAdmin = text(new PostpaidReceipt(postpaid).receipt80().getJSONArray(0));
        assertTrue(withoutAdmin.contains(String.format("%-24s", "Biaya Admin") + ": Rp0,00"));
        assertTrue(withoutAdmin.contains(String.format("%-24s", "Total Bayar") + ": Rp100.000,00"));
        // customPrice is still absent here, so with supplier "BK" the total stays at the base
        // amount.
        postpaid.put("supplier", "BK");
        assertTrue(text(new PostpaidReceipt(postpaid).receipt58().getJSONArray(0)).contains("Total Bayar    : Rp100.000,00"));
    }

    @Test
    public void collectiveJobGivesOneReceiptEachAndMissingFieldCutsItShort() throws Exception {
        JSONObject job = new JSONObject(PrintTest.TYPES[4][1]);
        // The collective sample yields one receipt per transaction: two receipts, the second for
        // P2.
        JSONArray receipts = new DeliveryReceipt(job).receipt80();
        assertEquals(2, receipts.length());
        assertTrue(text(receipts.getJSONArray(1)).contains("No. Transaksi : P2"));

        JSONObject single = new JSONObject(PrintTest.RESI);
        // Removing the receiver stops the layout after its first row, leaving only the QR code.
        single.remove("receiver");
        JSONArray cut = new DeliveryReceipt(single).receipt58().getJSONArray(0);
        assertEquals("only the QR code is left", 1, cut.length());
        assertTrue(cut.getJSONObject(0).has("qrcode"));
    }

    @Test
    public void builderTagsLinesAndDropsMalformedReceipts() throws Exception {
        ReceiptBuilder builder = new ReceiptBuilder(null, null);
        // Right alignment maps to [R], and bold and underline wrap the text inside the font tag.
        assertEquals("[R]<font size='normal'><b><u>Total</u></b></font>\n", builder.formatLine("Total", "right", true, true));
        builder.tallFont = true;
        // With tallFont set, the font size becomes 'tall', and the "middle" alignment comes out as
        // [L].
        assertEquals("[L]<font size='tall'>x</font>\n", builder.formatLine("x", "middle", false, false));

        builder.paperWidth = 80;
        JSONArray rows = new JSONArray("[{'qrcode':true,'text':'P1'},{'new_line':true}]");
        // On 80 mm paper a QR row is printed at size 25, and a new_line row becomes a tall blank
        // line.
        assertEquals("\n\n\n[C]<qrcode size='25'>P1</qrcode>\n\n[L]<font size='tall'> </font>\n", builder.toText(rows));
        // A single row with no alignment makes the whole receipt text empty.
        assertEquals("", builder.toText(new JSONArray("[{'text':'no alignment'}]")));
    }

    @Test
    public void logoIsFittedToThePrinterWidthAndHeight() throws Exception {
        Bitmap wide = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        wide.eraseColor(0xFF000000);
        ReceiptBuilder builder = new ReceiptBuilder(new com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection(null), new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), wide));
        builder.withImage = true;
        builder.printWidthMM = 48;
        builder.initPrinter();
        // A 600 x 400 logo scaled to 384 dots wide keeps its ratio: 400 * 384 / 600 = 256 rows.
        String raster = builder.bitmapToRaster();
        // 384 x 256 dots: GS v 0, 48 bytes a row, 256 rows, every dot black.
        assertTrue(raster.startsWith("\n[C]<img>1d76300030000001ffffffff"));
        // Two hex characters for each byte: an 8-byte header plus 48 * 256 = 12288 image bytes,
        // between the img tags.
        assertEquals("\n[C]<img>".length() + 2 * (8 + 48 * 256) + "</img>\n".length(), raster.length());
    }
}
