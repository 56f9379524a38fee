// Stand-in for the thermal-printer library (not served): a printer that turns tagged text into
// ESC/POS bytes and sends them over its connection. A line starts with [L], [C] or [R]; the tags
// are <font size='normal|wide|tall|big'>, <b>, <u>, <img>hex raster</img> and
// <qrcode size='mm'>data</qrcode>.
package f.b.a;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class b {
    public static final Pattern TAG = Pattern.compile(
            "<img>([0-9a-fA-F]*)</img>|<qrcode(?: size='(\\d+)')?>(.*?)</qrcode>|<(/?)(font|b|u)(?: size='(\\w+)')?>");

    public c_2 f_4;
    /** Printable width in dots. */
    public final int d;
    public final int dpi;

    public b(f.b.a.e.a connection, int dpi, float widthMM, int charsPerLine, a charset) {
        this.f_4 = new c_2(connection, charset);
        this.dpi = dpi;
        this.d = Math.round(widthMM * dpi / 25.4f);
    }

    public b b(String text) throws f.b.a.f.b {
        if (f_4 == null) throw new f.b.a.f.b("The printer connection is closed.");
        f_4.a.a();
        f_4.reset();
        String[] lines = text.split("\n", -1);
        int count = text.endsWith("\n") ? lines.length - 1 : lines.length;
        for (int i = 0; i < count; i++) {
            printLine(lines[i]);
        }
        f_4.a.send();
        return this;
    }

    public void printLine(String line) {
        if (line.matches("^\\[[LCR]\\].*")) {
            f_4.command(0x1B, 0x61, "LCR".indexOf(line.charAt(1)));
            line = line.substring(3);
        }
        Matcher tag = TAG.matcher(line);
        int start = 0;
        while (tag.find()) {
            f_4.text(line.substring(start, tag.start()));
            start = tag.end();
            if (tag.group(1) != null) {
                f_4.a.write(hexToBytes(tag.group(1)));
            } else if (tag.group(3) != null) {
                int sizeMM = tag.group(2) == null ? 20 : Integer.parseInt(tag.group(2));
                f_4.qrCode(tag.group(3), Math.max(1, Math.min(16, Math.round(sizeMM * dpi / 25.4f / 29))));
            } else {
                boolean close = tag.group(4).length() > 0;
                switch (tag.group(5)) {
                    case "b":
                        f_4.command(0x1B, 0x45, close ? 0 : 1);
                        break;
                    case "u":
                        f_4.command(0x1B, 0x2D, close ? 0 : 1);
                        break;
                    default:
                        String size = close || tag.group(6) == null ? "normal" : tag.group(6);
                        f_4.command(0x1D, 0x21, size.equals("big") ? 0x11 : size.equals("tall") ? 0x01 : size.equals("wide") ? 0x10 : 0x00);
                }
            }
        }
        f_4.text(line.substring(start));
        f_4.command(0x0A);
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
