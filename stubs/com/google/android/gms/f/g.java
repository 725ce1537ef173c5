// Stand-in for the outside services library's task: an already finished task.
package com.google.android.gms.f;

import android.os.Handler;
import android.os.Looper;

public class g<T> {

    private final boolean successful;
    private final T result;

    public g(boolean successful, T result) {
        this.successful = successful;
        this.result = result;
    }

    /** addOnCompleteListener: the listener runs on the main thread. */
    public g<T> a(final b_2<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    /** isSuccessful. */
    public boolean b() {
        return successful;
    }

    /** getResult. */
    public T c() {
        return result;
    }
}
