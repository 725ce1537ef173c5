// Stand-in for the outside sign-in service: the signed-in user, kept in the app's own SharedPreferences.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** getCurrentUser: null when nobody has signed in. */
    public r a() {
        SharedPreferences prefs = prefs();
        String uid = prefs.getString("uid", null);
        return uid == null ? null : new r(uid, prefs.getString("phone", null), prefs.getString("token", null));
    }

    /** Signs in the owner of a phone number (called by the sign-in screen): one uid per number, a new token. */
    public r signIn(String phoneNumber) {
        String uid = UUID.nameUUIDFromBytes(phoneNumber.getBytes(StandardCharsets.UTF_8)).toString();
        String token = UUID.randomUUID().toString();
        prefs().edit().putString("uid", uid).putString("phone", phoneNumber).putString("token", token).commit();
        return new r(uid, phoneNumber, token);
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences("sign_in_user", Context.MODE_PRIVATE);
    }
}
