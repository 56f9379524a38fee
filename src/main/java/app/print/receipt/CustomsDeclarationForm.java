/*
 * Turns a shipment JSON record into the printable line list of a bilingual CN23 customs
 * declaration. build58 and build80 each set the paper width first. They then copy the shipment
 * number, shipper, receiver, each content item, the totals, the posting office and the date into a
 * flat JSONObject of ready-labelled strings, keyed by field. buildForm walks those keys in a fixed
 * order and mixes them with fixed label and legal-text lines. It returns the array of line objects
 * made by the inherited createLine, createStyledLine and newLine helpers. Both stages catch every
 * exception and print it, so missing input gives a shorter form rather than an error for the
 * caller.
 */
package app.print.receipt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The two overrides differ only in the paper width they set, so any change to the fields, labels
 * or keys they put into f has to be made in both.
 */
public class CustomsDeclarationForm extends ReceiptBase {
    public CustomsDeclarationForm(JSONObject dataForm) {
        super(dataForm);
    }

    /**
     * Reads duplicate, resi, shipper, receiver, detailedcontents, itemcategory, weight,
     * totalvalue, postalcharges, created_at and user.name from dataForm. Every read uses a get
     * method, so a missing key throws at that point and every field after it is left out of f.
     */
    @Override
    public JSONArray build58(JSONObject dataForm) {
        JSONObject f = new JSONObject();
        try {
            // The width is set before any key is read, so it is in place even when a later read
            // fails.
            setPaperWidth(58.0f);

            // When duplicate is true the title gains a third line, "Duplikat"; otherwise it stays
            // two lines, and buildForm prints it as the first line of the form.
            String title = "CUSTOM DECLARATION/\nKETERANGAN PABEAN CN23" + (dataForm.getBoolean("duplicate") ? "\nDuplikat" : "");
            String no_kirim = "No. Kiriman : " + dataForm.getString("resi");
            f.put("bukti_serah_kirim", title);
            f.put("no_kirim", no_kirim);
            // Section headers are stored in f like any other field, so buildForm prints them
            // through the same createLine call with centre alignment.
            f.put("from_section", "----------- " + "From/Dari" + " -----------");

            // The shipper object is kept in from because its name is read again at the end for the
            // signature line.
            JSONObject from = dataForm.getJSONObject("shipper");
            String from_name = "Name/Nama         : " + from.getString("name");
            String from_phone = "Phone/No. HP      : " + from.getString("phone");
            // The business line carries only its label; no value is read from the shipper for it.
            String from_business = "Business/Usaha    : ";
            String from_address = "Street/Jalan      : " + from.getString("address");
            String from_postcode = "Postcode/Kode Pos : " + from.getString("zipcode");
            String from_city = "City/Kota         : " + from.getString("city");
            String from_country = "Country/Negara    : " + from.getString("country");

            f.put("shipper_name", from_name);
            f.put("shipper_phone", from_phone);
            f.put("shipper_business", from_business);
            f.put("shipper_street", from_address);
            f.put("shipper_postcode", from_postcode);
            f.put("shipper_city", from_city);
            f.put("shipper_country", from_country);

            f.put("to_section", "----------- " + "To/Kepada" + " -----------");

            JSONObject to = dataForm.getJSONObject("receiver");
            String to_name = "Name/Nama         : " + to.getString("name");
            String to_phone = "Phone/No. HP      : " + to.getString("phone");
            // Unlike the shipper's business line, this label ends in a newline, so it prints with
            // an extra line break after it.
            String to_business = "Business/Usaha    : \n";
            String to_address = "Street/Jalan      : " + to.getString("address");
            String to_postcode = "Postcode/Kode Pos : " + to.getString("zipcode");
            String to_city = "City/Kota         : " + to.getString("city");
            String to_country = "Country/Negara    : " + to.getString("country");

            f.put("receiver_name", to_name);
            f.put("receiver_phone", to_phone);
            f.put("receiver_business", to_business);
            f.put("receiver_street", to_address);
            f.put("receiver_postcode", to_postcode);
            f.put("receiver_city", to_city);
            f.put("receiver_country", to_country);

            // Each element of detailedcontents becomes one object in contentRenderer, in input
            // order; an empty array leaves contentRenderer empty, and buildForm then prints no
            // item blocks.
            JSONArray contents = dataForm.getJSONArray("detailedcontents");
            JSONArray contentRenderer = new JSONArray();
            for (int i = 0; i < contents.length(); i++) {
                JSONObject content = new JSONObject();
                // Item headers count from one: index 0 gets "item 1", index 1 gets "item 2".
                content.put("itemNumber", "------------ item " + (i + 1) + " ------------");

                JSONObject _content = contents.getJSONObject(i);
                String description = "tentang isi kiriman (1) : " + _content.getString("description");
                String quantity = "Quantity/Jumlah (2)     : " + _content.getString("quantity");
                String weight = "Berat Bersih(Kg) (3)    : " + _content.getString("weight");
                String value = "Nilai (USD) (6)         : " + _content.getString("value");
                // The category comes from the top-level itemcategory, not from the item, so every
                // item shows the same category.
                String category = "Kategori Kiriman (10)   : " + dataForm.getString("itemcategory");
                String hscode = "Nomor tarif HS (7)      : " + _content.getString("hscode");
                String origin_country = "Negara asal barang (8)  : " + _content.getString("origincountry");


                content.put("description", description);
                content.put("quantity", quantity);
                content.put("weight", weight);
                content.put("value", value);
                content.put("category", category);
                content.put("hscode", hscode);
                content.put("country", origin_country);

                contentRenderer.put(content);
            }
            // buildForm reads this array under the same key and expects each element to hold all
            // eight keys put above.
            f.put("detailedcontents", contentRenderer);

            f.put("detail_section", "-------- Detail Kiriman --------");

            // These totals are taken as given from the record; they are not summed from the item
            // weights or values.
            String total_weight = "Total Berat Kotor (4) : " + dataForm.getString("weight");
            String total_value = "Total nilai (5)       : " + dataForm.getString("totalvalue");
            String postal_charge = "Bea pos/Ongkos (9)    : " + dataForm.getString("postalcharges");


            f.put("total_weight", total_weight);
            f.put("total_value", total_value);
            f.put("postal_charges", postal_charge);

            // created_at is parsed with the dd-MM-yyyy pattern from the start of the string, so
            // text after the date, such as a time, is ignored. The date is then written back in
            // the same pattern. A value that cannot be parsed throws ParseException, which leaves
            // both office_date_post and signature out of f.
            SimpleDateFormat df1 = new SimpleDateFormat("dd-MM-yyyy");
            Date date_post = df1.parse(dataForm.getString("created_at"));
            // The posting office shown is the name field of the record's user object, followed by
            // the reformatted posting date.
            String office_date_post = "Kantor Asal/tanggal pengeposan :\n" + dataForm.getJSONObject("user").getString("name") + " / " + df1.format(date_post);
            SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            // The signature date is the device's current date at build time, not the posting date,
            // followed by the shipper's name.
            String signature = df2.format(new Date()) + " / " + from.getString("name");

            f.put("office_date_post", office_date_post);
            f.put("signature", signature);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // buildForm runs even after a failure and stops at the first key absent from f, so an
        // empty f gives an empty array.
        return buildForm(f);
    }

    /**
     * Repeats build58 step by step with an 80 mm paper width; it puts the same keys and strings
     * into f, so buildForm lays out both widths the same way.
     */
    @Override
    public JSONArray build80(JSONObject dataForm) {
        JSONObject f = new JSONObject();
        try {
            // As in build58, the width is set before any read can fail.
            setPaperWidth(80.0f);

            String title = "CUSTOM DECLARATION/\nKETERANGAN PABEAN CN23" + (dataForm.getBoolean("duplicate") ? "\nDuplikat" : "");
            String no_kirim = "No. Kiriman : " + dataForm.getString("resi");
            f.put("bukti_serah_kirim", title);
            f.put("no_kirim", no_kirim);
            f.put("from_section", "----------- " + "From/Dari" + " -----------");

            JSONObject from = dataForm.getJSONObject("shipper");
            String from_name = "Name/Nama         : " + from.getString("name");
            String from_phone = "Phone/No. HP      : " + from.getString("phone");
            String from_business = "Business/Usaha    : ";
            String from_address = "Street/Jalan      : " + from.getString("address");
            String from_postcode = "Postcode/Kode Pos : " + from.getString("zipcode");
            String from_city = "City/Kota         : " + from.getString("city");
            String from_country = "Country/Negara    : " + from.getString("country");

            f.put("shipper_name", from_name);
            f.put("shipper_phone", from_phone);
            f.put("shipper_business", from_business);
            f.put("shipper_street", from_address);
            f.put("shipper_postcode", from_postcode);
            f.put("shipper_city", from_city);
            f.put("shipper_country", from_country);

            f.put("to_section", "----------- " + "To/Kepada" + " -----------");

            JSONObject to = dataForm.getJSONObject("receiver");
            String to_name = "Name/Nama         : " + to.getString("name");
            String to_phone = "Phone/No. HP      : " + to.getString("phone");
            String to_business = "Business/Usaha    : \n";
            String to_address = "Street/Jalan      : " + to.getString("address");
            String to_postcode = "Postcode/Kode Pos : " + to.getString("zipcode");
            String to_city = "City/Kota         : " + to.getString("city");
            String to_country = "Country/Negara    : " + to.getString("country");

            f.put("receiver_name", to_name);
            f.put("receiver_phone", to_phone);
            f.put("receiver_business", to_business);
            f.put("receiver_street", to_address);
            f.put("receiver_postcode", to_postcode);
            f.put("receiver_city", to_city);
            f.put("receiver_country", to_country);

            JSONArray contents = dataForm.getJSONArray("detailedcontents");
            JSONArray contentRenderer = new JSONArray();
            for (int i = 0; i < contents.length(); i++) {
                JSONObject content = new JSONObject();
                content.put("itemNumber", "------------ item " + (i + 1) + " ------------");
                JSONObject _content = contents.getJSONObject(i);

                String description = "tentang isi kiriman (1) : " + _content.getString("description");
                String quantity = "Quantity/Jumlah (2)     : " + _content.getString("quantity");
                String weight = "Berat Bersih(Kg) (3)    : " + _content.getString("weight");
                String value = "Nilai (USD) (6)         : " + _content.getString("value");
                // As in build58, every item shows the top-level itemcategory.
                String category = "Kategori Kiriman (10)   : " + dataForm.getString("itemcategory");
                String hscode = "Nomor tarif HS (7)      : " + _content.getString("hscode");
                String origin_country = "Negara asal barang (8)  : " + _content.getString("origincountry");


                content.put("description", description);
                content.put("quantity", quantity);
                content.put("weight", weight);
                content.put("value", value);
                content.put("category", category);
                content.put("hscode", hscode);
                content.put("country", origin_country);

                contentRenderer.put(content);
            }
            f.put("detailedcontents", contentRenderer);

            f.put("detail_section", "-------- Detail Kiriman --------");

            String total_weight = "Total Berat Kotor (4) : " + dataForm.getString("weight");
            String total_value = "Total nilai (5)       : " + dataForm.getString("totalvalue");
            String postal_charge = "Bea pos/Ongkos (9)    : " + dataForm.getString("postalcharges");


            f.put("total_weight", total_weight);
            f.put("total_value", total_value);
            f.put("postal_charges", postal_charge);

            SimpleDateFormat df1 = new SimpleDateFormat("dd-MM-yyyy");
            // Same parsing as in build58: only the leading dd-MM-yyyy date of created_at is used,
            // and any text after it is ignored.
            Date date_post = df1.parse(dataForm.getString("created_at"));
            String office_date_post = "Kantor Asal/tanggal pengeposan :\n" + dataForm.getJSONObject("user").getString("name") + " / " + df1.format(date_post);
            SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            String signature = df2.format(new Date()) + " / " + from.getString("name");

            f.put("office_date_post", office_date_post);
            f.put("signature", signature);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buildForm(f);
    }

    /**
     * Emits the form top to bottom as one JSON object per printed line, reading each field from f
     * by the keys build58 and build80 use. Fixed label and legal-text lines go through
     * createStyledLine, record values through createLine, and newLine separates blocks. The order
     * of the puts is the print order, so moving a put moves that line on paper.
     */
    public JSONArray buildForm(JSONObject f) {
        JSONArray printer = new JSONArray();
        // The title under bukti_serah_kirim is the first field read; if f lacks it, nothing has
        // been added and the method returns an empty array. It is also the only line whose last
        // createStyledLine flag is true.
        try {
            //----------- custom declaration ----------------//
            //custom dekret
            printer.put(createStyledLine(f.getString("bukti_serah_kirim"), "center", false, true));
            printer.put(newLine());

            // The fixed label and the shipment number are separate entries, so the number prints
            // on its own line under the label.
            printer.put(createStyledLine("No. of item", "left", false, false));
            printer.put(createLine(f.getString("no_kirim"), "left"));
            printer.put(createStyledLine("May be opened officially\nBoleh dibuka secara dinas", "left", false, false));
            printer.put(newLine());

            printer.put(createLine(f.getString("from_section"), "center"));
            printer.put(newLine());

            printer.put(createLine(f.getString("shipper_name"), "left"));
            printer.put(createLine(f.getString("shipper_phone"), "left"));
            printer.put(createLine(f.getString("shipper_business"), "left"));
            printer.put(createLine(f.getString("shipper_street"), "left"));
            printer.put(createLine(f.getString("shipper_postcode"), "left"));
            printer.put(createLine(f.getString("shipper_city"), "left"));
            printer.put(createLine(f.getString("shipper_country"), "left"));

            // The importer reference and importer contact blocks print labels only; no field from
            // f fills them.
            printer.put(createStyledLine("Importer's reference (if any)", "left", false, false));
            printer.put(createStyledLine("(taxcode/VAT No/importer code) (Optional)", "left", false, false));
            printer.put(createStyledLine("No Importir (jika ada) (Kode pajak/No PPn/", "left", false, false));
            printer.put(createStyledLine("Kode importir) (Optional) :", "left", false, false));
            printer.put(newLine());

            printer.put(createStyledLine("Importer's telephone/fax/e-mail (if known)", "left", false, false));
            printer.put(createStyledLine("No. Telephone/fax/e-mail importir", "left", false, false));
            printer.put(createStyledLine("(jika ada) :", "left", false, false));
            printer.put(newLine());

            printer.put(createLine(f.getString("to_section"), "center"));
            printer.put(newLine());

            printer.put(createLine(f.getString("receiver_name"), "left"));
            printer.put(createLine(f.getString("receiver_phone"), "left"));
            printer.put(createLine(f.getString("receiver_business"), "left"));
            printer.put(createLine(f.getString("receiver_street"), "left"));
            printer.put(createLine(f.getString("receiver_postcode"), "left"));
            printer.put(createLine(f.getString("receiver_city"), "left"));
            printer.put(createLine(f.getString("receiver_country"), "left"));

            //details value
            JSONArray contents = f.getJSONArray("detailedcontents");
            // One block per element of detailedcontents, each headed by its centred item number
            // and ended by a blank line. The English labels are fixed here, while the Indonesian
            // labels with their box numbers come from the strings built earlier.
            for (int i = 0; i < contents.length(); i++) {
                JSONObject content = contents.getJSONObject(i);
                printer.put(createLine(content.getString("itemNumber"), "center"));
                printer.put(newLine());

                printer.put(createStyledLine("Detailed description of content/Uraian rincian", "left", false, false));
                printer.put(createLine(content.getString("description"), "left"));

                printer.put(createLine(content.getString("quantity"), "left"));
                printer.put(createStyledLine("Net Weight(in Kg)/", "left", false, false));
                //Berat Bersih (Kg)
                printer.put(createLine(content.getString("weight"), "left"));

                printer.put(createStyledLine("Value (in USD)/", "left", false, false));
                printer.put(createLine(content.getString("value"), "left"));

                printer.put(createStyledLine("Category of item/", "left", false, false));
                printer.put(createLine(content.getString("category"), "left"));

                printer.put(createStyledLine("Hs tarif number/", "left", false, false));
                printer.put(createLine(content.getString("hscode"), "left"));

                printer.put(createStyledLine("Country of origin of goods/", "left", false, false));
                printer.put(createLine(content.getString("country"), "left"));
                printer.put(newLine());
            }
            // The totals section follows the last item block directly, or the receiver lines when
            // there are no items.
            printer.put(createLine(f.getString("detail_section"), "center"));
            printer.put(newLine());

            printer.put(createStyledLine("Total gross weight/", "left", false, false));
            printer.put(createLine(f.getString("total_weight"), "left"));

            printer.put(createStyledLine("Total value/", "left", false, false));
            printer.put(createLine(f.getString("total_value"), "left"));

            printer.put(createStyledLine("Postal charge/Fee", "left", false, false));
            // The added newline after the postal charge leaves a gap before the explanation label.
            printer.put(createLine(f.getString("postal_charges") + "\n", "left"));

            // From here down to the invoice number, only label lines and blank lines are printed;
            // no field from f fills these boxes.
            printer.put(createStyledLine("Explanation/Penjelasan :", "left", false, false));

            printer.put(newLine());

            printer.put(createStyledLine("Comments/Komentar (11) :", "left", false, false));
            printer.put(newLine());
            printer.put(createStyledLine("(e.g: goods subject to quarantine,", "left", false, false));
            printer.put(createStyledLine("sanitary/phytosanitary inspection", "left", false, false));
            printer.put(createStyledLine("or other restrictions)", "left", false, false));
            printer.put(createStyledLine("(misalnya: barang dikenai karantina,", "left", false, false));
            printer.put(createStyledLine("pemeriksaan kesehatan/phytosanitary atau", "left", false, false));
            printer.put(createStyledLine("larangan lainnya)", "left", false, false));
            printer.put(newLine());

            printer.put(createStyledLine("Licensi/Izin(12)", "left", false, false));
            printer.put(createStyledLine("No(s). of licence(s)/No. Izin : ", "left", false, false));
            printer.put(newLine());

            printer.put(createStyledLine("Certificate/Sertifikat(13)", "left", false, false));
            printer.put(createStyledLine("No(s). of certificate(s)/No. Sertifikat :", "left", false, false));
            printer.put(newLine());

            printer.put(createStyledLine("Invoice/Bukti pembelian(14)", "left", false, false));
            printer.put(createStyledLine("No(s). of invoice(s)/No. Kuitansi : ", "left", false, false));
            printer.put(newLine());

            printer.put(createStyledLine("Office of origin/Date of posting", "left", false, false));
            // office_date_post contains a newline after its label, so the office name and date
            // print one line below it.
            printer.put(createLine(f.getString("office_date_post"), "left"));
            printer.put(newLine());
            // divider is an inherited field; here it separates the record data from the
            // declaration text.
            printer.put(createLine(divider, "center"));
            printer.put(newLine());

            // The declaration is printed in English, then in Indonesian, each split into fixed
            // short lines.
            printer.put(createStyledLine("I certify that the particulars given in this", "left", false, false));
            printer.put(createStyledLine("customs declaration are correct and that this", "left", false, false));
            printer.put(createStyledLine("item does not contain any dangerous article or", "left", false, false));
            printer.put(createStyledLine("articles prohibited by legislation or by", "left", false, false));
            printer.put(createStyledLine("postal or customs regulations.", "left", false, false));
            printer.put(newLine());

            printer.put(createStyledLine("Saya menerangkan bahwa uraian yang diberikan", "left", false, false));
            printer.put(createStyledLine("dalam keterangan ini adalah benar bahwa kiriman", "left", false, false));
            printer.put(createStyledLine("tidak berisi benda berbahaya atau dilarang", "left", false, false));
            printer.put(createStyledLine("oleh undang-undang atau", "left", false, false));
            printer.put(createStyledLine("aturan pos atau pabean.", "left", false, false));
            printer.put(newLine());

            printer.put(createStyledLine("Date and sender's signature/", "left", false, false));
            printer.put(newLine());
            printer.put(createStyledLine("Tanggal dan tanda tangan pengirim (15)", "left", false, false));
            // These three blank lines, with the one above, leave room between the signature label
            // and the date-and-name line.
            printer.put(newLine());
            printer.put(newLine());
            printer.put(newLine());
            printer.put(createLine(f.getString("signature"), "left"));
            printer.put(newLine());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The array is never null; after the earliest possible failure it is simply empty.
        return printer;
    }


}
