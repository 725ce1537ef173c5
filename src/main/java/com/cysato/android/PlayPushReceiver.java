/*
 * Tells the GCM broadcast receiver which intent service class, by its fixed class name, handles
 * push messages.
 */
package com.cysato.android;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class PlayPushReceiver extends GCMBroadcastReceiver {
	@Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "com.cysato.android.CysatoPushService";
    }
}
