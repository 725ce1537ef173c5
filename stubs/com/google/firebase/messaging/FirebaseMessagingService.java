// Stand-in for the outside push messaging library: base of the app's message service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A message is delivered by starting the service with an intent whose extras are the message
 * (see c_2).
 */
public class FirebaseMessagingService extends Service {

    /** onMessageReceived. */
    public void a(c_2 message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
            a(new c_2(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
