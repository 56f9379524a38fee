/*
 * Builds the printable delivery proof-of-receipt for one transaction or a collective batch, at two
 * paper widths. receipt58 and receipt80 decide whether to print the stored transaction alone or
 * each entry of its "transactions" list. They pass each one to build58 or build80, which copy its
 * fields into a flat data object. layoutLines then turns that object into an ordered array of line
 * elements using base-class helpers. The constructor's object, read through this.transaction, also
 * supplies the job-wide duplicate flag, and every failure is printed and a partial result
 * returned.
 */
package app.print.receipt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both widths use the same field set and layout; only the value passed to setPaperWidth differs.
 */
public class DeliveryReceipt extends ReceiptBase {
    
    /**
     * The given object is kept by the base class and later read as this.transaction, both as the
     * single transaction to print and as the holder of the duplicate flag and collective list.
     */
    public DeliveryReceipt(JSONObject transaction) {
        super(transaction);
    }
    
    /**
     * Returns one element per printed receipt, each itself a line array from build58. Only the
     * presence of "collective" is checked, not its value; with it, each object in "transactions"
     * is printed in order, so three entries give three elements. If that array is missing or an
     * entry is not an object, the exception is printed and the receipts built before it are still
     * returned.
     */
    @Override
    public JSONArray receipt58() {
        JSONArray res = new JSONArray();
        try {
            if(!transaction.has("collective")) {
                res.put(build58(transaction));
            } else {
                JSONArray list = transaction.getJSONArray("transactions");
                for (int i = 0; i < list.length(); i++) {
                    res.put(build58(list.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return res;
    }

    /**
     * Same selection as receipt58 but delegates to build80, so the two must be changed together.
     */
    @Override
    public JSONArray receipt80() {
        JSONArray res = new JSONArray();
        try {
            if(!transaction.has("collective")) {
                res.put(build80(transaction));
            } else {
                JSONArray list = transaction.getJSONArray("transactions");
                for (int i = 0; i < list.length(); i++) {
                    res.put(build80(list.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return res;
    }
    
    /**
     * Every value is read before anything is put into data. A single missing key, for example a
     * receiver without "phone", therefore leaves data empty. layoutLines then emits only its
     * opening QR element and stops at its first getString, giving a one-element array instead of a
     * partial receipt.
     */
    @Override
    public JSONArray build58(JSONObject transaction) {
        JSONObject data = new JSONObject();
        boolean isDuplicate = false;
        // A missing or non-boolean "duplicate" throws here, is printed, and leaves the receipt
        // printed as an original.
        try {
            // The duplicate flag belongs to the whole print job, not to a single transaction
            isDuplicate = this.transaction.getBoolean("duplicate");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            // Set on this instance before layoutLines runs; in a collective job it is set again
            // for every entry.
            setPaperWidth(58.0F);
            // A reprint differs from the original only in this title suffix.
            String struk = "Bukti Tanda Terima" + (isDuplicate ? " Duplikat" : "");
            String jenisKiriman = "JENIS KIRIMAN  : " + transaction.getString("product_code") + " - " + transaction.getJSONObject("product").getString("name");
            String kantorKiriman = "KANTOR KIRIMAN : " + transaction.getJSONObject("user").getJSONObject("node").getString("officer_id") + " " + transaction.getJSONObject("user").getJSONObject("node").getString("agen_id");
            JSONObject receiver = transaction.getJSONObject("receiver");
            
            String penerima = "Penerima : " + receiver.getString("name");
            String alamatPenerima = receiver.getString("address");
            String kotaKodePenerima = receiver.getString("kota") + " " + receiver.getString("kode_pos");
            String phonePenerima = receiver.getString("phone");
            String kprkTujuan = "KPRK Tujuan   : " + transaction.getJSONObject("user").getJSONObject("node").getString("parent_pos_id");
            
            JSONObject sender = transaction.getJSONObject("sender");
            String pengirim = "Pengirim : " + sender.getString("name");
            String alamatPengirim = sender.getString("address");
            String kotaKodePengirim = sender.getString("kota") + " " + sender.getString("kode_pos");
            String phonePengirim = sender.getString("phone");
            String isiKiriman = "2. Isi Kiriman : " + transaction.getJSONObject("item").getString("name");
            // The embedded newline and three-space indent carry the label onto a second printed
            // line, aligned under the text after "3. ".
            String pertrgTgKiriman = "3. Nilai pertanggungan isi\n   kiriman Rp. " + transaction.getJSONObject("item").getString("value");
            String tglPos = "Diposkan tgl  : " + transaction.getString("created_at");
            String noTrx = "No. Transaksi : " + transaction.getString("ref_id");
            // officer_id comes from user.node, as in the office line, while the counter name comes
            // from user itself.
            String loket = "Loket : " + transaction.getJSONObject("user").getJSONObject("node").getString("officer_id") + " - " + transaction.getJSONObject("user").getString("name");
            
            data.put("bukti_tanda_terima", struk);
            data.put("jenis_kiriman", jenisKiriman);
            data.put("kantor_kiriman", kantorKiriman);
            // Fixed label with no value appended, so the destination office line prints empty
            // after the colon.
            data.put("kantor_tujuan", "KANTOR TUJUAN  : ");
            data.put("penerima", penerima);
            data.put("alamat_penerima", alamatPenerima);
            data.put("kota_kode_pos_penerima", kotaKodePenerima);
            data.put("phone_penerima", phonePenerima);
            data.put("kprk_tujuan", kprkTujuan);
            data.put("pengirim", pengirim);
            data.put("alamat_pengirim", alamatPengirim);
            data.put("kota_kode_pos_pengirim", kotaKodePengirim);
            data.put("phone_pengirim", phonePengirim);
            data.put("isi_kiriman", isiKiriman);
            data.put("pertanggungan_kiriman", pertrgTgKiriman);
            data.put("tgl_pos", tglPos);
            data.put("no_trx", noTrx);
            data.put("loket", loket);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Reached even after a failure above, so a failed build still returns a short line array
        // rather than null.
        return layoutLines(data);
    }
    
    /**
     * Mirror of build58 with the same all-or-nothing handling of missing keys.
     */
    @Override
    public JSONArray build80(JSONObject transaction) {
        JSONObject data = new JSONObject();
        boolean isDuplicate = false;
        try {
            // The duplicate flag belongs to the whole print job, not to a single transaction
            isDuplicate = this.transaction.getBoolean("duplicate");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            // Only the width changes; the hand-padded strings in layoutLines stay the same for
            // both widths.
            setPaperWidth(80.0F);
            String struk = "Bukti Tanda Terima" + (isDuplicate ? " Duplikat" : "");
            String jenisKiriman = "JENIS KIRIMAN  : " + transaction.getString("product_code") + " - " + transaction.getJSONObject("product").getString("name");
            String kantorKiriman = "KANTOR KIRIMAN : " + transaction.getJSONObject("user").getJSONObject("node").getString("officer_id") + " " + transaction.getJSONObject("user").getJSONObject("node").getString("agen_id");
            JSONObject receiver = transaction.getJSONObject("receiver");
            
            String penerima = "Penerima : " + receiver.getString("name");
            String alamatPenerima = receiver.getString("address");
            String kotaKodePenerima = receiver.getString("kota") + " " + receiver.getString("kode_pos");
            String phonePenerima = receiver.getString("phone");
            String kprkTujuan = "KPRK Tujuan   : " + transaction.getJSONObject("user").getJSONObject("node").getString("parent_pos_id");
            
            JSONObject sender = transaction.getJSONObject("sender");
            String pengirim = "Pengirim : " + sender.getString("name");
            String alamatPengirim = sender.getString("address");
            String kotaKodePengirim = sender.getString("kota") + " " + sender.getString("kode_pos");
            String phonePengirim = sender.getString("phone");
            String isiKiriman = "2. Isi Kiriman : " + transaction.getJSONObject("item").getString("name");
            String pertrgTgKiriman = "3. Nilai pertanggungan isi\n   kiriman Rp. " + transaction.getJSONObject("item").getString("value");
            String tglPos = "Diposkan tgl  : " + transaction.getString("created_at");
            String noTrx = "No. Transaksi : " + transaction.getString("ref_id");
            String loket = "Loket : " + transaction.getJSONObject("user").getJSONObject("node").getString("officer_id") + " - " + transaction.getJSONObject("user").getString("name");
            
            data.put("bukti_tanda_terima", struk);
            data.put("jenis_kiriman", jenisKiriman);
            data.put("kantor_kiriman", kantorKiriman);
            data.put("kantor_tujuan", "KANTOR TUJUAN  : ");
            data.put("penerima", penerima);
            data.put("alamat_penerima", alamatPenerima);
            data.put("kota_kode_pos_penerima", kotaKodePenerima);
            data.put("phone_penerima", phonePenerima);
            data.put("kprk_tujuan", kprkTujuan);
            data.put("pengirim", pengirim);
            data.put("alamat_pengirim", alamatPengirim);
            data.put("kota_kode_pos_pengirim", kotaKodePengirim);
            data.put("phone_pengirim", phonePengirim);
            data.put("isi_kiriman", isiKiriman);
            data.put("pertanggungan_kiriman", pertrgTgKiriman);
            data.put("tgl_pos", tglPos);
            data.put("no_trx", noTrx);
            data.put("loket", loket);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return layoutLines(data);
    }
    
    /**
     * Emits elements in fixed print order from the keys the build methods put. First come a QR
     * code, the title, the shipment and office lines, and the receiver and sender blocks. A second
     * QR code then opens the sender's statement: declarations, item and insured value, signature
     * space, post date, transaction number and counter. A handover section with two signature
     * placeholders and a closing divider end it. getRefId takes no argument, so both QR codes are
     * independent of the data passed in.
     */
    public JSONArray layoutLines(JSONObject data) {
        JSONArray res = new JSONArray();
        
        try {
            // Comes before the first getString, so it is present even when data is empty.
            res.put(qrCode(getRefId()));
            res.put(createStyledLine(data.getString("bukti_tanda_terima"), "center", false, true));
            res.put(createLine(data.getString("jenis_kiriman"), "left"));
            res.put(createLine(data.getString("kantor_kiriman"), "left"));
            res.put(createLine(data.getString("kantor_tujuan"), "left"));
            // Blank elements separate the header, receiver and sender blocks.
            res.put(newLine());
            res.put(createLine(data.getString("penerima"), "left"));
            res.put(createLine(data.getString("alamat_penerima"), "left"));
            res.put(createLine(data.getString("kota_kode_pos_penerima"), "left"));
            res.put(createLine(data.getString("phone_penerima"), "left"));
            res.put(createLine(data.getString("kprk_tujuan"), "left"));
            res.put(newLine());
            res.put(createLine(data.getString("pengirim"), "left"));
            res.put(createLine(data.getString("alamat_pengirim"), "left"));
            res.put(createLine(data.getString("kota_kode_pos_pengirim"), "left"));
            res.put(createLine(data.getString("phone_pengirim"), "left"));
            res.put(newLine());
            res.put(newLine());
            res.put(qrCode(getRefId()));
            res.put(createStyledLine("Pernyataan Pengirim", "left", false, false));
            // The declaration is split into fixed pieces with a three-space hanging indent rather
            // than wrapped to the paper width.
            res.put(createStyledLine("1. Setuju dengan ketentuan dan", "left", false, false));
            res.put(createStyledLine("   syarat pengiriman yang", "left", false, false));
            res.put(createStyledLine("   ditetapkan PT. Kurir Contoh", "left", false, false));
            res.put(createStyledLine("   (Persero)", "left", false, false));
            res.put(createLine(data.getString("isi_kiriman"), "left"));
            res.put(createLine(data.getString("pertanggungan_kiriman"), "left"));
            res.put(createStyledLine("Pengirim", "center", false, false));
            res.put(newLine());
            res.put(newLine());
            // The two blank lines above leave the sender room to sign over this dotted
            // placeholder.
            res.put(createStyledLine("(....................)", "center", false, false));
            res.put(createLine(data.getString("tgl_pos"), "left"));
            res.put(createLine(data.getString("no_trx"), "left"));
            res.put(createLine(data.getString("loket"), "left"));
            res.put(newLine());
            res.put(createStyledLine("Diserahkan tgl :", "left", false, false));
            // The spacing places each caption over one of the two dotted placeholders printed
            // below.
            res.put(createStyledLine("  Pengantar         Penerima", "left", false, false));
            res.put(newLine());
            res.put(newLine());
            res.put(createStyledLine("(...........)     (...........)", "left", false, false));
            res.put(newLine());
            res.put(newLine());
            // divider comes from the base class and closes each receipt, which also separates the
            // entries of a collective job.
            res.put(createLine(divider, "center"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return res;
    }

}
