// Stand-in for the event-bus message event: a text message.
package com.eventbus.lib.core;

public class MessageEvent {

    public final String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "MessageEvent(" + message + ")";
    }
}
