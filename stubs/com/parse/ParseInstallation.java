// Stand-in for the outside push installation library: this install's key-value record, kept in SharedPreferences.
package com.parse;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ParseInstallation {

    private static ParseInstallation current;

    private final SharedPreferences prefs;
    private final Map<String, Object> values = new HashMap<>();

    private ParseInstallation(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** getCurrentInstallation. */
    public static synchronized ParseInstallation c() {
        if (current == null)
            current = new ParseInstallation(ActivityThread.currentApplication().getSharedPreferences("installation", Context.MODE_PRIVATE));
        return current;
    }

    /** getInstallationId: made once per install. */
    public synchronized String e() {
        String id = prefs.getString("installationId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("installationId", id).commit();
        }
        return id;
    }

    /** put. */
    public synchronized void a(String key, Object value) {
        values.put(key, value);
    }

    /** saveInBackground: stores the values put so far, as text. */
    public synchronized void z() {
        // This only writes the values to local preferences as text, while the real installation
        // uploads them to the server and returns a task.
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Object> entry : values.entrySet())
            editor.putString("value." + entry.getKey(), String.valueOf(entry.getValue()));
        editor.apply();
    }
}
