// Replacement for the app's backend (https://app.service.example/api/..., /download/cert/android and
// the socket channel): a small server on loopback with the state the app works against: devices and
// their tokens, accounts with passwords, forgot-password codes, cards, settings, promos, sessions
// with their use, cost, charges and ratings. Seed data (rates, services, promo codes, offers,
// purchase options) comes from seed.json beside this file.
package server.app;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public final class AppServer {

    private static final double BYTES_PER_GB = 1024.0 * 1024 * 1024;
    private static final double BYTES_PER_MB = 1024.0 * 1024;

    private static AppServer current;

    private final JsonObject seed;
    private final byte[] certificate;
    private final HttpServer http;
    private final NotificationChannel channel;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private String minAndroidVersion, updateMessage;

    private static final class Device {
        String id, token, jwt, phone, pushToken;
    }

    private static final class Account {
        String phone, forgotCode;
        byte[] salt, passwordHash;
        long joined;
        boolean launchOfferUsed;
        int statusCode;
        String statusMessage;
        JsonObject settings, plan;
        final JsonArray cards = new JsonArray();
        final JsonArray promos = new JsonArray();
        final Set<String> promoCodes = new HashSet<>();
        final List<Session> sessions = new ArrayList<>();
    }

    private static final class Session {
        String id, device, type;
        boolean launchOffer, activeOffer;
        long started, stopped;
        double dataLimit, consumed, unitPrice;
        long timeLimit;
        final JsonArray charges = new JsonArray();
        JsonObject rating;
    }

    /** An error answer: the status and the "message" of its JSON body. */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** What the handlers read of a request. */
    private static final class Request {
        String method, path, deviceID, token, phone, accessToken;
        JsonObject body = new JsonObject();
    }

    private AppServer() throws Exception {
        seed = JsonParser.parseReader(new InputStreamReader(
                AppServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        certificate = CaCertificate.create("ShareG VPN CA");
        channel = new NotificationChannel(id -> {
            synchronized (this) {
                return devices.containsKey(id);
            }
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Starts the HTTP and socket listeners on loopback ports of their own choosing and sets the
     * system properties shareg.backend and shareg.socket to "127.0.0.1:port". Does nothing if
     * already started.
     */
    public static synchronized void start() throws Exception {
        if (current != null) {
            return;
        }
        current = new AppServer();
        System.setProperty("shareg.backend", "127.0.0.1:" + current.http.getAddress().getPort());
        System.setProperty("shareg.socket", "127.0.0.1:" + current.channel.port());
    }

    /** Stops both listeners, drops all state and clears the two system properties. */
    public static synchronized void stop() throws IOException {
        if (current != null) {
            current.http.stop(0);
            current.channel.close();
            current = null;
        }
        System.clearProperty("shareg.backend");
        System.clearProperty("shareg.socket");
    }

    /** The last forgot-password code issued for the phone number (the real server sends it by SMS). */
    public static String lastForgotCode(String phone) {
        AppServer server = current;
        synchronized (server) {
            Account account = server.accounts.get(phone);
            return account == null ? null : account.forgotCode;
        }
    }

    /**
     * Stops the device's running session on the server side, as an operator would, and sends the
     * device VPN_DISCONNECT and the session's end over the socket channel. False if none runs.
     */
    public static boolean stopRunningSession(String deviceID) {
        AppServer server = current;
        synchronized (server) {
            for (Account account : server.accounts.values()) {
                for (Session session : account.sessions) {
                    if (session.device.equals(deviceID) && session.stopped == 0) {
                        server.stop(session, true);
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Puts the account in a status of the operator's choosing, answered by me/status (51 no
     * carrier, 53 charges pending, 54 plan error, 55 data plan used up); 0 goes back to 50/52.
     */
    public static void setStatus(String phone, int code, String message) {
        AppServer server = current;
        synchronized (server) {
            server.accounts.get(phone).statusCode = code;
            server.accounts.get(phone).statusMessage = message;
        }
    }

    /** Android app versions below this one are told by me/status to update, with the message. */
    public static void requireAndroidVersion(String version, String message) {
        AppServer server = current;
        synchronized (server) {
            server.minAndroidVersion = version;
            server.updateMessage = message;
        }
    }

    /** Raises a "notification" for the device on the socket channel; returns its ackID. */
    public static String notifyDevice(String deviceID, String type, String message, String sessionID) {
        return current.channel.notify(deviceID, type, message, sessionID);
    }

    /** Gives the account a carrier data plan, as the carrier's plan feed would; me/profile reports it. */
    public static void setPlan(String phone, String name, long limit, long consumed, long expires) {
        AppServer server = current;
        synchronized (server) {
            JsonObject plan = new JsonObject();
            plan.addProperty("planName", name);
            plan.addProperty("limit", limit);
            plan.addProperty("consumed", consumed);
            plan.addProperty("expires", iso(expires));
            server.accounts.get(phone).plan = plan;
        }
    }

    /** Whether the device answered notification_ack for this ackID. */
    public static boolean isAcknowledged(String ackID) {
        return current.channel.isAcknowledged(ackID);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Request request = read(exchange);
            Object result;
            synchronized (this) {
                result = route(request);
            }
            if (result instanceof byte[]) {
                out = (byte[]) result;
                type = "application/x-x509-ca-cert";
            } else {
                out = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail fail) {
            code = fail.code;
            out = message(fail.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            code = 500;
            out = message("Server error: " + e).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        request.phone = exchange.getRequestHeaders().getFirst("x-verify-phonenumber");
        request.accessToken = exchange.getRequestHeaders().getFirst("x-access-token");
        String authorization = exchange.getRequestHeaders().getFirst("X-Quadano-Authorization");
        if (authorization != null) {
            for (String part : authorization.split(" ")) {
                if (part.startsWith("device_id=")) {
                    request.deviceID = part.substring(10);
                } else if (part.startsWith("token=")) {
                    request.token = part.substring(6);
                }
            }
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq >= 0) {
                    request.body.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        } else if (!text.isBlank()) {
            JsonElement json = JsonParser.parseString(text);
            if (json.isJsonObject()) {
                request.body = json.getAsJsonObject();
            }
        }
        return request;
    }

    private Object route(Request r) {
        String call = r.method + " " + r.path;
        if (call.equals("GET /download/cert/android")) {
            if (r.accessToken == null || devices.values().stream().noneMatch(d -> r.accessToken.equals(d.jwt))) {
                throw new Fail(401, "Unknown access token");
            }
            return certificate;
        }
        if (!r.path.startsWith("/api/")) {
            throw new Fail(404, "Not found");
        }
        call = r.method + " " + r.path.substring(5);
        if (r.phone == null || r.phone.isEmpty()) {
            throw new Fail(400, "Phone number not verified");
        }
        if (call.equals("POST device/status")) {
            if (r.deviceID == null || r.deviceID.isEmpty() || r.deviceID.equals("null")) {
                throw new Fail(400, "Device id missing");
            }
            Device device = devices.computeIfAbsent(r.deviceID, id -> {
                Device d = new Device();
                d.id = id;
                d.token = UUID.randomUUID().toString();
                d.jwt = UUID.randomUUID().toString();
                return d;
            });
            return deviceResponse(device, accounts.get(r.phone), r.phone);
        }
        Device device = devices.get(r.deviceID);
        if (device == null || !device.token.equals(r.token)) {
            throw new Fail(401, "Unknown token");
        }
        Account account = accounts.get(r.phone);
        switch (call) {
            case "POST device/register":
                if (account != null) {
                    throw new Fail(409, "This number is already registered");
                }
                account = new Account();
                account.phone = r.phone;
                account.joined = System.currentTimeMillis();
                account.settings = seed.getAsJsonObject("settings").deepCopy();
                setPassword(account, text(r, "masterPassword"));
                accounts.put(r.phone, account);
                device.phone = r.phone;
                return deviceResponse(device, account, r.phone);
            case "POST device/auth":
                if (!passwordIs(registered(account), text(r, "masterPassword"))) {
                    throw new Fail(403, "The password is incorrect");
                }
                device.phone = r.phone;
                return deviceResponse(device, account, r.phone);
            case "POST device/unshare":
                registered(account);
                for (Device other : devices.values()) {
                    if (other != device && r.phone.equals(other.phone)) {
                        other.phone = null;
                    }
                }
                return status(true);
            case "POST me/forgot":
                registered(account).forgotCode = String.valueOf(100000 + random.nextInt(900000));
                return status(true);
            default:
        }
        if (r.path.startsWith("/api/me/forgot/verify/")) {
            String code = r.path.substring("/api/me/forgot/verify/".length());
            if (!code.equals(registered(account).forgotCode)) {
                throw new Fail(400, "The code is not valid");
            }
            if (r.method.equals("POST")) {
                JsonObject answer = new JsonObject();
                answer.addProperty("code", Integer.parseInt(code));
                return answer;
            }
            setPassword(account, text(r, "masterPassword"));
            account.forgotCode = null;
            return status(true);
        }
        if (account == null || !r.phone.equals(device.phone)) {
            throw new Fail(401, "This device is not signed in");
        }
        return signedIn(r, call, device, account);
    }

    /** The calls of a device signed in to the account. */
    private Object signedIn(Request r, String call, Device device, Account account) {
        switch (call) {
            case "GET me/cards":
                return account.cards;
            case "POST me/cards": {
                String token = text(r, "stripeCardToken");
                if (token.isEmpty()) {
                    throw new Fail(400, "Card token missing");
                }
                JsonObject card = new JsonObject();
                card.addProperty("cardStripeID", "card_" + UUID.randomUUID().toString().replace("-", ""));
                card.addProperty("cardLast4", token.substring(Math.max(0, token.length() - 4)));
                card.addProperty("default", account.cards.size() == 0);
                account.cards.add(card);
                JsonObject answer = new JsonObject();
                answer.addProperty("isAdded", true);
                return answer;
            }
            case "POST me/gcm":
                device.pushToken = text(r, "token");
                return status(true);
            case "PUT me/change-password": {
                if (!passwordIs(account, text(r, "oldPassword"))) {
                    throw new Fail(403, "The old password is incorrect");
                }
                setPassword(account, text(r, "newPassword"));
                JsonObject answer = new JsonObject();
                answer.addProperty("passwordChanged", true);
                return answer;
            }
            case "GET me/settings":
                return account.settings;
            case "PUT me/settings":
                if (!r.body.has("settings") || !r.body.get("settings").isJsonObject()) {
                    throw new Fail(400, "Settings missing");
                }
                account.settings = r.body.getAsJsonObject("settings");
                return account.settings;
            case "GET me/profile": {
                long consumed = 0;
                for (Session session : account.sessions) {
                    consumed += (long) session.consumed;
                }
                JsonObject shareG = new JsonObject();
                shareG.addProperty("_id", account.phone);
                shareG.addProperty("count", account.sessions.size());
                shareG.addProperty("consumed", Math.min(consumed, Integer.MAX_VALUE));
                JsonObject profile = new JsonObject();
                profile.addProperty("doj", iso(account.joined));
                profile.addProperty("phoneNumber", account.phone);
                profile.add("shareG", shareG);
                profile.add("plan", account.plan);
                return profile;
            }
            case "GET me/history": {
                JsonArray history = new JsonArray();
                for (int i = account.sessions.size() - 1; i >= 0; i--) {
                    history.add(json(account.sessions.get(i)));
                }
                return history;
            }
            case "POST me/status":
                return meStatus(account, text(r, "androidAppVersion"));
            case "POST data/session":
                return json(startSession(r, device, account));
            case "GET promo/v2/all":
                return account.promos;
            case "POST promo/v2/add": {
                String code = text(r, "code").trim().toUpperCase(Locale.ROOT);
                JsonObject promo = seed.getAsJsonObject("promoCodes").getAsJsonObject(code);
                if (promo == null) {
                    throw new Fail(404, "Invalid promo code");
                }
                if (!account.promoCodes.add(code)) {
                    throw new Fail(409, "This promo code is already applied");
                }
                promo = promo.deepCopy();
                promo.addProperty("_id", UUID.randomUUID().toString());
                account.promos.add(promo);
                JsonObject answer = message("Code Applied");
                answer.add("promos", account.promos);
                return answer;
            }
            case "GET inapppurchaseoptions":
                return seed.get("inAppPurchaseOptions");
            default:
        }
        String[] s = r.path.substring(5).split("/");
        if (call.startsWith("POST me/cards/") && s.length == 3) {
            JsonObject chosen = find(account.cards, "cardStripeID", s[2]);
            if (chosen == null) {
                throw new Fail(404, "Card not found");
            }
            for (JsonElement card : account.cards) {
                card.getAsJsonObject().addProperty("default", card == chosen);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "success");
            return answer;
        }
        if (s.length == 3 && s[0].equals("data") && s[1].equals("session") && r.method.equals("GET")) {
            return json(session(account, s[2]));
        }
        if ((call.startsWith("PUT data/session/") && s.length == 3) || (call.startsWith("POST data/session/stop/") && s.length == 4)) {
            Session session = session(account, s[s.length - 1]);
            if (session.stopped == 0) {
                session.consumed = Math.max(session.consumed, number(r.body, "dataConsumed"));
                if (r.method.equals("POST")) {
                    stop(session, false);
                } else if (session.type.equals("data") ? session.consumed >= session.dataLimit : minutes(session) >= session.timeLimit) {
                    stop(session, true);
                }
            }
            return json(session);
        }
        if (r.method.equals("POST") && s.length == 3 && s[0].equals("data") && s[2].equals("rating")) {
            Session session = session(account, s[1]);
            session.rating = new JsonObject();
            session.rating.addProperty("rating", text(r, "rating"));
            session.rating.addProperty("comment", text(r, "comment"));
            session.rating.addProperty("ratedOn", iso(System.currentTimeMillis()));
            return session.rating;
        }
        if (call.startsWith("POST inapppurchaseoption/buy/") && s.length == 3) {
            if (find(seed.getAsJsonArray("inAppPurchaseOptions"), "_id", s[2]) == null) {
                throw new Fail(404, "Purchase option not found");
            }
            throw new Fail(402, "The payment was not verified");
        }
        throw new Fail(404, "Not found");
    }

    private JsonObject meStatus(Account account, String appVersion) {
        JsonObject launchSeed = seed.getAsJsonObject("launchOffer");
        JsonObject launch = new JsonObject();
        launch.addProperty("launchOfferAvailable", !account.launchOfferUsed);
        launch.add("launchOfferForSessionType", launchSeed.get("sessionType"));
        launch.add("launchOfferValueInMBs", launchSeed.get("valueInMBs"));
        launch.add("launchOfferValueInMins", launchSeed.get("valueInMins"));
        boolean card = account.cards.size() > 0;
        boolean pending = account.sessions.stream().anyMatch(session -> session.charges.size() > 0);
        JsonObject data = new JsonObject();
        data.addProperty("paymentMethod", card);
        data.addProperty("pendingCharge", pending);
        JsonObject status = new JsonObject();
        status.addProperty("code", account.statusCode != 0 ? account.statusCode : card ? 50 : 52);
        status.addProperty("message", account.statusCode != 0 ? account.statusMessage : card ? "Ready" : "Payment method not found");
        status.add("data", data);
        JsonObject answer = new JsonObject();
        if (minAndroidVersion != null) {
            JsonObject update = new JsonObject();
            update.addProperty("app_update_required_in_android", older(appVersion, minAndroidVersion));
            update.addProperty("msg_in_android", updateMessage);
            answer.add("app_update_required", update);
        }
        answer.add("vpn_url", seed.get("vpnGateway"));
        answer.add("launchOffer", launch);
        answer.add("defaultRate", seed.get("defaultRate"));
        answer.add("defaultRateForTimeSession", seed.get("defaultRateForTimeSession"));
        answer.add("offers", seed.get("offers"));
        answer.add("status", status);
        return answer;
    }

    private Session startSession(Request r, Device device, Account account) {
        for (Session running : account.sessions) {
            if (running.device.equals(device.id) && running.stopped == 0) {
                throw new Fail(409, "You already have a running session");
            }
        }
        Session session = new Session();
        session.type = text(r, "sessionType");
        double limit = number(r.body, session.type.equals("time") ? "timeLimit" : "dataLimit");
        boolean free = false;
        if (r.body.has("isLaunchOffer") && r.body.get("isLaunchOffer").getAsBoolean()) {
            if (account.launchOfferUsed) {
                throw new Fail(403, "The launch offer is already used");
            }
            JsonObject launch = seed.getAsJsonObject("launchOffer");
            session.type = launch.get("sessionType").getAsString();
            limit = session.type.equals("time") ? launch.get("valueInMins").getAsDouble()
                    : launch.get("valueInMBs").getAsDouble() * BYTES_PER_MB;
            session.launchOffer = true;
            account.launchOfferUsed = true;
            free = true;
        } else if (r.body.has("promoID")) {
            JsonObject promo = find(account.promos, "_id", text(r, "promoID"));
            if (promo == null) {
                throw new Fail(404, "Promo not found");
            }
            account.promos.remove(promo);
            session.type = promo.get("sessionType").getAsString();
            double value = promo.get("value").getAsDouble();
            limit = session.type.equals("time") ? value : value * BYTES_PER_MB;
            session.unitPrice = promo.get("unitPrice").getAsDouble();
            free = true;
        } else if (r.body.has("offerID")) {
            JsonObject offer = find(seed.getAsJsonObject("offers").getAsJsonArray("offers"), "_id", text(r, "offerID"));
            if (offer == null) {
                offer = find(seed.getAsJsonObject("offers").getAsJsonArray("recommendation"), "_id", text(r, "offerID"));
            }
            if (offer == null || !offer.get("sessionType").getAsString().equals(session.type)) {
                throw new Fail(404, "Offer not found for a " + session.type + " session");
            }
            session.unitPrice = offer.get("unitPrice").getAsDouble();
            session.activeOffer = true;
        } else {
            session.unitPrice = seed.get(session.type.equals("time") ? "defaultRateForTimeSession" : "defaultRate").getAsDouble();
        }
        if (!session.type.equals("data") && !session.type.equals("time")) {
            throw new Fail(400, "Unknown session type");
        }
        if (!free && session.unitPrice > 0 && account.cards.size() == 0) {
            throw new Fail(402, "Payment method not found");
        }
        if (limit <= 0) {
            throw new Fail(400, "The session needs a limit");
        }
        if (session.type.equals("time")) {
            session.timeLimit = Math.round(limit);
        } else {
            session.dataLimit = limit;
        }
        session.id = UUID.randomUUID().toString().replace("-", "");
        session.device = device.id;
        session.started = System.currentTimeMillis();
        account.sessions.add(session);
        return session;
    }

    /** Ends the session, charges its cost and tells the device over the socket channel. */
    private void stop(Session session, boolean byServer) {
        session.stopped = System.currentTimeMillis();
        double cost = cost(session);
        double serviceCharge = seed.get("serviceCharge").getAsDouble();
        if (cost > 0) {
            JsonObject charge = new JsonObject();
            charge.addProperty("_id", UUID.randomUUID().toString());
            charge.addProperty("amount", cost);
            charge.addProperty("serviceCharge", serviceCharge);
            charge.addProperty("currency", "usd");
            charge.addProperty("description", "Session " + session.id);
            charge.addProperty("chargeAt", iso(session.stopped));
            charge.addProperty("isPaid", "false");
            charge.addProperty("status", "pending");
            session.charges.add(charge);
        }
        if (byServer) {
            channel.notify(session.device, "VPN_DISCONNECT", "Your session was stopped by the server.", session.id);
        }
        channel.notify(session.device, "SESSION_ENDED", String.format(Locale.ROOT,
                "Your session has ended. Cost: $%.2f", (cost + serviceCharge) / 100), session.id);
    }

    /** Whether dotted version a is below b, part by part ("3.0" < "3.1" < "10.0"). */
    private static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p < q;
            }
        }
        return false;
    }

    /** Cost in cents at the session's rate: dollars per GB of data, or per hour of time. */
    private static double cost(Session session) {
        double cost = session.type.equals("data")
                ? Math.min(session.consumed, session.dataLimit) / BYTES_PER_GB * session.unitPrice * 100
                : Math.min(minutes(session), session.timeLimit) / 60 * session.unitPrice * 100;
        return Math.round(cost * 100) / 100.0;
    }

    private static double minutes(Session session) {
        long end = session.stopped > 0 ? session.stopped : System.currentTimeMillis();
        return (end - session.started) / 60000.0;
    }

    private JsonObject json(Session session) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", session.id);
        o.addProperty("_device", session.device);
        o.addProperty("sessionType", session.type);
        o.addProperty("isLaunchOffer", session.launchOffer);
        o.addProperty("startedAt", iso(session.started));
        if (session.stopped > 0) {
            o.addProperty("stoppedAt", iso(session.stopped));
        }
        o.addProperty("isStop", session.stopped > 0);
        if (session.type.equals("data")) {
            o.addProperty("dataLimit", session.dataLimit);
        } else {
            o.addProperty("timeLimit", session.timeLimit);
        }
        o.addProperty("totalDataConsumed", session.consumed);
        o.addProperty("totalSessionTime", String.format(Locale.ROOT, "%.2f", minutes(session)));
        o.addProperty("totalSessionCost", cost(session));
        o.addProperty("unitPrice", session.unitPrice);
        o.addProperty("serviceCharge", seed.get("serviceCharge").getAsDouble());
        o.add("_charges", session.charges);
        o.addProperty("chargePending", session.charges.size() > 0);
        o.addProperty("activeOffer", session.activeOffer);
        o.addProperty("activeDataPlan", false);
        if (session.rating != null) {
            o.add("rating", session.rating);
        }
        o.addProperty("__v", 0);
        return o;
    }

    private JsonObject deviceResponse(Device device, Account account, String phone) {
        boolean signedIn = account != null && phone.equals(device.phone);
        JsonObject o = new JsonObject();
        o.addProperty("deviceStatus", signedIn ? 102 : 101);
        o.addProperty("isRegistered", account != null);
        o.addProperty("isLinked", devices.values().stream().anyMatch(other -> other != device && phone.equals(other.phone)));
        o.addProperty("token", device.token);
        o.addProperty("jwt_token", device.jwt);
        o.addProperty("registeredNumber", phone);
        o.add("vpn_gateway", seed.get("vpnGateway"));
        o.add("services", seed.get("services"));
        return o;
    }

    private static Account registered(Account account) {
        if (account == null) {
            throw new Fail(404, "This number is not registered");
        }
        return account;
    }

    private Session session(Account account, String id) {
        for (Session session : account.sessions) {
            if (session.id.equals(id)) {
                return session;
            }
        }
        throw new Fail(404, "Session not found");
    }

    private void setPassword(Account account, String password) {
        if (password.isEmpty()) {
            throw new Fail(400, "The password is empty");
        }
        account.salt = new byte[16];
        random.nextBytes(account.salt);
        account.passwordHash = hash(account.salt, password);
    }

    private static boolean passwordIs(Account account, String password) {
        return MessageDigest.isEqual(account.passwordHash, hash(account.salt, password));
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement element : array) {
            if (element.getAsJsonObject().has(key) && element.getAsJsonObject().get(key).getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(Request r, String key) {
        return r.body.has(key) && !r.body.get(key).isJsonNull() ? r.body.get(key).getAsString() : "";
    }

    private static double number(JsonObject body, String key) {
        return body.has(key) ? body.get(key).getAsDouble() : 0;
    }

    private static JsonObject status(boolean value) {
        JsonObject o = new JsonObject();
        o.addProperty("status", value);
        return o;
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
