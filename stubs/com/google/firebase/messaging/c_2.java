// Stand-in for the outside push messaging library: an incoming message.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Made from intent extras: "from" is the sender, "notification.title" / "notification.body" make
 * the notification part, every other String extra is data.
 */
public class c_2 {

    private String from;
    private final Map<String, String> data = new HashMap<>();
    private Notification notification;

    c_2(Bundle extras) {
        if (extras == null)
            return;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (key.equals("from"))
                from = String.valueOf(value);
            else if (key.startsWith("notification.")) {
                if (notification == null)
                    notification = new Notification();
                if (key.equals("notification.body"))
                    notification.body = String.valueOf(value);
            } else if (value instanceof String)
                data.put(key, (String) value);
        }
    }

    /** getFrom. */
    public String a() {
        return from;
    }

    /** getData. */
    public Map<String, String> c() {
        return data;
    }

    /** getNotification: null when the message has no notification part. */
    public Notification i() {
        return notification;
    }

    public static class Notification {

        private String body;

        /** getBody. */
        public String d() {
            return body;
        }
    }
}
