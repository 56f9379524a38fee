// Stand-in for the thermal-printer library (not served): a printer connection failed.
package f.b.a.f;

public class b extends Exception {
    public b(String message) {
        super(message);
    }
}
