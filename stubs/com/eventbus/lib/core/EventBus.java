// Stand-in for the event-bus library: the app registers no subscriber, so a posted event is only logged.
package com.eventbus.lib.core;

import android.util.Log;

public class EventBus {

    private static final EventBus DEFAULT = new EventBus();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    /** Delivers the event to subscribers; there are none, so it is logged. */
    public void post(Object event) {
        Log.d("EventBus", "posted " + event);
    }
}
