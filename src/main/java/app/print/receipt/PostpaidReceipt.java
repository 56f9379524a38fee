/*
 * Turns a postpaid bill-payment transaction JSON into a list of printer line objects for 58 mm or
 * 80 mm paper. Each build method first sets the paper width, which fixes the divider inherited
 * from ReceiptBase. It then formats labelled text fields into an intermediate JSONObject and hands
 * that object to buildReceipt, which lays out the printable lines in a fixed order. Per-period
 * meter details come from the nested supplier_response. The supplier code picks one of two helper
 * families to parse them, and both return entries with the same two keys so buildReceipt can print
 * them the same way.
 */
package app.print.receipt;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The two width variants differ only in label padding and in which pair of detail helpers they
 * call.
 */
public class PostpaidReceipt extends ReceiptBase {
    public PostpaidReceipt(JSONObject transaction) {
        super(transaction);
    }

    /**
     * Builds the 58 mm layout: label widths of 9, 13 or 15 columns keep each block's colons
     * aligned within the narrow paper.
     */
    @Override
    public JSONArray build58(JSONObject data) {
        JSONObject result = new JSONObject();
        try {
            // Must run before buildReceipt, which prints divider; a width of 58 gives a 32-dash
            // divider.
            setPaperWidth(58);

            // %-9s appends spaces up to 9 columns, so "Agen" becomes "Agen" plus five spaces and
            // its colon lines up with the Provider line; the customer lines below use 15 columns
            // instead.
            String name = String.format("%-9s", "Agen") + ": " + data.getString("agen_name");
            String product = String.format("%-9s", "Provider") + ": " + data.getString("provider");
            String customerNo = String.format("%-15s", "No. Pelanggan") + ": " + data.getString("customer_no");
            String customerName = String.format("%-15s", "Nama Pelanggan") + ": " + data.getString("customer_name");
            String createdOn = String.format("%-13s", "Tggl Proses") + ": " + data.getString("created_at");

            // Rupiah formatting for the in-ID locale; the exact symbol and separators come from
            // the JDK locale data.
            NumberFormat formatRupiah = NumberFormat.getCurrencyInstance(new Locale("in", "ID"));
            String pricePln = formatRupiah.format(data.getLong("price"));

            String pricePlnAdmin = "";
            String totalPricePlnAdmin = "";
            // With customPrice present it is shown as the admin fee and added to price. For
            // example, price 150000 and customPrice 2500 give a total of 152500. Without it the
            // fee shows as zero and the total equals price. The sum is plain long arithmetic.
            if (data.has("customPrice")) {
                pricePlnAdmin = formatRupiah.format(data.getLong("customPrice"));
                totalPricePlnAdmin = formatRupiah.format(data.getLong("price") + data.getLong("customPrice"));
            } else {
                pricePlnAdmin = formatRupiah.format(0);
                totalPricePlnAdmin = formatRupiah.format(data.getLong("price"));
            }

            String tagihan = String.format("%-15s", "Jml Tagihan") + ": " + pricePln;
            String admin = String.format("%-15s", "Biaya Admin") + ": " + pricePlnAdmin;
            String total = String.format("%-15s", "Total Bayar") + ": " + totalPricePlnAdmin;

            // SimpleDateFormat copies the three newline characters literally, so the issue time is
            // followed by three line breaks. The time is taken when the receipt is built, not read
            // from the transaction.
            String createdAt = "Tggl Terbit: " + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss\n\n\n", Locale.getDefault()).format(new Date());

            // These keys are the contract with buildReceipt, which reads each of them with
            // getString.
            result.put("name", name);
            result.put("product", product);
            result.put("nomor_tujuan", customerNo);
            result.put("nama_tujuan", customerName);
            result.put("tgl_proses", createdOn);
            result.put("tagihan", tagihan);
            result.put("admin", admin);
            result.put("total", total);
            result.put("tggl_terbit", createdAt);

            // All nine text fields are stored by now, so any exception from here on is caught with
            // them intact and the receipt still prints, only without the period section.
            JSONObject supplierResponse = data.getJSONObject("supplier_response");

            if (supplierResponse != null) {
                String supplier = data.getString("supplier");
                // MP responses are parsed by the bill-detail helpers and DF responses by the
                // flat-detail helpers; any other supplier code leaves detail_supplier unset.
                if (supplier.equals("MP")) {
                    JSONArray details = buildBillDetails58(data.getString("type"), supplierResponse);
                    result.put("detail_supplier", details);
                } else if (supplier.equals("DF")) {
                    JSONArray details = buildDetails58(data.getString("type"), supplierResponse);
                    result.put("detail_supplier", details);
                }
            }
        } catch (Exception e) {
            // On a missing field the result stays partly filled, and buildReceipt throws at the
            // first absent key it reads, so no partial receipt is returned.
            e.printStackTrace();
        }

        return buildReceipt(result);
    }

    /**
     * Builds the 80 mm layout; the flow is the same as build58, but every label is padded to 24
     * columns.
     */
    @Override
    public JSONArray build80(JSONObject data) {
        JSONObject result = new JSONObject();
        try {
            // A width of 80 gives a 48-dash divider for buildReceipt.
            setPaperWidth(80);

            String name = String.format("%-24s", "Agen") + ": " + data.getString("agen_name");
            String product = String.format("%-24s", "Provider") + ": " + data.getString("provider");
            String customerNo = String.format("%-24s", "No. Pelanggan") + ": " + data.getString("customer_no");
            String customerName = String.format("%-24s", "Nama Pelanggan") + ": " + data.getString("customer_name");
            String createdOn = String.format("%-24s", "Tggl Proses") + ": " + data.getString("created_at");

            NumberFormat formatRupiah = NumberFormat.getCurrencyInstance(new Locale("in", "ID"));
            String pricePln = formatRupiah.format(data.getLong("price"));

            String pricePlnAdmin = "";
            String totalPricePlnAdmin = "";
            if (data.has("customPrice")) {
                pricePlnAdmin = formatRupiah.format(data.getLong("customPrice"));
                totalPricePlnAdmin = formatRupiah.format(data.getLong("price") + data.getLong("customPrice"));
            } else {
                pricePlnAdmin = formatRupiah.format(0);
                totalPricePlnAdmin = formatRupiah.format(data.getLong("price"));
            }

            String tagihan = String.format("%-24s", "Jml Tagihan") + ": " + pricePln;
            String admin = String.format("%-24s", "Biaya Admin") + ": " + pricePlnAdmin;
            String total = String.format("%-24s", "Total Bayar") + ": " + totalPricePlnAdmin;

            String createdAt = "Tggl Terbit: " + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss\n\n\n", Locale.getDefault()).format(new Date());

            result.put("name", name);
            result.put("product", product);
            result.put("nomor_tujuan", customerNo);
            result.put("nama_tujuan", customerName);
            result.put("tgl_proses", createdOn);
            result.put("tagihan", tagihan);
            result.put("admin", admin);
            result.put("total", total);
            result.put("tggl_terbit", createdAt);

            JSONObject supplierResponse = data.getJSONObject("supplier_response");

            if (supplierResponse != null) {
                String supplier = data.getString("supplier");
                // Same supplier dispatch as build58, but using the 80 mm helpers, whose labels are
                // 24 columns wide.
                if (supplier.equals("MP")) {
                    JSONArray details = buildBillDetails80(data.getString("type"), supplierResponse);
                    result.put("detail_supplier", details);
                } else if (supplier.equals("DF")) {
                    JSONArray details = buildDetails80(data.getString("type"), supplierResponse);
                    result.put("detail_supplier", details);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buildReceipt(result);
    }

    /**
     * Lays out the fields stored by build58 or build80, reading the reference id from the
     * transaction given at construction rather than from data. A missing key raises an exception
     * that is rethrown as RuntimeException, so a caller gets either a complete line list or an
     * exception.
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
            object.put(createLine(data.getString("nomor_tujuan"), "left"));
            object.put(createLine(data.getString("nama_tujuan"), "left"));
            object.put(createLine(data.getString("tgl_proses"), "left"));

            // detail_supplier is optional; without it an empty array skips both the heading and
            // the loop.
            JSONArray detailSupplier = data.has("detail_supplier") ? data.getJSONArray("detail_supplier") : new JSONArray();

            // The Periode & Meter heading appears only for two or more periods; a single period is
            // printed straight after the customer lines without it.
            if (detailSupplier.length() > 1) {
                object.put(createLine(divider, "center"));
                object.put(createStyledLine("Periode & Meter", "center", false, false));
                object.put(createLine(divider, "center"));
            }
            // Each period adds four elements: the period line, a Meter label, the start-end meter
            // line and a blank line.
            for (int i = 0; i < detailSupplier.length(); i++) {
                JSONObject jsonObject = detailSupplier.getJSONObject(i);
                object.put(createLine(jsonObject.getString("periode"), "left"));
                object.put(createStyledLine("Meter", "left", false, false));
                object.put(createLine(jsonObject.getString("meter_awal_akhir"), "left"));
                object.put(newLine());
            }

            // The Detail block with bill, fee and total always follows, whether or not periods
            // were printed.
            object.put(createLine(divider, "center"));
            object.put(createStyledLine("Detail", "center", false, false));
            object.put(createLine(divider, "center"));

            object.put(createLine(data.getString("tagihan"), "left"));
            object.put(createLine(data.getString("admin"), "left"));
            object.put(createLine(data.getString("total"), "left"));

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

    /**
     * Parses a DF-style response, where detail is a flat array read for lembar_tagihan entries.
     * Types other than pln or pdam give an empty array. If lembar_tagihan exceeds the array length
     * or a key is missing, the exception is caught and the entries built so far are returned.
     */
    public final JSONArray buildDetails58(String type, JSONObject object) {
        JSONArray array = new JSONArray();
        try {
            // The pln and pdam branches read the same keys and produce identical output.
            if (type.equals("pln")) {
                JSONArray detail = object.getJSONArray("detail");
                int quantity = object.getInt("lembar_tagihan");

                for (int i = 0; i < quantity; i++) {
                    JSONObject jsonObject = detail.getJSONObject(i);
                    String periode = String.format("%-13s", "Periode") + ": " + jsonObject.getString("periode");
                    // Start and end meter are joined with a hyphen: meter_awal 1200 and
                    // meter_akhir 1350 give the padded label, then ": 1200-1350".
                    String meterAwalAkhir = String.format("%-13s", "Awal-Akhir") + ": " + jsonObject.getString("meter_awal") + "-" + jsonObject.getString("meter_akhir");
                    JSONObject result = new JSONObject();
                    result.put("periode", periode);
                    result.put("meter_awal_akhir", meterAwalAkhir);
                    array.put(result);
                }

            } else if (type.equals("pdam")) {
                JSONArray detail = object.getJSONArray("detail");
                int quantity = object.getInt("lembar_tagihan");

                for (int i = 0; i < quantity; i++) {
                    JSONObject jsonObject = detail.getJSONObject(i);
                    String periode = String.format("%-13s", "Periode") + ": " + jsonObject.getString("periode");
                    String meterAwalAkhir = String.format("%-13s", "Awal-Akhir") + ": " + jsonObject.getString("meter_awal") + "-" + jsonObject.getString("meter_akhir");
                    JSONObject result = new JSONObject();
                    result.put("periode", periode);
                    result.put("meter_awal_akhir", meterAwalAkhir);
                    array.put(result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return array;
    }

    /**
     * Same parsing as buildDetails58, with labels padded to 24 columns for 80 mm paper.
     */
    public final JSONArray buildDetails80(String type, JSONObject object) {
        JSONArray array = new JSONArray();
        try {
            if (type.equals("pln")) {
                JSONArray detail = object.getJSONArray("detail");
                int quantity = object.getInt("lembar_tagihan");

                for (int i = 0; i < quantity; i++) {
                    JSONObject jsonObject = detail.getJSONObject(i);
                    String periode = String.format("%-24s", "Periode") + ": " + jsonObject.getString("periode");
                    String meterAwalAkhir = String.format("%-24s", "Awal-Akhir") + ": " + jsonObject.getString("meter_awal") + "-" + jsonObject.getString("meter_akhir");
                    JSONObject result = new JSONObject();
                    result.put("periode", periode);
                    result.put("meter_awal_akhir", meterAwalAkhir);
                    array.put(result);
                }

            } else if (type.equals("pdam")) {
                JSONArray detail = object.getJSONArray("detail");
                int quantity = object.getInt("lembar_tagihan");

                for (int i = 0; i < quantity; i++) {
                    JSONObject jsonObject = detail.getJSONObject(i);
                    String periode = String.format("%-24s", "Periode") + ": " + jsonObject.getString("periode");
                    String meterAwalAkhir = String.format("%-24s", "Awal-Akhir") + ": " + jsonObject.getString("meter_awal") + "-" + jsonObject.getString("meter_akhir");
                    JSONObject result = new JSONObject();
                    result.put("periode", periode);
                    result.put("meter_awal_akhir", meterAwalAkhir);
                    array.put(result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return array;
    }

    // A single bill comes as one detail object, several bills as a detail array
    public final JSONArray buildBillDetails58(String type, JSONObject object) {
        // Parses an MP-style response, whose field names differ by type. pln uses lembar_tagihan
        // and tagihan.detail with periode, meter_awal and meter_akhir. pdam uses bill_quantity and
        // bill.detail with period, first_meter and last_meter. Both are mapped onto the periode
        // and meter_awal_akhir keys that buildReceipt expects.
        JSONArray array = new JSONArray();
        try {
            if (type.equals("pln")) {
                int quantity = object.getInt("lembar_tagihan");

                // A count of one reads detail as an object and a larger count reads it as an
                // array; zero or a negative count adds nothing.
                if (quantity == 1) {
                    JSONObject detail = object.getJSONObject("tagihan").getJSONObject("detail");

                    String periode = String.format("%-13s", "Periode") + ": " + detail.getString("periode");
                    String meterAwalAkhir = String.format("%-13s", "Awal-Akhir") + ": " + detail.getString("meter_awal") + "-" + detail.getString("meter_akhir");

                    JSONObject result = new JSONObject();
                    result.put("periode", periode);
                    result.put("meter_awal_akhir", meterAwalAkhir);
                    array.put(result);
                } else if (quantity > 1) {
                    JSONArray detail = object.getJSONObject("tagihan").getJSONArray("detail");

                    // The loop goes by lembar_tagihan; if it exceeds the array length, the
                    // exception is caught and the entries already added are returned.
                    for (int i = 0; i < quantity; i++) {
                        JSONObject jsonObject = detail.getJSONObject(i);
                        String periode = String.format("%-13s", "Periode") + ": " + jsonObject.getString("periode");
                        String meterAwalAkhir = String.format("%-13s", "Awal-Akhir") + ": " + jsonObject.getString("meter_awal") + "-" + jsonObject.getString("meter_akhir");
                        JSONObject result = new JSONObject();
                        result.put("periode", periode);
                        result.put("meter_awal_akhir", meterAwalAkhir);
                        array.put(result);
                    }
                }

            } else if (type.equals("pdam")) {
                // pdam responses use English field names, mapped onto the same output keys as pln.
                int quantity = object.getInt("bill_quantity");

                if (quantity == 1) {
                    JSONObject detail = object.getJSONObject("bill").getJSONObject("detail");
                    String periode = String.format("%-13s", "Periode") + ": " + detail.getString("period");
                    String meterAwalAkhir = String.format("%-13s", "Awal-Akhir") + ": " + detail.getString("first_meter") + "-" + detail.getString("last_meter");

                    JSONObject result = new JSONObject();
                    result.put("periode", periode);
                    result.put("meter_awal_akhir", meterAwalAkhir);
                    array.put(result);
                } else if (quantity > 1) {
                    JSONArray detail = object.getJSONObject("bill").getJSONArray("detail");

                    for (int i = 0; i < quantity; i++) {
                        JSONObject jsonObject = detail.getJSONObject(i);
                        String periode = String.format("%-13s", "Periode") + ": " + jsonObject.getString("period");
                        String meterAwalAkhir = String.format("%-13s", "Awal-Akhir") + ": " + jsonObject.getString("first_meter") + "-" + jsonObject.getString("last_meter");
                        JSONObject result = new JSONObject();
                        result.put("periode", periode);
                        result.put("meter_awal_akhir", meterAwalAkhir);
                        array.put(result);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return array;
    }

    // A single bill comes as one detail object, several bills as a detail array
    public final JSONArray buildBillDetails80(String type, JSONObject object) {
        // Same as buildBillDetails58, with 24-column labels for 80 mm paper.
        JSONArray array = new JSONArray();
        try {
            if (type.equals("pln")) {
                int quantity = object.getInt("lembar_tagihan");

                if (quantity == 1) {
                    JSONObject detail = object.getJSONObject("tagihan").getJSONObject("detail");

                    String periode = String.format("%-24s", "Periode") + ": " + detail.getString("periode");
                    String meterAwalAkhir = String.format("%-24s", "Awal-Akhir") + ": " + detail.getString("meter_awal") + "-" + detail.getString("meter_akhir");

                    JSONObject result = new JSONObject();
                    result.put("periode", periode);
                    result.put("meter_awal_akhir", meterAwalAkhir);
                    array.put(result);
                } else if (quantity > 1) {
                    JSONArray detail = object.getJSONObject("tagihan").getJSONArray("detail");

                    for (int i = 0; i < quantity; i++) {
                        JSONObject jsonObject = detail.getJSONObject(i);
                        String periode = String.format("%-24s", "Periode") + ": " + jsonObject.getString("periode");
                        String meterAwalAkhir = String.format("%-24s", "Awal-Akhir") + ": " + jsonObject.getString("meter_awal") + "-" + jsonObject.getString("meter_akhir");
                        JSONObject result = new JSONObject();
                        result.put("periode", periode);
                        result.put("meter_awal_akhir", meterAwalAkhir);
                        array.put(result);
                    }
                }

            } else if (type.equals("pdam")) {
                int quantity = object.getInt("bill_quantity");

                if (quantity == 1) {
                    JSONObject detail = object.getJSONObject("bill").getJSONObject("detail");
                    String periode = String.format("%-24s", "Periode") + ": " + detail.getString("period");
                    String meterAwalAkhir = String.format("%-24s", "Awal-Akhir") + ": " + detail.getString("first_meter") + "-" + detail.getString("last_meter");

                    JSONObject result = new JSONObject();
                    result.put("periode", periode);
                    result.put("meter_awal_akhir", meterAwalAkhir);
                    array.put(result);
                } else if (quantity > 1) {
                    JSONArray detail = object.getJSONObject("bill").getJSONArray("detail");

                    for (int i = 0; i < quantity; i++) {
                        JSONObject jsonObject = detail.getJSONObject(i);
                        String periode = String.format("%-24s", "Periode") + ": " + jsonObject.getString("period");
                        String meterAwalAkhir = String.format("%-24s", "Awal-Akhir") + ": " + jsonObject.getString("first_meter") + "-" + jsonObject.getString("last_meter");
                        JSONObject result = new JSONObject();
                        result.put("periode", periode);
                        result.put("meter_awal_akhir", meterAwalAkhir);
                        array.put(result);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return array;
    }
}
