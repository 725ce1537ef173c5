// Stand-in for the push-socket client library: event emitter (listeners by event name).
package socket.io.emitter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventEmitter {

    /** Called with the event's arguments. */
    public interface Listener {
        void call(Object... args);
    }

    private final Map<String, List<Listener>> listeners = new ConcurrentHashMap<>();

    /** Registers the listener for the event. */
    public EventEmitter on(String event, Listener listener) {
        listeners.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>()).add(listener);
        return this;
    }

    /** Removes the listener from the event. */
    public EventEmitter off(String event, Listener listener) {
        listeners.getOrDefault(event, List.of()).remove(listener);
        return this;
    }

    /** Calls the event's listeners, in the order they were registered. */
    protected void fire(String event, Object... args) {
        for (Listener listener : listeners.getOrDefault(event, List.of())) {
            listener.call(args);
        }
    }
}
