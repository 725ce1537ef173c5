// Stand-in for the outside push instance-id library: base of the app's token refresh service.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Starting the service reports a token refresh. */
public class FirebaseInstanceIdService extends Service {

    /** onTokenRefresh. */
    public void a() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        a();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
