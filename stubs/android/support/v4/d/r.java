// Stand-in for the support library's LocalBroadcastManager: in-process broadcasts, delivered on the main looper.
package android.support.v4.d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class r {
    private static r instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private r(Context appContext) {
        this.appContext = appContext;
    }

    /** getInstance: one manager per application. */
    public static synchronized r a(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) instance = new r(app);
        return instance;
    }

    /** registerReceiver */
    public synchronized void a(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    /** unregisterReceiver: drops every filter the receiver was registered with. */
    public synchronized void a(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    /** sendBroadcast: true when some receiver matched. */
    public synchronized boolean a(final Intent intent) {
        boolean matched = false;
        for (int i = 0; i < receivers.size(); i++) {
            if (filters.get(i).match(appContext.getContentResolver(), intent, false, "r") >= 0) {
                final BroadcastReceiver receiver = receivers.get(i);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.onReceive(appContext, intent);
                    }
                });
                matched = true;
            }
        }
        return matched;
    }
}
