// Replacement for the app's backend: its socket channel. TCP on loopback, one UTF-8 line per frame,
// each a JSON array [event, arg1, ...]. A device says "init" {deviceID}; the server answers
// "init_ack" (or "init_error" for a device it does not know) and delivers its "notification"
// frames, each with an ackID, until the device answers "notification_ack" {ackID}.
package server.app;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

final class NotificationChannel {

    private final ServerSocket serverSocket;
    private final Predicate<String> knownDevice;
    private final Map<String, Writer> connected = new HashMap<>();
    /** Per device, the notifications not yet acknowledged, by ackID. */
    private final Map<String, Map<String, String>> unacknowledged = new HashMap<>();
    private final Set<String> acknowledged = new HashSet<>();

    NotificationChannel(Predicate<String> knownDevice) throws IOException {
        this.knownDevice = knownDevice;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "backend-socket");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    synchronized void close() throws IOException {
        serverSocket.close();
        for (Writer writer : connected.values()) {
            writer.close();
        }
    }

    synchronized boolean isAcknowledged(String ackID) {
        return acknowledged.contains(ackID);
    }

    /** Queues a notification for the device and sends it now if the device is connected. */
    synchronized String notify(String deviceID, String type, String message, String sessionID) {
        String ackID = UUID.randomUUID().toString();
        JsonObject data = new JsonObject();
        data.addProperty("ackID", ackID);
        data.addProperty("channel", "session");
        data.addProperty("code", 200);
        data.addProperty("dataSessionID", sessionID);
        data.addProperty("device", deviceID);
        data.addProperty("message", message);
        data.addProperty("type", type);
        JsonObject notification = new JsonObject();
        notification.addProperty("type", "notification");
        notification.add("data", data);
        String frame = frame("notification", notification);
        unacknowledged.computeIfAbsent(deviceID, id -> new LinkedHashMap<>()).put(ackID, frame);
        Writer writer = connected.get(deviceID);
        if (writer != null) {
            send(writer, frame);
        }
        return ackID;
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread reader = new Thread(() -> serve(socket), "backend-socket-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        String deviceID = null;
        Writer out = null;
        try (Socket open = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(open.getInputStream(), StandardCharsets.UTF_8))) {
            out = new OutputStreamWriter(open.getOutputStream(), StandardCharsets.UTF_8);
            String line;
            while ((line = in.readLine()) != null) {
                JsonArray frame = JsonParser.parseString(line).getAsJsonArray();
                String event = frame.get(0).getAsString();
                JsonObject arg = frame.size() > 1 && frame.get(1).isJsonObject() ? frame.get(1).getAsJsonObject() : new JsonObject();
                String id = arg.has("deviceID") ? arg.get("deviceID").getAsString() : null;
                boolean known = event.equals("init") && id != null && knownDevice.test(id);
                synchronized (this) {
                    if (event.equals("init")) {
                        if (!known) {
                            JsonObject error = new JsonObject();
                            error.addProperty("message", "Unknown device");
                            send(out, frame("init_error", error));
                            continue;
                        }
                        deviceID = id;
                        connected.put(id, out);
                        JsonObject ack = new JsonObject();
                        ack.addProperty("deviceID", id);
                        send(out, frame("init_ack", ack));
                        for (String pending : unacknowledged.getOrDefault(id, new LinkedHashMap<>()).values()) {
                            send(out, pending);
                        }
                    } else if (event.equals("notification_ack") && arg.has("ackID")) {
                        String ackID = arg.get("ackID").getAsString();
                        acknowledged.add(ackID);
                        for (Map<String, String> pending : unacknowledged.values()) {
                            pending.remove(ackID);
                        }
                    }
                }
            }
        } catch (Exception ended) {
            // the connection is over
        }
        synchronized (this) {
            if (deviceID != null) {
                connected.remove(deviceID, out);
            }
        }
    }

    private static String frame(String event, JsonObject arg) {
        JsonArray frame = new JsonArray();
        frame.add(event);
        frame.add(arg);
        return frame.toString();
    }

    private static void send(Writer writer, String frame) {
        try {
            writer.write(frame + "\n");
            writer.flush();
        } catch (IOException ignored) {
            // the reader of that connection ends it
        }
    }
}
