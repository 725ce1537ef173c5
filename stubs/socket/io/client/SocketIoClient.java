// Stand-in for the push-socket client library: a small client speaking a line-based JSON protocol.
package socket.io.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import socket.io.emitter.EventEmitter;

/**
 * Protocol (the app backend replacement speaks the other end):
 * <ul>
 * <li>connect() opens, on its own thread, a TCP connection to the URI's host and port (80 if the URI
 * has none). When the system property shareg.socket ("host:port") is set and the URI's host is
 * app.service.example, it connects to that host and port instead.</li>
 * <li>On success "connect" fires (no arguments); on failure "connect_error" fires with the
 * exception. End of stream or an error after connecting fires "disconnect" (no arguments).</li>
 * <li>Each frame is one UTF-8 line holding a JSON array: [event, arg1, ...], the arguments being
 * JSON values (a JSONObject argument is written as its JSON).</li>
 * <li>emit(event, args...) writes one frame; frames emitted before the connection is up are
 * queued and written, in order, as soon as it is; frames emitted after it ended are dropped.</li>
 * <li>Each incoming frame fires the listeners of its event with its arguments as org.json values
 * (JSONObject for objects, JSONArray for arrays, JSONObject.NULL for null), on the reader thread.
 * A line that is not a JSON array, or a listener that throws, ends the connection.</li>
 * </ul>
 */
public class SocketIoClient extends EventEmitter {

    private final URI uri;
    private final List<String> queued = new ArrayList<>();
    private Writer writer;

    public SocketIoClient(String uri) {
        this.uri = URI.create(uri);
    }

    /** Connects on a new thread, then reads frames on it until the connection ends. */
    public SocketIoClient connect() {
        Thread thread = new Thread(this::run, "socket-client");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** Sends one frame [event, args...], or queues it until connected. */
    public SocketIoClient emit(String event, Object... args) {
        JSONArray frame = new JSONArray().put(event);
        for (Object arg : args) {
            frame.put(arg);
        }
        synchronized (this) {
            if (writer == null) {
                queued.add(frame.toString());
            } else {
                write(frame.toString());
            }
        }
        return this;
    }

    private void write(String line) {
        try {
            writer.write(line + "\n");
            writer.flush();
        } catch (Exception ignored) {
            // a broken connection is reported by the reader as "disconnect"
        }
    }

    private void run() {
        String host = uri.getHost();
        int port = uri.getPort() < 0 ? 80 : uri.getPort();
        String redirect = System.getProperty("shareg.socket");
        if (redirect != null && "app.service.example".equals(host)) {
            int colon = redirect.lastIndexOf(':');
            host = redirect.substring(0, colon);
            port = Integer.parseInt(redirect.substring(colon + 1));
        }
        Socket socket;
        try {
            socket = new Socket(host, port);
            synchronized (this) {
                writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                for (String line : queued) {
                    write(line);
                }
                queued.clear();
            }
        } catch (Exception e) {
            fire("connect_error", e);
            return;
        }
        fire("connect");
        try (Socket open = socket;
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(open.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                JSONArray frame = new JSONArray(line);
                Object[] args = new Object[frame.length() - 1];
                for (int i = 0; i < args.length; i++) {
                    args[i] = frame.get(i + 1);
                }
                fire(frame.getString(0), args);
            }
        } catch (Exception ignored) {
            // ends the connection
        }
        fire("disconnect");
    }
}
