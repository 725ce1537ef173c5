// Replacement for the chat service of com.cysato.android (the hosts connect.cysato.com and
// api.cysato.com, the operator-status and crash-report hosts, and the WebSocket link): one small
// HTTP/1.1 and RFC 6455 server on loopback. It keeps each app's users, their conversations, the
// frames they sent and the messages waiting for them, the operator's presence, the help-desk
// articles, uploaded attachments and crash reports. An operator acts through the static calls.
package server.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public final class ChatServer {

    /** The system property that points the library's hosts at this server ("host:port"). */
    public static final String SETTING = "cysato.service";
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int THUMB_SIZE = 96;

    private static ChatServer current;

    private final ServerSocket serverSocket;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService keepAlive = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "chat-keepalive");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, App> apps = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Slot> slots = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<JsonObject> crashReports = new ArrayList<>();

    private static final class App {
        boolean operatorOnline;
        JsonObject defaults;
        final Map<String, User> users = new LinkedHashMap<>();
        final Map<String, JsonObject> articles = new LinkedHashMap<>();
    }

    private static final class User {
        String id, device, peer;
        JsonObject userData = new JsonObject();
        Link link;
        final List<JsonObject> received = new ArrayList<>();
        final List<JsonObject> conversation = new ArrayList<>();
        final List<JsonObject> inbox = new ArrayList<>();

        String name() {
            return userData.has("com.cysato.name") ? userData.get("com.cysato.name").getAsString() : id;
        }
    }

    /** A session granted by the connect call; its auth opens one link. */
    private static final class Session {
        String id, appId;
        User user;
    }

    /** An upload slot handed out for a "queue" request. */
    private static final class Slot {
        String auth, date;
    }

    /** An open WebSocket link of a user. */
    private final class Link {
        final Socket socket;
        final OutputStream out;
        String appId;
        User user;
        volatile boolean answered = true;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void frame(int opcode, byte[] payload) {
            try {
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write(0x80 | opcode);
                if (payload.length < 126) {
                    frame.write(payload.length);
                } else if (payload.length <= 0xFFFF) {
                    frame.write(126);
                    frame.write(payload.length >> 8);
                    frame.write(payload.length);
                } else {
                    frame.write(127);
                    for (int i = 7; i >= 0; i--) {
                        frame.write((int) ((long) payload.length >> (8 * i)));
                    }
                }
                frame.write(payload);
                out.write(frame.toByteArray());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void send(JsonObject json) {
            frame(0x1, json.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** Sends a close frame with the status code and closes the socket. */
        void close(int code) {
            frame(0x8, new byte[]{(byte) (code >> 8), (byte) code});
            close();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private ChatServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        base = "127.0.0.1:" + serverSocket.getLocalPort();
        Thread acceptor = new Thread(this::accept, "chat-server");
        acceptor.setDaemon(true);
        acceptor.start();
        keepAlive.scheduleAtFixedRate(this::ping, 25, 25, TimeUnit.SECONDS);
    }

    /** Starts the server on a loopback port of its own and sets the system property SETTING. */
    public static synchronized void start() throws IOException {
        if (current == null) {
            current = new ChatServer();
            System.setProperty(SETTING, current.base);
        }
    }

    /** Stops the server, closes its links, drops all state and clears SETTING. */
    public static synchronized void stop() throws IOException {
        if (current != null) {
            current.keepAlive.shutdownNow();
            current.serverSocket.close();
            synchronized (current) {
                for (App app : current.apps.values()) {
                    for (User user : app.users.values()) {
                        if (user.link != null) {
                            user.link.close();
                        }
                    }
                }
            }
            current = null;
        }
        System.clearProperty(SETTING);
    }

    // ---------------------------------------------------------------- operator calls

    /** The operator comes online or goes offline; the app's open links are told. */
    public static void setOperatorOnline(String appId, boolean online) {
        ChatServer server = current;
        synchronized (server) {
            App app = server.app(appId);
            app.operatorOnline = online;
            for (User user : app.users.values()) {
                if (user.link != null) {
                    user.link.send(stat(online ? "operatoronline" : "operatoroffline"));
                }
            }
        }
    }

    /**
     * The defaults the app's sessions get on connect, as JSON: "messages" {"greeting","away"},
     * "settings" (a JSON string of [label, value] pairs), "typeahead", "disable_animations".
     */
    public static void setDefaults(String appId, String json) {
        synchronized (current) {
            current.app(appId).defaults = JsonParser.parseString(json).getAsJsonObject();
        }
    }

    /** Adds a help-desk article; its page address is returned. */
    public static String addArticle(String appId, String id, String title, String html) {
        ChatServer server = current;
        synchronized (server) {
            JsonObject article = new JsonObject();
            article.addProperty("id", id);
            article.addProperty("title", title);
            article.addProperty("content", html);
            article.addProperty("baseurl", "http://" + server.base + "/help/" + appId + "/");
            article.addProperty("url", "http://" + server.base + "/help/" + appId + "/" + id);
            server.app(appId).articles.put(id, article);
            return article.get("url").getAsString();
        }
    }

    /** The operator writes to the user; returns the message's rid. */
    public static String reply(String appId, String userId, String operator, String text) {
        synchronized (current) {
            JsonObject msg = current.message("msg", appId, operator, text);
            current.deliver(current.user(appId, userId), msg);
            return msg.get("rid").getAsString();
        }
    }

    /** The operator sends an image (JPEG or PNG bytes); the user downloads it and its thumbnail. */
    public static String sendImage(String appId, String userId, String operator, byte[] image) throws IOException {
        synchronized (current) {
            JsonObject msg = current.message("msg", appId, operator, "image");
            current.attachImage(msg, current.store(image));
            current.deliver(current.user(appId, userId), msg);
            return msg.get("rid").getAsString();
        }
    }

    /** The operator pushes a URL for the user's device to open. */
    public static String pushUrl(String appId, String userId, String operator, String url) {
        synchronized (current) {
            JsonObject msg = current.message("url", appId, operator, url);
            current.deliver(current.user(appId, userId), msg);
            return msg.get("rid").getAsString();
        }
    }

    /** The operator ends the conversation the user has open. */
    public static void endSession(String appId, String userId) {
        synchronized (current) {
            User user = current.user(appId, userId);
            if (user.link != null) {
                user.link.send(stat("done"));
            }
        }
    }

    /** The session has gone idle: the user's link is told so and closes; later messages wait. */
    public static void idle(String appId, String userId) {
        synchronized (current) {
            User user = current.user(appId, userId);
            if (user.link != null) {
                user.link.send(stat("idle"));
            }
        }
    }

    /**
     * The keep-alive the server runs every 25 s: each link gets a WebSocket ping and a "ping"
     * frame; a link that has not answered the previous WebSocket ping is closed.
     */
    public static void keepAlive() {
        current.ping();
    }

    /** The app's users, in the order they first connected or registered. */
    public static List<String> users(String appId) {
        synchronized (current) {
            return new ArrayList<>(current.app(appId).users.keySet());
        }
    }

    /** Whether the user has an open link. */
    public static boolean isLinked(String appId, String userId) {
        synchronized (current) {
            return current.user(appId, userId).link != null;
        }
    }

    /** Every frame the user sent on its links, in order. */
    public static List<JsonObject> received(String appId, String userId) {
        synchronized (current) {
            return copy(current.user(appId, userId).received);
        }
    }

    /** The user's conversation: its messages and the operator's or peers', in order. */
    public static List<JsonObject> conversation(String appId, String userId) {
        synchronized (current) {
            return copy(current.user(appId, userId).conversation);
        }
    }

    /** The user data of the user's last connect or registration, with its updates applied. */
    public static JsonObject userData(String appId, String userId) {
        synchronized (current) {
            return current.user(appId, userId).userData.deepCopy();
        }
    }

    /** An uploaded or sent attachment by its address, or null. */
    public static byte[] file(String url) {
        synchronized (current) {
            return current.files.get(url.substring(url.lastIndexOf('/') + 1));
        }
    }

    /** The crash reports received: appid, deviceid, userdata and crashdata of each. */
    public static List<JsonObject> crashReports() {
        synchronized (current) {
            return copy(current.crashReports);
        }
    }

    // ---------------------------------------------------------------- state

    private App app(String appId) {
        return apps.computeIfAbsent(appId, id -> new App());
    }

    private User user(String appId, String userId) {
        return app(appId).users.computeIfAbsent(userId, id -> {
            User user = new User();
            user.id = id;
            user.device = id;
            return user;
        });
    }

    private static List<JsonObject> copy(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) {
            out.add(o.deepCopy());
        }
        return out;
    }

    private static JsonObject stat(String value) {
        JsonObject stat = new JsonObject();
        stat.addProperty("type", "stat");
        stat.addProperty("value", value);
        return stat;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis()));
    }

    /** A "msg" or "url" frame from the sender (the app's operator, or a peer user). */
    private JsonObject message(String type, String sender, String from, String body) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", type);
        msg.addProperty("from", from);
        msg.addProperty("body", body);
        msg.addProperty("rid", UUID.randomUUID().toString());
        msg.addProperty("sender", sender);
        msg.addProperty("stamp", now());
        return msg;
    }

    /** Logs the message and sends it now if the user is linked, else keeps it for the next link. */
    private void deliver(User user, JsonObject frame) {
        user.conversation.add(frame);
        if (user.link != null) {
            user.link.send(frame);
        } else {
            user.inbox.add(frame);
        }
    }

    private String newName() {
        byte[] key = new byte[12];
        random.nextBytes(key);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(key);
    }

    /** Keeps the bytes as a file; returns its address. */
    private String store(byte[] data) {
        String name = newName();
        files.put(name, data);
        return "http://" + base + "/files/" + name;
    }

    /** Adds url, size and, when the bytes are an image, a thumbnail of at most 96x96 px. */
    private void attachImage(JsonObject msg, String url) throws IOException {
        byte[] data = file(url);
        msg.addProperty("as", "image");
        msg.addProperty("url", url);
        msg.addProperty("size", data.length);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image != null) {
            double scale = Math.min(1.0, (double) THUMB_SIZE / Math.max(image.getWidth(), image.getHeight()));
            int w = Math.max(1, (int) (image.getWidth() * scale));
            int h = Math.max(1, (int) (image.getHeight() * scale));
            BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            thumb.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(thumb, "jpg", jpeg);
            msg.addProperty("thumb", store(jpeg.toByteArray()));
            msg.addProperty("thumbsize", jpeg.size());
        }
    }

    // ---------------------------------------------------------------- connections

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "chat-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException ignored) {
            }
        }
    }

    /** One request per connection (answers close it), or a WebSocket link. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).trim().toLowerCase(Locale.US), header.substring(colon + 1).trim());
            }
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            byte[] body = new DataInputStream(in).readNBytes(length);
            String path = request[1];
            Map<String, String> query = new HashMap<>();
            int q = path.indexOf('?');
            if (q >= 0) {
                query = form(path.substring(q + 1));
                path = path.substring(0, q);
            }
            if ("GET".equals(request[0]) && path.equals("/link/client/2")
                    && "websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                link(s, in, headers.get("sec-websocket-key"));
                return;
            }
            int code = 200;
            byte[] out;
            String type = "application/json; charset=utf-8";
            try {
                Object result;
                synchronized (this) {
                    result = route(request[0], path, query, headers, body);
                }
                if (result instanceof byte[]) {
                    out = (byte[]) result;
                    type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(out));
                    type = type == null ? "application/octet-stream" : type;
                } else {
                    out = result.toString().getBytes(StandardCharsets.UTF_8);
                }
            } catch (RuntimeException e) {
                code = e instanceof Fail ? ((Fail) e).code : 500;
                out = ("{\"error\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
            }
            OutputStream os = s.getOutputStream();
            os.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            os.write(out);
            os.flush();
        } catch (Exception ignored) {
        }
    }

    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A header line; a lone LF ends a line as well as CRLF. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String required(Map<String, String> values, String key) {
        String value = values.get(key);
        if (value == null || value.isEmpty()) {
            throw new Fail(400, "missing " + key);
        }
        return value;
    }

    private Object route(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
        Map<String, String> form = headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")
                ? form(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
        String call = method + " " + path;
        if (call.equals("POST /connect/client/2")) {
            return connect(form);
        } else if (call.equals("POST /pending/2")) {
            int count = 0;
            String device = required(form, "deviceid");
            for (User user : app(required(form, "appid")).users.values()) {
                if (device.equals(user.id) || device.equals(user.device)) {
                    count += user.inbox.size();
                }
            }
            JsonObject out = new JsonObject();
            out.addProperty("count", count);
            return out;
        } else if (call.equals("GET /lightningdesk/search")) {
            return search(query);
        } else if (call.equals("GET /lightningdesk/article")) {
            for (JsonObject article : app(required(query, "app")).articles.values()) {
                if (article.get("id").getAsString().equals(query.get("id"))
                        || article.get("url").getAsString().equals(query.get("url"))) {
                    JsonObject out = new JsonObject();
                    out.add("data", article);
                    return out;
                }
            }
            throw new Fail(404, "no such article");
        } else if (method.equals("GET") && path.matches("/apps/[^/]+/status")) {
            JsonObject out = new JsonObject();
            out.addProperty("operatoravailable", app(path.split("/")[2]).operatorOnline);
            return out;
        } else if (call.equals("POST /report/crash/1")) {
            JsonObject report = new JsonObject();
            report.addProperty("appid", required(form, "appid"));
            report.addProperty("deviceid", required(form, "deviceid"));
            report.add("userdata", JsonParser.parseString(required(form, "userdata")));
            report.add("crashdata", JsonParser.parseString(required(form, "crashdata")));
            crashReports.add(report);
            JsonObject out = new JsonObject();
            out.addProperty("result", "ok");
            return out;
        } else if (path.startsWith("/files/")) {
            String name = path.substring(7);
            if (method.equals("PUT")) {
                Slot slot = slots.get(name);
                if (slot == null || !slot.auth.equals(headers.get("authorization")) || !slot.date.equals(headers.get("date"))) {
                    throw new Fail(403, "upload not authorized");
                }
                slots.remove(name);
                files.put(name, body);
                return new JsonObject();
            } else if (method.equals("GET") && files.containsKey(name)) {
                return files.get(name);
            }
        }
        throw new Fail(404, "not found");
    }

    /**
     * Grants a session: the user is the user data's com.cysato.deviceid, else the device id. The
     * answer carries the single-use auth, the link's address and the app's defaults.
     */
    private JsonObject connect(Map<String, String> form) {
        String appId = required(form, "appid");
        String device = required(form, "deviceid");
        JsonObject userData = JsonParser.parseString(required(form, "userdata")).getAsJsonObject();
        String userId = userData.has("com.cysato.deviceid") ? userData.get("com.cysato.deviceid").getAsString() : device;
        User user = user(appId, userId);
        user.device = device;
        user.userData = userData;
        Session session = new Session();
        session.id = UUID.randomUUID().toString();
        session.appId = appId;
        session.user = user;
        String auth = UUID.randomUUID().toString();
        sessions.put(auth, session);
        JsonObject out = new JsonObject();
        out.addProperty("auth", auth);
        out.addProperty("gateway", "ws://" + base + "/link/client/2");
        if (app(appId).defaults != null) {
            out.add("defaults", app(appId).defaults);
        }
        return out;
    }

    /** Articles whose title and text hold every word of the query, one page of them. */
    private JsonObject search(Map<String, String> query) {
        String[] words = required(query, "query").toLowerCase(Locale.ROOT).split("\\s+");
        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject article : app(required(query, "app")).articles.values()) {
            String plain = article.get("content").getAsString().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            String text = (article.get("title").getAsString() + " " + plain).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                JsonObject data = new JsonObject();
                data.addProperty("id", article.get("id").getAsString());
                data.addProperty("url", article.get("url").getAsString());
                data.addProperty("body", article.get("content").getAsString());
                data.addProperty("baseurl", article.get("baseurl").getAsString());
                data.addProperty("plain", plain);
                JsonObject suggestion = new JsonObject();
                suggestion.addProperty("value", article.get("title").getAsString());
                suggestion.add("data", data);
                matches.add(suggestion);
            }
        }
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(matches.size())));
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(matches.size(), offset + limit); i++) {
            page.add(matches.get(i));
        }
        JsonObject out = new JsonObject();
        out.addProperty("count", matches.size());
        out.addProperty("start", offset);
        out.add("suggestions", page);
        return out;
    }

    // ---------------------------------------------------------------- WebSocket links

    private void link(Socket socket, InputStream in, String key) throws Exception {
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII)));
        Link link = new Link(socket);
        link.out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        link.out.flush();
        DataInputStream frames = new DataInputStream(in);
        try {
            while (true) {
                int b0 = frames.readUnsignedByte();
                int b1 = frames.readUnsignedByte();
                long length = b1 & 0x7F;
                if (length == 126) {
                    length = frames.readUnsignedShort();
                } else if (length == 127) {
                    length = frames.readLong();
                }
                if ((b1 & 0x80) == 0 || (b0 & 0x80) == 0) {
                    link.close(1002); // client frames are masked; nothing is sent in fragments
                    return;
                }
                byte[] mask = new byte[4];
                frames.readFully(mask);
                byte[] payload = new byte[(int) length];
                frames.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i & 3];
                }
                int opcode = b0 & 0x0F;
                if (opcode == 0x8) {
                    link.close(1000);
                    return;
                } else if (opcode == 0x9) {
                    link.frame(0xA, payload);
                } else if (opcode == 0xA) {
                    link.answered = true;
                } else if (opcode == 0x1) {
                    synchronized (this) {
                        text(link, JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject());
                    }
                }
                // a binary frame (the client's copy of a ping's payload) carries no command
            }
        } finally {
            synchronized (this) {
                unlink(link);
            }
        }
    }

    private void unlink(Link link) {
        User user = link.user;
        if (user != null && user.link == link) {
            user.link = null;
            for (User watcher : apps.get(link.appId).users.values()) {
                if (user.id.equals(watcher.peer) && watcher.link != null) {
                    watcher.link.send(presence("invisible", user));
                }
            }
        }
    }

    private static JsonObject presence(String value, User peer) {
        JsonObject stat = stat(value);
        stat.addProperty("peer", peer.id);
        stat.addProperty("name", peer.name());
        return stat;
    }

    /** A text frame of the link: "init" first, then the user's frames. */
    private void text(Link link, JsonObject frame) throws IOException {
        String type = frame.get("type").getAsString();
        if (link.user == null) {
            Session session = "init".equals(type) && frame.has("auth") ? sessions.remove(frame.get("auth").getAsString()) : null;
            if (session == null) {
                link.close(1008);
                return;
            }
            User user = session.user;
            if (user.link != null) {
                user.link.close(1000);
                unlink(user.link);
            }
            link.user = user;
            link.appId = session.appId;
            user.link = link;
            JsonObject connected = stat("connected");
            connected.addProperty("session", session.id);
            link.send(connected);
            link.send(stat(app(session.appId).operatorOnline ? "operatoronline" : "operatoroffline"));
            for (JsonObject waiting : user.inbox) {
                link.send(waiting);
            }
            user.inbox.clear();
            for (User watcher : app(session.appId).users.values()) {
                if (user.id.equals(watcher.peer) && watcher.link != null) {
                    watcher.link.send(presence("visible", user));
                }
            }
            return;
        }
        User user = link.user;
        frame.addProperty("stamp", now());
        user.received.add(frame);
        if ("queue".equals(type)) {
            Slot slot = new Slot();
            slot.auth = UUID.randomUUID().toString();
            slot.date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
            String name = newName();
            slots.put(name, slot);
            JsonObject answer = new JsonObject();
            answer.addProperty("type", "queue");
            answer.addProperty("auth", slot.auth);
            answer.addProperty("date", slot.date);
            answer.addProperty("url", "http://" + base + "/files/" + name);
            answer.addProperty("use", frame.get("body").getAsString());
            answer.addProperty("rid", UUID.randomUUID().toString());
            link.send(answer);
        } else if ("msg".equals(type)) {
            String as = frame.has("as") ? frame.get("as").getAsString() : "text";
            JsonObject msg = message("msg", user.id, user.name(), frame.get("body").getAsString());
            if (!"text".equals(as)) {
                msg.addProperty("as", as);
            }
            if (frame.has("to")) {
                User peer = user(link.appId, frame.get("to").getAsString());
                if ("image".equals(as) && file(msg.get("body").getAsString()) != null) {
                    attachImage(msg, msg.get("body").getAsString());
                }
                user.conversation.add(msg);
                deliver(peer, msg);
            } else {
                user.conversation.add(msg);
            }
        } else if ("update".equals(type) && "userdata".equals(frame.get("category").getAsString())) {
            user.userData.add(frame.get("key").getAsString(), frame.get("value"));
        } else if ("peer".equals(type)) {
            user.peer = frame.get("peer").getAsString();
            User peer = app(link.appId).users.get(user.peer);
            if (peer != null && peer.link != null) {
                link.send(presence("visible", peer));
            }
        }
    }

    /** Pings every link, closing those that did not answer the last ping. */
    private synchronized void ping() {
        for (App app : apps.values()) {
            for (User user : app.users.values()) {
                Link link = user.link;
                if (link == null) {
                    continue;
                }
                if (!link.answered) {
                    link.close(1001);
                    continue;
                }
                link.answered = false;
                link.frame(0x9, "keepalive".getBytes(StandardCharsets.US_ASCII));
                JsonObject ping = new JsonObject();
                ping.addProperty("type", "ping");
                link.send(ping);
            }
        }
    }
}
