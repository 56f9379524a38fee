/*
 * Turns a collective job's JSON into the manifest's printable lines for 58 mm or 80 mm paper. Each
 * build method sets the paper width on ReceiptBase, then gives layoutLines the signer captions and
 * dotted signature line spaced for that width. layoutLines writes the header, a three-line block
 * for each shipment, the shipment count and the signature area, all into one JSONArray in print
 * order.
 */
package app.print.core.printer.receipt;

import app.print.receipt.ReceiptBase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the manifest of a collective job: every shipment of the "transactions" array (the one
 * DeliveryReceipt reads) with its receipt number, receiver and destination, their count, and the
 * signature slots of the handover.
 */
public class ManifestReceipt extends ReceiptBase {

    public ManifestReceipt(JSONObject transaction) {
        super(transaction);
    }

    @Override
    public JSONArray build58(JSONObject data) {
        try {
            // A failure here is only logged, and the layout below still runs.
            setPaperWidth(58.0F);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return layoutLines(data, "  Pengirim          Penerima", "(...........)     (...........)");
    }

    @Override
    public JSONArray build80(JSONObject data) {
        try {
            setPaperWidth(80.0F);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return layoutLines(data, "     Pengirim                  Penerima", "  (...............)       (...............)");
    }

    /**
     * A missing key ends the layout there; the lines already added are kept.
     */
    public JSONArray layoutLines(JSONObject data, String signers, String signatures) {
        JSONArray res = new JSONArray();
        try {
            res.put(createStyledLine("Manifest Kiriman", "center", true, false));
            res.put(createLine(divider, "center"));
            // The reference line comes from ReceiptBase's getRefId, not from the data argument.
            res.put(createLine(getRefId(), "center"));
            res.put(newLine());

            JSONArray list = data.getJSONArray("transactions");
            for (int i = 0; i < list.length(); i++) {
                JSONObject shipment = list.getJSONObject(i);
                JSONObject receiver = shipment.getJSONObject("receiver");
                // Numbering starts at one, so the second shipment, ref_id P2, prints as "2. P2".
                res.put(createStyledLine((i + 1) + ". " + shipment.getString("ref_id"), "left", true, false));
                res.put(createLine("   " + receiver.getString("name"), "left"));
                res.put(createLine("   " + receiver.getString("kota") + " " + receiver.getString("kode_pos"), "left"));
            }

            res.put(createLine(divider, "center"));
            // The count is the array's length, so an empty array still yields the header, a count
            // of 0 and the signature area.
            res.put(createLine("Jumlah Kiriman : " + list.length(), "left"));
            res.put(newLine());
            res.put(createStyledLine(signers, "left", false, false));
            // These two blank lines leave room between the captions and the dotted lines.
            res.put(newLine());
            res.put(newLine());
            res.put(createStyledLine(signatures, "left", false, false));
            res.put(newLine());
            res.put(createLine(divider, "center"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }
}
