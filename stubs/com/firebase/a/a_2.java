// Stand-in for the outside sign-in migration helper: there is no older sign-in session to carry over.
package com.firebase.a;

import com.google.android.gms.f.g;

public class a_2 {

    private static final a_2 INSTANCE = new a_2();

    /** getInstance. */
    public static a_2 a() {
        return INSTANCE;
    }

    /** migrate: nothing to move, so it succeeds; the signed-in user (if any) stays as it is. */
    public g<Void> a(boolean cleanupOldSession) {
        return new g<>(true, null);
    }
}
