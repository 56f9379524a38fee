/*
 * Turns a prepaid purchase transaction JSON into printer line objects for 58 mm or 80 mm paper.
 * Each build method sets the paper width, formats labelled fields into an intermediate JSONObject
 * and passes it to buildReceipt. buildReceipt emits the lines in a fixed order between the shared
 * header and footer. Unlike the postpaid layout there is no supplier detail section, and the
 * serial number is printed as its own line.
 */
package app.print.receipt;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrepaidReceipt extends ReceiptBase {
    public PrepaidReceipt(JSONObject transaction) {
        super(transaction);
    }

    @Override
    public JSONArray build58(JSONObject data) {
        final String CUSTOM_PRICE = "customPrice";
        JSONObject object = new JSONObject();
        try {
            setPaperWidth(58);

            // These 13-column labels get their values appended below, while Agen and Produk use 7
            // columns, so the two groups align separately.
            String customerNo = String.format("%-13s", "No Pelanggan");
            String createdOn = String.format("%-13s", "Tggl Proses");
            String price = String.format("%-13s", "Harga");

            String name = String.format("%-7s", "Agen") + ": " + data.getString("agen_name");
            String product = String.format("%-7s", "Produk") + ": " + data.getString("product_name");
            String nominal = String.format("%-13s", "Nominal") + ": " + data.getString("nominal");
            customerNo += ": " + data.getString("customer_no");
            createdOn += ": " + data.getString("created_at");

            NumberFormat formatRupiah = NumberFormat.getCurrencyInstance(new Locale("in", "ID"));

            // Only one amount is shown: customPrice replaces price when present rather than being
            // added. For example, price 20000 and customPrice 21500 print 21500.
            Long transactionPrice = data.getLong(!data.has(CUSTOM_PRICE) ? "price" : CUSTOM_PRICE);
            price += ": " + formatRupiah.format(transactionPrice);

            // On 58 mm the serial number gets a short unpadded label; build80 pads a longer label
            // to 24 columns.
            String sn = "SN : " + data.getString("sn");
            String createdAt = "Tggl Terbit: " + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss\n\n\n", Locale.getDefault()).format(new Date());
            object.put("name", name);
            object.put("product", product);
            object.put("nominal", nominal);
            object.put("nomor_tujuan", customerNo);
            object.put("tgl_proses", createdOn);
            object.put("harga", price);
            object.put("sn", sn);
            object.put("tggl_terbit", createdAt);

        } catch (Exception e) {
            // A missing field leaves object partly filled; buildReceipt then throws at the first
            // absent key, so no partial receipt is returned.
            e.printStackTrace();
        }
        return buildReceipt(object);
    }

    /**
     * 80 mm variant: every label, including the serial number, is padded to 24 columns.
     */
    @Override
    public JSONArray build80(JSONObject data) {
        final String CUSTOM_PRICE = "customPrice";
        JSONObject object = new JSONObject();
        try {
            setPaperWidth(80);

            String customerNo = String.format("%-24s", "No Pelanggan");
            String createdOn = String.format("%-24s", "Tggl Proses");
            String price = String.format("%-24s", "Harga");

            String name = String.format("%-24s", "Agen") + ": " + data.getString("agen_name");
            String product = String.format("%-24s", "Produk") + ": " + data.getString("product_name");
            String nominal = String.format("%-24s", "Nominal") + ": " + data.getString("nominal");
            customerNo += ": " + data.getString("customer_no");
            createdOn += ": " + data.getString("created_at");

            NumberFormat formatRupiah = NumberFormat.getCurrencyInstance(new Locale("in", "ID"));

            Long transactionPrice = data.getLong(!data.has(CUSTOM_PRICE) ? "price" : CUSTOM_PRICE);
            price += ": " + formatRupiah.format(transactionPrice);

            String sn = String.format("%-24s", "Serial Number") + ": " + data.getString("sn");
            String createdAt = "Tggl Terbit: " + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss\n\n\n", Locale.getDefault()).format(new Date());
            object.put("name", name);
            object.put("product", product);
            object.put("nominal", nominal);
            object.put("nomor_tujuan", customerNo);
            object.put("tgl_proses", createdOn);
            object.put("harga", price);
            object.put("sn", sn);
            object.put("tggl_terbit", createdAt);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return buildReceipt(object);
    }

    /**
     * Prints agent, product, nominal, customer, process date, price and serial in that order
     * between the header and footer. A missing key fails the whole call through the rethrown
     * RuntimeException.
     */
    public JSONArray buildReceipt(JSONObject data) {
        JSONArray object = new JSONArray();
        try {
            object.put(createStyledLine("Struk Transaksi", "center", false, false));
            object.put(createLine(divider, "center"));
            object.put(createLine(getRefId(), "center"));

            object.put(newLine());
            object.put(createLine(data.getString("name"), "left"));
            object.put(createLine(data.getString("product"), "left"));
            object.put(createLine(data.getString("nominal"), "left"));
            object.put(createLine(data.getString("nomor_tujuan"), "left"));
            object.put(createLine(data.getString("tgl_proses"), "left"));
            object.put(createLine(data.getString("harga"), "left"));
            object.put(createLine(data.getString("sn"), "left"));

            object.put(createLine(divider, "center"));
            object.put(createStyledLine("SIMPAN STRUK INI", "center", false, false));
            object.put(createStyledLine("STRUK INI MERUPAKAN BUKTI", "center", false, false));
            object.put(createStyledLine("PEMBAYARAN SAH", "center", false, false));

            object.put(createLine(data.getString("tggl_terbit"), "center"));

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return object;
    }
}
