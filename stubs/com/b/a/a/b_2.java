// Stand-in for the analytics events kit (plain, logs each event).
package com.b.a.a;

import android.util.Log;

public class b_2 {

    private static final b_2 INSTANCE = new b_2();

    /** The shared instance. */
    public static b_2 c() {
        return INSTANCE;
    }

    /** Logs a custom event. */
    public void a(n event) {
        Log.d("Analytics", "custom event: " + event);
    }

    /** Logs a login event. */
    public void a(v event) {
        Log.d("Analytics", "login event: " + event);
    }
}
