// Stand-in for the outside services library: the API client; it only needs a Context, location goes to the platform.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class i {

    private final Context context;
    private final List<b_2> callbacks;
    private volatile boolean connected;

    i(Context context, List<b_2> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /** The context the client was built with. */
    public Context getContext() {
        return context;
    }

    /** connect: connection callbacks run on the main thread. */
    public void e() {
        connected = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (b_2 callback : callbacks)
                if (connected)
                    callback.onConnected(null);
        });
    }

    /** disconnect: no callbacks after this. */
    public void g() {
        connected = false;
    }

    /** Builder. */
    public static class a_2 {

        private final Context context;
        private final List<b_2> callbacks = new ArrayList<>();

        public a_2(Context context) {
            this.context = context;
        }

        /** addConnectionCallbacks. */
        public a_2 a(b_2 callback) {
            callbacks.add(callback);
            return this;
        }

        /** addOnConnectionFailedListener: connecting never fails here. */
        public a_2 a(c_2 listener) {
            return this;
        }

        /** addApi. */
        public a_2 a(Api api) {
            return this;
        }

        /** build. */
        public i c() {
            return new i(context, callbacks);
        }
    }

    public interface b_2 {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface c_2 {

        void onConnectionFailed(com.google.android.gms.common.b_2 result);
    }
}
