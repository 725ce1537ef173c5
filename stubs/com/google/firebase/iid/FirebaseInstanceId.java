// Stand-in for the outside push instance-id library: this install's push token, made once and kept in SharedPreferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /** getInstance. */
    public static FirebaseInstanceId a() {
        return INSTANCE;
    }

    /** getToken. */
    public synchronized String e() {
        SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences("push_instance_id", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
