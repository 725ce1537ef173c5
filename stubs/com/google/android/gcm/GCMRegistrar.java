// Stand-in for the outside legacy push registration helper: a registration id made on this device, announced to the app's receiver.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * register / unregister store the outcome and broadcast it as the push service would, with action
 * GCMBaseIntentService.ACTION_REGISTRATION; the app's GCMBroadcastReceiver hands it to its service.
 */
public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    /** The device always supports the local stand-in. */
    public static void checkDevice(Context context) {
    }

    /** The stored registration id, "" when not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    public static void register(Context context, String... senderIds) {
        String id = UUID.randomUUID().toString();
        prefs(context).edit().putString("registration_id", id).commit();
        context.sendBroadcast(new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
                .setPackage(context.getPackageName())
                .putExtra("registration_id", id));
    }

    public static void unregister(Context context) {
        String id = getRegistrationId(context);
        prefs(context).edit().remove("registration_id").commit();
        context.sendBroadcast(new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
                .setPackage(context.getPackageName())
                .putExtra("unregistered", id));
    }

    /** No app server ever confirms the id here. */
    public static boolean isRegisteredOnServer(Context context) {
        return false;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("push_registration", Context.MODE_PRIVATE);
    }
}
