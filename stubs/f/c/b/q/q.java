// Stand-in for Firebase instance ID (it needs Google's servers): the sender ID of the app, here its
// package name.
package f.c.b.q;

import android.content.Context;

public class q {
    public static String a(Context app) {
        return app.getPackageName();
    }
}
