/*
 * Turns a shop sale's JSON into printable receipt lines. The 58 mm and 80 mm builders set the
 * paper width and then share buildReceipt, passing only different column widths for its two-column
 * rows. buildReceipt writes a header with the agent and time, two lines for each item, a total
 * row, and a fixed footer that ends with the time of printing.
 */
package app.print.core.printer.receipt;

import app.print.receipt.ReceiptBase;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the shop receipt: each item of "items" with its quantity, price and subtotal, then the
 * total, in the style of PrepaidReceipt.
 */
public class ShopReceipt extends ReceiptBase {
    public ShopReceipt(JSONObject transaction) {
        super(transaction);
    }

    @Override
    public JSONArray build58(JSONObject data) {
        try {
            setPaperWidth(58);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 16 gives 32-character rows at 58 mm; build80 passes 24, which gives 48.
        return buildReceipt(data, 16);
    }

    @Override
    public JSONArray build80(JSONObject data) {
        try {
            setPaperWidth(80);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buildReceipt(data, 24);
    }

    /**
     * Each amount row is split into two columns of the given width, the amount on the right. A
     * missing key ends the receipt there; the lines already added are kept.
     */
    public JSONArray buildReceipt(JSONObject data, int column) {
        JSONArray object = new JSONArray();
        // Builds a pattern such as "%-16s%16s": the left text is padded on its right and the
        // amount on its left, so amounts end at the row's edge. String.format never truncates, so
        // a longer text widens the row.
        String row = "%-" + column + "s%" + column + "s";
        // Indonesian currency format, so a price of 5000 prints as "Rp5.000,00".
        NumberFormat formatRupiah = NumberFormat.getCurrencyInstance(new Locale("in", "ID"));
        try {
            object.put(createStyledLine("Struk Belanja", "center", false, false));
            object.put(createLine(divider, "center"));
            object.put(createLine(getRefId(), "center"));

            object.put(newLine());
            object.put(createLine("Agen : " + data.getString("agen_name"), "left"));
            object.put(createLine("Tggl : " + data.getString("created_at"), "left"));
            object.put(createLine(divider, "center"));

            long total = 0;
            JSONArray items = data.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                int quantity = item.getInt("quantity");
                long price = item.getLong("price");
                // The int quantity is widened to long before multiplying. With Kopi 2 × 5000 and
                // Gula 1 × 12000 the total is 22000, which prints at 58 mm as "Total", 16 spaces,
                // then "Rp22.000,00".
                total += quantity * price;
                object.put(createLine(item.getString("name"), "left"));
                object.put(createLine(String.format(row, quantity + " x " + formatRupiah.format(price),
                        formatRupiah.format(quantity * price)), "left"));
            }

            object.put(createLine(divider, "center"));
            object.put(createStyledLine(String.format(row, "Total", formatRupiah.format(total)), "left", true, false));
            object.put(createLine(divider, "center"));
            object.put(createStyledLine("SIMPAN STRUK INI", "center", false, false));
            object.put(createStyledLine("STRUK INI MERUPAKAN BUKTI", "center", false, false));
            object.put(createStyledLine("PEMBAYARAN SAH", "center", false, false));
            // The three line breaks in the pattern are copied after the time, so the receipt ends
            // with blank lines.
            object.put(createLine("Tggl Terbit: " + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss\n\n\n", Locale.getDefault()).format(new Date()), "center"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }
}
