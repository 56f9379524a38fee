/*
 * Turns the line objects made by a receipt form into the tagged text that EscPosPrinter reads, and
 * creates that printer. initPrinter must run before bitmapToRaster when withImage is set, because
 * the sizing reads the printer's pixel width. toText puts the optional image raster first, then
 * adds one tagged line per entry. paperWidth, printWidthMM, charsPerLine and tallFont are read by
 * these methods and need to be set beforehand.
 */
package app.printer.bluetooth;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dantsu.escposprinter.EscPosCharsetEncoding;
import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.EscPosPrinterCommands;
import com.dantsu.escposprinter.connection.DeviceConnection;
import app.print.receipt.ReceiptBase;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReceiptBuilder {

    /**
     * Null until initPrinter succeeds.
     */
    public EscPosPrinter printer;
    public DeviceConnection connection;
    public Drawable image;
    public ReceiptBase form;
    public boolean withImage = false;
    public float paperWidth;
    public float printWidthMM;
    public int charsPerLine = 0;
    public boolean tallFont;

    public ReceiptBuilder(DeviceConnection connection, Drawable image) {
        this.connection = connection;
        this.image = image;
    }


    /**
     * Builds one line as an alignment prefix, opening tags, the text, and closing tags in reverse
     * order of opening. For example, "Hi" centred and bold with tallFont false gives "[C]<font
     * size='normal'><b>Hi</b></font>\n". Any align other than "right" or "center" gives "[L]".
     */
    public String formatLine(String text, String align, boolean isBold, boolean isLine) {
        String styling = "";
        String closeStyle = "";
        String type = "[L]";
        if (align.equals("right")) {
            type = "[R]";
        } else if (align.equals("center")) {
            type = "[C]";
        }

        if (tallFont) {
            styling += "<font size='tall'>";
            closeStyle +=  "</font>";
        } else {
            styling += "<font size='normal'>";
            closeStyle +=  "</font>";
        }
        if (isBold) {
            styling += "<b>";
            closeStyle = "</b>" + closeStyle;
        }
        if (isLine) {
            styling += "<u>";
            closeStyle = "</u>" + closeStyle;
        }
        //close style
        styling += text + closeStyle;
        return type + styling + "\n";
    }

    public String bitmapToRaster() {
        String rasterText = "\n";
        //check use image
        if (withImage) {
            String hexRaster = "";
            if (image instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int maxWidth = printer.getPrinterWidthPx();
                boolean resize = false;
                // fit the image to the printer width and at most 256 dots high
                if (width > maxWidth) {
                    height = Math.round((float) height * maxWidth / width);
                    width = maxWidth;
                    resize = true;
                }
                if (height > 256) {
                    width = Math.round((float) width * 256 / height);
                    height = 256;
                    resize = true;
                }
                if (resize) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                }
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                // Each raster row takes ceil(width/8) bytes, so an 85-dot row uses 11 bytes and
                // its last 3 bits are padded with 0.
                byte[] imageBytes = EscPosPrinterCommands.initGSv0Command((int) Math.ceil(bitmapWidth / 8.0f), bitmapHeight);
                // pixel data starts after the first 8 bytes
                int index = 8;
                for (int y = 0; y < bitmapHeight; y++) {
                    for (int x = 0; x < bitmapWidth; x += 8) {
                        StringBuilder bits = new StringBuilder();
                        for (int j = 0; j < 8; j++) {
                            int pixelX = x + j;
                            if (pixelX < bitmapWidth) {
                                int pixel = bitmap.getPixel(pixelX, y);
                                // dark pixels are printed
                                if ((pixel >> 16 & 0xff) <= 160 || (pixel >> 8 & 0xff) <= 160 || (pixel & 0xff) <= 160) {
                                    bits.append("1");
                                } else {
                                    bits.append("0");
                                }
                            } else {
                                bits.append("0");
                            }
                        }
                        // The eight bits form one byte, with the leftmost pixel as the most
                        // significant bit; "11111111" parses to 255, which the cast stores as -1.
                        imageBytes[index] = (byte) Integer.parseInt(bits.toString(), 2);
                        index++;
                    }
                }
                StringBuilder hex = new StringBuilder();
                for (byte value : imageBytes) {
                    // Masking with 0xff turns -1 back into "ff", and single digits get a leading
                    // zero, so every byte becomes exactly two hex characters.
                    String hexByte = Integer.toHexString(value & 0xff);
                    if (hexByte.length() == 1) {
                        hexByte = "0" + hexByte;
                    }
                    hex.append(hexByte);
                }
                hexRaster = hex.toString();
            }
            // When image is not a BitmapDrawable, hexRaster stays empty and an empty img tag is
            // still emitted.
            rasterText +=  "[C]" + "<img>" + hexRaster + "</img>" + "\n";
        } else {
            rasterText +=  "\n";
        }
        return rasterText;
    }

    /**
     * An entry with a new_line key prints a blank left-aligned line, and one with a qrcode key
     * prints its text as a centred QR code. Any other entry needs text, alignment, bold and
     * underlined. Any failure drops the whole receipt and returns an empty string.
     */
    public String toText(JSONArray dataForm) {
        String receipt = "";
        try {
            receipt += bitmapToRaster();
            for (int i = 0; i < dataForm.length(); i++) {
                JSONObject styler = dataForm.getJSONObject(i);
                if (styler.has("new_line")) {
                    receipt += formatLine(" ", "left", false, false);
                } else if (styler.has("qrcode")) {
                    String qrCode = styler.getString("text");
                    // Size 25 is used only when paperWidth is exactly 80.0; 58 mm and any other
                    // width get 15.
                    String size = paperWidth == 58.0f ? "\n[C]<qrcode size='15'>" : (paperWidth == 80.0f ? "\n[C]<qrcode size='25'>" : "\n[C]<qrcode size='15'>");
                    receipt = receipt + size + qrCode + "</qrcode>\n\n";
                } else {
                    receipt += formatLine(styler.getString("text"), styler.getString("alignment"), styler.getBoolean("bold"), styler.getBoolean("underlined"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return receipt;
    }


    public void initPrinter() throws Exception {
        try {
            if (this.connection != null) {
                // The second argument is the printer resolution in dots per inch; charsPerLine is
                // 0 unless it was set, and text is encoded as CP437.
                printer = new EscPosPrinter(
                        this.connection,
                        203,
                        printWidthMM,
                        charsPerLine,
                        new EscPosCharsetEncoding("CP437", 0)
                );
            } else {
                // The catch below passes this exception, like any other, to the caller unchanged.
                throw new Exception("Bluetooth Connection is null");
            }
        } catch (Exception ex) {
            throw ex;
        }
    }


}
