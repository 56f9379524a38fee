// Stand-in for Crashlytics (a crash-report service that can't be had here): keeps the custom keys
// that a crash report would carry.
package f.c.b.l;

import java.util.LinkedHashMap;
import java.util.Map;

public class i_2 {
    public static final i_2 INSTANCE = new i_2();
    public final Map<String, String> keys = new LinkedHashMap<>();

    public static i_2 a() {
        return INSTANCE;
    }

    public void b(String key, String value) {
        keys.put(key, value);
    }
}
