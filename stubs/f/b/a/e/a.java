// Stand-in for the thermal-printer library (not served): a connection to a printer. Bytes are
// gathered in b and sent to the stream a.
package f.b.a.e;

import java.io.IOException;
import java.io.OutputStream;

public abstract class a {
    public OutputStream a;
    public byte[] b = new byte[0];

    public abstract a a() throws f.b.a.f.b;

    public abstract a b();

    public boolean c() {
        return a != null;
    }

    public void write(byte[] bytes) {
        byte[] joined = new byte[b.length + bytes.length];
        System.arraycopy(b, 0, joined, 0, b.length);
        System.arraycopy(bytes, 0, joined, b.length, bytes.length);
        b = joined;
    }

    public void send() throws f.b.a.f.b {
        if (!c()) throw new f.b.a.f.b("Printer is not connected.");
        try {
            a.write(b);
            a.flush();
            b = new byte[0];
        } catch (IOException e) {
            throw new f.b.a.f.b("Unable to send data to the printer.");
        }
    }
}
