// Stand-in for the outside push messaging library: topic subscriptions, recorded on this device.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class a_2 {

    private static final a_2 INSTANCE = new a_2();

    private final Set<String> topics = Collections.synchronizedSet(new HashSet<String>());

    /** getInstance. */
    public static a_2 a() {
        return INSTANCE;
    }

    /** subscribeToTopic. */
    public void a(String topic) {
        topics.add(topic);
    }

    /** Whether the device is subscribed to the topic (for tests). */
    public boolean isSubscribed(String topic) {
        return topics.contains(topic);
    }
}
