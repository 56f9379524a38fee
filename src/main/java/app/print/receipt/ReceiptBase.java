/*
 * Holds the transaction and the paper-dependent divider shared by the receipt subclasses, plus
 * helpers that build the JSON line objects they emit. A subclass's build method must call
 * setPaperWidth before laying out lines, since divider is only assigned there. receipt58 and
 * receipt80 build from the stored transaction and wrap the result in one more array. render58 and
 * render80 build from whatever data is passed.
 */
package app.print.receipt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReceiptBase {
    public JSONObject transaction;
    // Dash line sized to the current paper width
    public String divider;

    // Only 58 mm and 80 mm paper are supported
    public void setPaperWidth(float paperWidth) throws Exception {
        // The width is compared exactly: 58 gives 32 dashes and 80 gives 48. Any other value is
        // logged and rethrown, leaving divider unchanged.
        try {
            if (paperWidth == 58) {
                this.divider = repeatDash(32);
            } else if (paperWidth == 80) {
                this.divider = repeatDash(48);
            } else {
                throw new Exception("Paper width is not available");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public ReceiptBase(JSONObject transaction) {
        this.transaction = transaction;
    }

    public JSONArray render58(JSONObject data) {
        return build58(data);
    }

    public abstract JSONArray build58(JSONObject data);

    public JSONArray render80(JSONObject data) {
        return build80(data);
    }

    public abstract JSONArray build80(JSONObject data);

    public JSONObject createLine(String text, String alignment) {
        return createStyledLine(text, alignment, false, false);
    }

    /**
     * Every line object carries the same four keys; createLine is this call with bold and
     * underline off.
     */
    public JSONObject createStyledLine(String text, String alignment, boolean bold, boolean underlined) {
        JSONObject param = new JSONObject();
        try {
            param.put("text", text);
            param.put("alignment", alignment);
            param.put("bold", bold);
            param.put("underlined", underlined);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return param;
    }

    /**
     * Returns null only if building the marker fails.
     */
    public JSONObject newLine() {
        try {
            return new JSONObject().put("new_line", true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public JSONObject qrCode(String text) {
        JSONObject param = new JSONObject();
        try {
            param.put("qrcode", true);
            param.put("text", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return param;
    }

    public final String repeatDash(int times) {
        String dash = "";

        for (int i = 0; i < times; i++) {
            dash += "-";
        }

        return dash;
    }

    /**
     * The result is an array holding one element, the full line list from build58.
     */
    public JSONArray receipt58() {
        JSONArray resultRender = new JSONArray();
        resultRender.put(build58(transaction));
        return resultRender;
    }

    public JSONArray receipt80() {
        JSONArray resultRender = new JSONArray();
        resultRender.put(build80(transaction));
        return resultRender;
    }

    /**
     * Reads ref_id from the stored transaction, not from the data passed to a build method. On
     * failure it logs and returns an empty string, so the receipt header still prints.
     */
    public String getRefId() {
        try {
            return this.transaction.getString("ref_id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
