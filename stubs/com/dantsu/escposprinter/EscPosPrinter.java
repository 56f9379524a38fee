// Stand-in for the thermal-printer library (not served): a printer that turns tagged text into
// ESC/POS bytes and sends them over its connection. A line starts with [L], [C] or [R]; the tags
// are <font size='normal|wide|tall|big'>, <b>, <u>, <img>hex raster</img> and
// <qrcode size='mm'>data</qrcode>.
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EscPosPrinter {
    public static final Pattern TAG = Pattern.compile(
            "<img>([0-9a-fA-F]*)</img>|<qrcode(?: size='(\\d+)')?>(.*?)</qrcode>|<(/?)(font|b|u)(?: size='(\\w+)')?>");

    public EscPosPrinterCommands printer;
    /** Printable width in dots. */
    public final int printerWidthPx;
    public final int printerDpi;

    /**
     * charsPerLine is ignored in this stub, whereas the library uses it to lay out and wrap
     * formatted text.
     */
    public EscPosPrinter(DeviceConnection connection, int dpi, float widthMM, int charsPerLine, EscPosCharsetEncoding charset) {
        this.printer = new EscPosPrinterCommands(connection, charset);
        this.printerDpi = dpi;
        this.printerWidthPx = Math.round(widthMM * printerDpi / 25.4f);
    }

    public int getPrinterWidthPx() {
        return printerWidthPx;
    }

    /** Closes the connection; the printer prints no more after it. */
    public EscPosPrinter disconnectPrinter() {
        if (printer != null) {
            printer.printerConnection.disconnect();
            printer = null;
        }
        return this;
    }

    public EscPosPrinter printFormattedText(String text) throws EscPosConnectionException {
        if (printer == null) throw new EscPosConnectionException("The printer connection is closed.");
        printer.printerConnection.connect();
        printer.reset();
        String[] lines = text.split("\n", -1);
        int count = text.endsWith("\n") ? lines.length - 1 : lines.length;
        for (int i = 0; i < count; i++) {
            printLine(lines[i]);
        }
        printer.printerConnection.send();
        return this;
    }

    public void printLine(String line) {
        // Only one leading [L], [C] or [R] is read here and sets the alignment of the whole line;
        // the library also treats later alignment tags as further columns in the same line.
        if (line.matches("^\\[[LCR]\\].*")) {
            printer.command(0x1B, 0x61, "LCR".indexOf(line.charAt(1)));
            line = line.substring(3);
        }
        Matcher tag = TAG.matcher(line);
        int start = 0;
        while (tag.find()) {
            printer.text(line.substring(start, tag.start()));
            start = tag.end();
            if (tag.group(1) != null) {
                printer.printerConnection.write(hexToBytes(tag.group(1)));
            } else if (tag.group(3) != null) {
                int sizeMM = tag.group(2) == null ? 20 : Integer.parseInt(tag.group(2));
                printer.qrCode(tag.group(3), Math.max(1, Math.min(16, Math.round(sizeMM * printerDpi / 25.4f / 29))));
            } else {
                boolean close = tag.group(4).length() > 0;
                switch (tag.group(5)) {
                    case "b":
                        printer.command(0x1B, 0x45, close ? 0 : 1);
                        break;
                    case "u":
                        printer.command(0x1B, 0x2D, close ? 0 : 1);
                        break;
                    default:
                        String size = close || tag.group(6) == null ? "normal" : tag.group(6);
                        printer.command(0x1D, 0x21, size.equals("big") ? 0x11 : size.equals("tall") ? 0x01 : size.equals("wide") ? 0x10 : 0x00);
                }
            }
        }
        printer.text(line.substring(start));
        printer.command(0x0A);
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
