// Stand-in for the analytics kit loader (plain, logs the kits it is given).
package b.a.a.a;

import android.content.Context;
import android.util.Log;

public final class d_2 {

    private d_2() {
    }

    /** Starts the kits for the context: here only logs them. */
    public static void a(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.d("Analytics", "kit started: " + kit.getClass().getName());
        }
    }
}
