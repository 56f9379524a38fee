// Stand-in for the thermal-printer library (not served): the ESC/POS commands of a printer, sent
// through its connection.
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;

import java.io.UnsupportedEncodingException;

public class EscPosPrinterCommands {
    public DeviceConnection printerConnection;
    public final EscPosCharsetEncoding charset;

    public EscPosPrinterCommands(DeviceConnection connection, EscPosCharsetEncoding charset) {
        this.printerConnection = connection;
        this.charset = charset;
    }

    /** A GS v 0 raster image command for widthBytes x height dots; the pixel bytes follow the 8 header bytes. */
    public static byte[] initGSv0Command(int widthBytes, int height) {
        byte[] image = new byte[8 + widthBytes * height];
        image[0] = 0x1D;
        image[1] = 0x76;
        image[2] = 0x30;
        image[3] = 0x00;
        image[4] = (byte) (widthBytes & 0xFF);
        image[5] = (byte) ((widthBytes >> 8) & 0xFF);
        image[6] = (byte) (height & 0xFF);
        image[7] = (byte) ((height >> 8) & 0xFF);
        return image;
    }

    public void command(int... bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) out[i] = (byte) bytes[i];
        printerConnection.write(out);
    }

    /** ESC @ resets the printer, ESC t selects the code page. */
    public void reset() {
        command(0x1B, 0x40, 0x1B, 0x74, charset.code);
    }

    public void text(String text) {
        try {
            printerConnection.write(text.getBytes(charset.name));
        } catch (UnsupportedEncodingException e) {
            printerConnection.write(text.getBytes());
        }
    }

    /** GS ( k: QR code model 2, module size in dots, error correction M, store, then print. */
    public void qrCode(String data, int moduleSize) {
        byte[] bytes = data.getBytes();
        int length = bytes.length + 3;
        command(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00);
        command(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, moduleSize);
        command(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31);
        command(0x1D, 0x28, 0x6B, length & 0xFF, (length >> 8) & 0xFF, 0x31, 0x50, 0x30);
        printerConnection.write(bytes);
        command(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30);
    }
}
