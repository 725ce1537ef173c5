/*
 * Runs one client chat session. An HTTP post obtains an auth token and a socket gateway, a
 * WebSocket carries JSON frames both ways, and a local MessageStore keeps sent and received
 * messages. start2() hands run() to a single-thread executor; run() does the HTTP step and opens
 * the socket, and the socket listener starts a command-loop thread that drains commandQueue, so
 * socket sends, listener-list edits and listener callbacks all happen on that thread. Incoming
 * frames pass through handleServerMessage, which updates the connected/idle/reloading/disabled
 * flags, saves messages and calls the RemoteHost, or buffers PendingEvent entries while no host is
 * attached. Outgoing messages pass through deliverMessage, which sends while connected and
 * otherwise stores them for resending once the server reports the session connected; attachments
 * are first sent as a pending "queue" request, uploaded to the URL the server grants, then
 * announced by a second message carrying that URL.
 */
package com.cysato.android;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so start2 can submit the object itself to the executor; run() is the connect
 * step, and it runs on the executor thread, never on the caller's.
 */
public class RemoteConnection implements java.lang.Runnable {
    /**
     * Passed on unchanged to the receiver that createChatSession builds; no method of
     * RemoteConnection calls accept itself.
     */
    public static interface NotificationFilter {
        public boolean accept(android.content.Context context, java.lang.String title);
    }

    /**
     * extra is the tag a caller gave sendTextWithFailure. onDelivered runs on the command-loop
     * thread after the frame was written to the socket; onDeliveryFailed runs when the session is
     * suspended and not connected, either on the loop or directly on the caller's thread if the
     * loop is not running.
     */
    public static interface DeliveryListener {
        public void onDelivered(String extra);

        public void onDeliveryFailed(String extra);
    }
    /**
     * Called on the command-loop thread for each new incoming msg frame: onJsonMessage for "json"
     * bodies with the raw body value, onBinaryMessage for "binary" bodies with the payload after
     * FrameCodec.decode, onMessage for every other body. An exception from one listener is
     * swallowed and the remaining listeners still run.
     */
    public static interface MessageListener {
        public void onMessage(CysatoMessage msg);

        public void onJsonMessage(CysatoMessage msg, Object data);

        public void onBinaryMessage(CysatoMessage msg, byte[] data);
    }

    /**
     * Everything the connection needs from its owner: identity, app id, platform, version and user
     * data read at connect time, plus callbacks for session state, messages and transfers.
     * Callbacks arrive on several threads: the executor (connect step, uploads, downloads), the
     * socket listener's thread (incoming frames), the command loop (onMessageSent) and the main
     * thread (the URL fallback in notifyUrl).
     */
    public interface RemoteHost {
        void onRestart();

        /**
         * dispatchAlert calls onAlert when the socket closed while connected was true;
         * onAlertCleared is the same report for a close that came before the connected stat frame.
         */
        void onAlert(int code, String message, boolean requiresConnection);

        void onMessage(CysatoMessage msg);

        void onError(Exception e);

        void onNotice(String text);

        void onUploadProgress(String messageId, TransferProgress progress);

        /**
         * Receives this object's random instanceId and the session id taken from the server's
         * connected stat frame.
         */
        void onConnected(String instanceId, String sessionId);

        void onTyping(boolean typing, String operator);

        void onDone();

        void onAlertCleared(int code, String message, boolean requiresConnection);

        void onMessageSent(CysatoMessage msg);

        void onAccepted(String operator);

        void onDownloadProgress(String messageId, TransferProgress progress);

        void onVisible(String peer, String name);

        String getDisplayName();

        void onUrlOpened(String url);

        void onInvisible(String peer, String name);

        /**
         * Sent as "token" in the peer frame, alongside the peer id from getPeerId.
         */
        String getToken();

        /**
         * When non-null, every outgoing message is addressed to it (sent as "to"), and a peer
         * frame naming it is sent once after the first connected stat frame.
         */
        String getPeerId();

        android.content.Context getContext();

        void onSessionReady();

        String getAppId();

        String getPlatform();

        String getVersion();

        /**
         * Read in the constructor for a deviceid override and again on each connect; the returned
         * object is then written into (custom data and device info) before being sent as userdata.
         */
        org.json.JSONObject getUserData();

        void onConnectionError();

        void onOperatorOnline();

        void onOperatorOffline();

        void onIdle();

        void onUnavailable();

        void onDisabled();
    }

    /**
     * The callback names CysatoCore's session listener is written against, joined to the
     * RemoteHost methods RemoteConnection calls.
     */
    public static abstract class CysatoRemoteHost implements RemoteHost {
        /** A repeated rid arrived: reload the stored messages. */
        public abstract void onMessagesChanged();

        /** The socket closed while connected. */
        public abstract void onDisconnected(int code, String reason, boolean toast);

        /** The socket closed before the session was connected. */
        public abstract void onConnectError(int code, String reason, boolean toast);

        /** A message went out on the socket. */
        public abstract void onMessageUpdated(CysatoMessage message);

        /** An operator accepted the chat. */
        public abstract void onAcknowledged(String operator);

        /** The operator pushed a URL that no filter took. */
        public abstract void onOpenUrl(String url);

        /** The server idled the session; it is retried quietly. */
        public abstract void onSilentReconnect();

        /**
         * Reached through onUnavailable: either an "unavailable" stat frame or a connect reply
         * whose err is neither "disabled" nor "connectionerror".
         */
        public abstract void onServiceUnavailable();

        /** The server answered the session request with "connectionerror". */
        public abstract void onPeerConnectError();

        public abstract String getPermission();

        public abstract String getPeerPermission();

        /**
         * Receives whatever onNotice gets; RemoteConnection itself never calls onNotice.
         */
        public abstract void onTypeahead(String text);

        @Override
        public void onRestart() {
            // handleServerMessage calls onRestart when a rid repeats, so a duplicate frame makes
            // the host reload from the store instead of the frame being shown twice.
            onMessagesChanged();
        }

        @Override
        public void onAlert(int code, String message, boolean requiresConnection) {
            // dispatchAlert takes this path only when connected was true at close time, so
            // onDisconnected means a live session dropped.
            onDisconnected(code, message, requiresConnection);
        }

        @Override
        public void onAlertCleared(int code, String message, boolean requiresConnection) {
            // Path taken when the socket closed before the session reached the connected state,
            // such as a failed handshake after onSessionReady.
            onConnectError(code, message, requiresConnection);
        }

        @Override
        public void onMessageSent(CysatoMessage msg) {
            // onMessageSent runs on the command-loop thread right after socket.send succeeds for a
            // command that carried its CysatoMessage.
            onMessageUpdated(msg);
        }

        @Override
        public void onAccepted(String operator) {
            onAcknowledged(operator);
        }

        @Override
        public void onUrlOpened(String url) {
            onOpenUrl(url);
        }

        @Override
        public void onIdle() {
            // By the time this runs, handleServerMessage has already scheduled the first
            // MSG_RETRY_CONNECT after IDLE_RETRY_DELAY_MS; the socket is closed right after.
            onSilentReconnect();
        }

        @Override
        public void onUnavailable() {
            onServiceUnavailable();
        }

        @Override
        public void onConnectionError() {
            // Only run() calls onConnectionError, when the connect reply has err
            // "connectionerror".
            onPeerConnectError();
        }

        /** The token of the peer frame: the permission given for the peer conversation. */
        @Override
        public String getToken() {
            return getPeerPermission();
        }

        @Override
        public void onNotice(String text) {
            onTypeahead(text);
        }

        @Override
        public String getDisplayName() {
            // RemoteConnection never calls getDisplayName; null here means no name is offered.
            return null;
        }
    }

    /**
     * Null between shutdown() and attachHost(); most event paths check it and buffer a
     * PendingEvent instead of calling through.
     */
    private RemoteHost host;
    /**
     * Built once with a user-agent describing the OS and device; shared by the connect post,
     * uploads and downloads.
     */
    private URLClient httpClient;
    /**
     * Per-install id kept in the store under KEY_DEVICEID. It is always the deviceid of the
     * connect request and is stamped into msg.title of sent messages, which is how
     * loadPendingMessages recognises this device's own messages.
     */
    private String generatedDeviceId;
    /**
     * THUMB_DIMENSION sets the decode sample size in createThumbnail; THUMB_SIZE is the square box
     * the thumbnail is then scaled to fit.
     */
    static final int THUMB_DIMENSION = 96;
    static final int THUMB_SIZE = 96;

    /**
     * Command tags. The command loop compares them with ==, so a command only matches when it was
     * queued with these very constants, not with an equal string built elsewhere.
     */
    private static final String CMD_CLOSE = "CLOSE";
    private static final String CMD_SEND = "SEND";
    private static final String CMD_WAIT = "WAIT";
    private static final String CMD_ADD_DELIVERY_LISTENER = "ADD_DELIVERY_LISTENER";
    private static final String CMD_REMOVE_DELIVERY_LISTENER = "REMOVE_DELIVERY_LISTENER";
    private static final String CMD_DELIVERY_FAILED = "DELIVERY_FAILED";
    private static final String CMD_ADD_MESSAGE_LISTENER = "ADD_MESSAGE_LISTENER";
    private static final String CMD_REMOVE_MESSAGE_LISTENER = "REMOVE_MESSAGE_LISTENER";
    private static final String CMD_QUEUE_MESSAGE = "QUEUE_MESSAGE";
    private static final String CMD_QUEUE_JSON_MESSAGE = "QUEUE_JSON_MESSAGE";
    private static final String CMD_QUEUE_BINARY_MESSAGE = "QUEUE_BINARY_MESSAGE";
    /**
     * Starts at the default gateway and is replaced by the "gateway" a connect reply names; an
     * invalid gateway string leaves the previous value in place.
     */
    private java.net.URI gatewayUri;
    private com.cysato.android.websocket.WebSocketClient socket;
    /**
     * Set only by the connected stat frame; cleared by dispatchAlert, onClose and at the start of
     * each connect attempt in run().
     */
    private boolean connected;
    /**
     * One-use: sendInit sends it and sets it to null, so each new socket needs a fresh connect
     * post from run().
     */
    private String authToken;
    /**
     * Set by the boot and disabled stat frames or a "disabled" err reply. Once set, run() only
     * reports onDisabled, connect() refuses and the retry handler stops; nothing in this class
     * clears it.
     */
    private boolean disabled;
    /**
     * Never reset, so the peer frame goes out once per RemoteConnection, not once per socket.
     */
    private boolean peerSent;
    /**
     * Set by the idle stat frame so that onClose raises no alert for the close that follows;
     * onClose then clears it.
     */
    private boolean idle;
    /**
     * Set by the reload stat frame. It suppresses the close alert and makes run() drop the old
     * socket and connect again even while connected is still true.
     */
    private boolean reloading;
    /**
     * Set when run() begins a connect attempt and cleared by the connected stat frame or onClose;
     * while set, the retry handler and pendingCallback start nothing.
     */
    private boolean connecting;
    /**
     * Set by shutdown() and cleared by attachHost(); while set, neither the retry handler nor
     * pendingCallback restarts the connection.
     */
    private boolean closed;
    /**
     * Owner id written into msg.uuid. A com.cysato.deviceid in the host's user data replaces
     * generatedDeviceId here, on construction and again on every connect.
     */
    private String deviceId;
    /**
     * Application label, used only in the media-store descriptions of sent and received images.
     */
    private String appName;
    /**
     * Random per RemoteConnection. Each message is built with instanceId + "/" + sessionId; before
     * the first connected frame sessionId is "", giving "<uuid>/".
     */
    private String instanceId;
    private String sessionId;


    /**
     * Sent as one JSON string under com.cysato.custom on the next connect; changes made while
     * connected wait for the following connect.
     */
    private org.json.JSONObject customData;

    /**
     * When non-null, appended as &group= to the connect request.
     */
    private String group;

    /**
     * defaults and settings come from the connect reply. settings is parsed from the string stored
     * at defaults["settings"] and is an empty array when that key is absent; it stays null until
     * the first successful connect reply.
     */
    private org.json.JSONObject defaults;
    private org.json.JSONArray settings;


    /**
     * Mirrors the last operatoronline or operatoroffline stat frame; false until one arrives.
     */
    private boolean operatorOnline;

    /**
     * While suspended and not connected, deliverMessage neither sends nor stores a message and
     * reports delivery failure instead.
     */
    private boolean suspended;


    /**
     * Replaced by attachHost and set to null by shutdown. Background tasks copy it to a local
     * variable and check isDatabaseOpen before writing, since shutdown can close it underneath
     * them.
     */
    private MessageStore store;
    /**
     * Holds Object[] commands of the form [tag], [tag, arg] or [tag, arg, arg]; only the
     * command-loop thread takes items out.
     */
    private java.util.concurrent.ConcurrentLinkedQueue<Object[]> commandQueue;
    /**
     * commandLoopEnabled asks the loop to keep going and is cleared by onClose; commandLoopRunning
     * reports that the loop thread is alive and decides whether listener changes go straight to
     * the lists or through the queue.
     */
    private boolean commandLoopEnabled;
    private boolean commandLoopRunning;
    /**
     * Plain ArrayLists: once the loop runs, additions and removals are routed through the queue so
     * only the loop thread changes and iterates them.
     */
    private java.util.ArrayList<DeliveryListener> deliveryListeners;
    private java.util.ArrayList<MessageListener> messageListeners;
    /**
     * Receives the UPDATE_* broadcasts and turns them into userdata updates through
     * handleUpdateIntent.
     */
    private android.content.BroadcastReceiver updateReceiver;
    /**
     * Single thread, so the close task, the connect step and every upload or download run one at a
     * time in submission order.
     */
    private java.util.concurrent.ExecutorService executor;
    /**
     * Shared by getImageFile and getAudioFile; each use locks it because SimpleDateFormat keeps
     * mutable state and these methods run on the caller's thread as well as on the executor.
     */
    private java.text.SimpleDateFormat dateFormat;

    private String appId;

    /**
     * Kinds of PendingEvent that flushPendingEvents replays; buffered incoming messages use
     * EVENT_QUEUED_MESSAGE.
     */
    private static final int EVENT_SESSION_CONNECTED=1;
    private static final int EVENT_QUEUED_MESSAGE=2;
    private static final int EVENT_MESSAGE=2;
    private static final int EVENT_OPERATOR_ONLINE=3;
    private static final int EVENT_OPERATOR_OFFLINE=4;
    private static final int EVENT_URL=5;
    private static final int EVENT_ALERT=6;
    private static final int EVENT_ALERT_CLEARED=7;
    private static final int EVENT_EXCEPTION=8;
    private static final int EVENT_SEND_USER_DATA=9;


    /**
     * A Vector, so each add and remove is synchronized. Events are added while host is null or,
     * for userdata updates, while not connected; flushPendingEvents drains them in arrival order.
     */
    private java.util.Vector<PendingEvent> pendingEvents;
    /**
     * Fixed in the constructor from WRITE_EXTERNAL_STORAGE; only hasStoragePermission reads it.
     */
    private boolean storagePermitted;

    /**
     * what codes for ReconnectHandler: MSG_RECONNECT restarts the session after a server reload,
     * MSG_RETRY_CONNECT polls for pending messages with a growing delay.
     */
    private static final int MSG_RETRY_CONNECT=1;
    private static final int MSG_RECONNECT=2;
    /**
     * The first retry after an idle stat comes after 30 s. MAX_RETRY_DELAY_MS is both the first
     * back-off value and the step; the delay grows by it until it reaches 30 steps, 1,800,000 ms
     * (30 minutes).
     */
    private static final long IDLE_RETRY_DELAY_MS =30000;
    private static final long MAX_RETRY_DELAY_MS =60000;
    /**
     * Current delay between MSG_RETRY_CONNECT polls; set by the idle stat frame and grown by
     * ReconnectHandler.
     */
    private long retryDelay;
    private ReconnectHandler handler;

    /**
     * Set by registerUpdateReceiver and cleared by unregisterUpdateReceiver; the retry handler
     * treats null as shut down and will not poll.
     */
    private android.content.Context context;
    /**
     * Static, so the last 10 rids are shared by every RemoteConnection in the process; rememberRid
     * uses it to spot repeated frames.
     */
    private static java.util.Vector<java.lang.String> recentRids = new java.util.Vector<java.lang.String>(10);
    /**
     * Static, so the keep-alive check below runs once per process rather than once per object.
     */
    private static boolean keepAliveConfigured = false;


    /**
     * Broadcast actions and extras. The three UPDATE_* actions are the ones registerUpdateReceiver
     * listens for; URL_NOTIFICATION_ACTION is sent by notifyUrl.
     */
    public static final java.lang.String URL_NOTIFICATION_ACTION = "CysatoRemoteConnection.URL_NOTIFICATION";
    public static final java.lang.String RECONNECT_ACTION = "CysatoRemoteConnection.RECONNECT_NOTIFICATION";
    public static final java.lang.String USER_REGISTRATION_ACTION = "CysatoRemoteConnection.USER_REGISTRATION";
    public static final java.lang.String URL_EXTRA = "CysatoRemoteConnection.URL";
    public static final java.lang.String UPDATE_NAME_ACTION = "CysatoRemoteConnection.UPDATE_NAME";
    public static final java.lang.String UPDATE_EMAIL_ACTION = "CysatoRemoteConnection.UPDATE_EMAIL";
    public static final java.lang.String UPDATE_CONTEXT_ACTION = "CysatoRemoteConnection.UPDATE_CONTEXT";
    private static final java.lang.String LOG_TAG = "com.cysato.android.RemoteConnection";

    /**
     * Validates host and context before registering anything. The order below matters: the store
     * is opened before loadDeviceId reads it, deviceId is chosen after that, and the receiver and
     * main-thread handler are created last.
     */
    public RemoteConnection(RemoteHost host) {
        super();
        if (host == null) {
            throw new java.lang.NullPointerException("Host can not be null");
        }
        if (host.getContext() == null) {
            throw new java.lang.NullPointerException("Context can not be null");
        }
        if (!keepAliveConfigured) {
            keepAliveConfigured = true;
            // HTTP keep-alive is turned off below API level 8
            if (Integer.parseInt(android.os.Build.VERSION.SDK) < 8) {
                System.setProperty("http.keepAlive", "false");
            }
        }
        android.content.pm.PackageManager pm = host.getContext().getPackageManager();
        // A denied WRITE_EXTERNAL_STORAGE is only recorded for hasStoragePermission; image and
        // audio paths are still built under external storage.
        if (android.content.pm.PackageManager.PERMISSION_DENIED == pm.checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, host.getContext().getPackageName())) {
            storagePermitted = false;
        } else {
            storagePermitted = true;
        }
        this.host = host;
        authToken = null;
        disabled = false;
        idle = false;
        reloading = false;
        connecting = false;
        closed=false;
        operatorOnline = false;
        peerSent = false;
        // The label is read once here; later label changes are not picked up.
        appName = pm.getApplicationLabel(host.getContext().getApplicationInfo()).toString();
        appId = host.getAppId();
        // A fresh random id per object, so two RemoteConnection objects for one app never share
        // instanceId.
        instanceId = UUID.randomUUID().toString();
        sessionId = "";
        customData = null;
        suspended = false;
        deliveryListeners = new java.util.ArrayList<DeliveryListener>(3);
        messageListeners = new java.util.ArrayList<MessageListener>(3);
        commandLoopRunning = false;
        defaults = new org.json.JSONObject();
        group = null;
        // Opened here and owned by this object until shutdown or release closes it.
        store = new MessageStore(host.getContext(), host.getAppId());
        store.open();
        loadDeviceId();
        org.json.JSONObject o = host.getUserData();
        // A com.cysato.deviceid in the host's user data replaces the generated id for message
        // ownership. The generated id is still loaded and persisted.
        if ((o != null) && o.has("com.cysato.deviceid")) {
            // If getString throws, the exception is swallowed and deviceId stays null; run()
            // assigns deviceId again on every connect, and deliverMessage copies whatever deviceId
            // holds at that time.
            try { deviceId = o.getString("com.cysato.deviceid"); } catch (java.lang.Exception e) { }
        } else {
            deviceId = generatedDeviceId;
        }
        pendingEvents = new java.util.Vector<PendingEvent>(5);
        // set up the http client
        java.lang.StringBuilder buff = new java.lang.StringBuilder(1024);
        // The user-agent sent with every HTTP call from this object; fetchPending and registerUser
        // rebuild the same text for their own clients.
        buff.append("Android Cysato 1.0; ");
        buff.append("OS Version: ").append(java.lang.System.getProperty("os.version")).append("(");
        buff.append(Build.VERSION.INCREMENTAL).append(");");
        buff.append("OS API Level: ").append(android.os.Build.VERSION.SDK_INT);
        buff.append(";Device: ").append(android.os.Build.DEVICE);
        buff.append("; Model: ").append(android.os.Build.MODEL);
        buff.append(" (").append(android.os.Build.PRODUCT).append(")");
        httpClient = new URLClient(buff.toString());
        socket = null;
        connected =false;
        commandLoopEnabled =false;
        commandQueue = new java.util.concurrent.ConcurrentLinkedQueue<Object[]>();
        // newSingleThreadExecutor; release() shuts it down and start2() creates a new one if that
        // happened.
        executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        // yyyyMMdd-HHmmss has one-second resolution; files made in the same second are told apart
        // by the numeric suffix added in getImageFile and getAudioFile.
        dateFormat = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss");
        try {
            // Default gateway until a connect reply names one; a URISyntaxException only logs and
            // leaves gatewayUri null.
            gatewayUri = new java.net.URI("wss://connect.cysato.com/link/client/2");
        } catch (java.net.URISyntaxException e) {
            android.util.Log.v(LOG_TAG, "wss://connect.cysato.com/link/client/2 is not a valid WebSocket URI");
        } catch (java.lang.Exception e) {
            android.util.Log.v(LOG_TAG, "Exception connecting to server ["+e.getMessage()+"]", e);
        }
        // register to receive event notifications
        registerUpdateReceiver();
        // Bound to the main looper, so retry and reload messages are handled on the UI thread.
        handler = new ReconnectHandler(host.getContext());
    }

    /**
     * Also sets the context field, which the retry handler and checkPendingMessages depend on.
     * From API 33 the receiver is registered as not exported, and the broadcastUpdate* helpers set
     * this package on their intents so they still reach it.
     */
    private void registerUpdateReceiver() {
        context = host.getContext();
        android.content.IntentFilter updateFilter = new android.content.IntentFilter();
        updateFilter.addAction(UPDATE_NAME_ACTION);
        updateFilter.addAction(UPDATE_EMAIL_ACTION);
        updateFilter.addAction(UPDATE_CONTEXT_ACTION);
        updateReceiver = new UpdateReceiver();
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(updateReceiver, updateFilter, android.content.Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(updateReceiver, updateFilter);
        }
    }

    /**
     * The null check makes a repeated call, such as release() after shutdown(), do nothing instead
     * of failing on an unregistered receiver.
     */
    private void unregisterUpdateReceiver() {
        if (updateReceiver != null) {
            context.unregisterReceiver(updateReceiver);
            context = null;
            updateReceiver = null;
        }
    }

    /**
     * Works without a RemoteConnection: opens a store for appid, returns the count that
     * deleteUserMessages reports for deviceid, and closes the store again.
     */
    public static int countMessages(android.content.Context context, java.lang.String appid, java.lang.String deviceid) {
        MessageStore store = new MessageStore(context, appid);
        store.open();
        int cnt = store.deleteUserMessages(deviceid);
        store.close();
        return cnt;
    }

    /**
     * Same pattern as countMessages, returning the count that deleteConversation reports for
     * deviceid and filter.
     */
    public static int countMessagesFiltered(android.content.Context context, java.lang.String appid, java.lang.String deviceid, java.lang.String filter) {
        MessageStore store = new MessageStore(context, appid);
        store.open();
        int cnt = store.deleteConversation(deviceid, filter);
        store.close();
        return cnt;
    }

    /**
     * Takes the application context so the receiver does not hold on to a short-lived activity
     * context.
     */
    public static UrlNotificationReceiver createChatSession(android.content.Context context, NotificationFilter filter) {
        return new UrlNotificationReceiver(context.getApplicationContext(), filter);
    }

    // asks the server for the pending messages of this device
    static JSONObject fetchPending(MessageStore store, String appid, String devid, boolean account) throws IOException, JSONException {
        StringBuilder buff = new StringBuilder(1024);
        buff.append("Android Cysato 1.0; ");
        buff.append("OS Version: ").append(java.lang.System.getProperty("os.version")).append("(");
        buff.append(Build.VERSION.INCREMENTAL).append(");");
        buff.append("OS API Level: ").append(Build.VERSION.SDK_INT);
        buff.append(";Device: ").append(Build.DEVICE);
        buff.append("; Model: ").append(Build.MODEL);
        buff.append(" (").append(Build.PRODUCT).append(")");
        com.cysato.android.URLClient httpClient = new com.cysato.android.URLClient(buff.toString());
        StringBuilder buff1 = new StringBuilder(300);
        // The one-argument URLEncoder.encode uses the platform default charset.
        buff1.append("appid=").append(URLEncoder.encode(appid));
        // find the device id
        if (devid == null) {
            // Same KEY_DEVICEID property that loadDeviceId uses, so an id created and persisted
            // here is later reused by a RemoteConnection for the same app, and the other way
            // round.
            java.lang.String devidobj = store.getProperty("com.cysato.android.KEY_DEVICEID");
            if (null == devidobj) {
                devidobj = UUID.randomUUID().toString(); // this is a valid UUID
                store.addProperty("com.cysato.android.KEY_DEVICEID", devidobj);
            }
            devid = devidobj;
        }
        buff1.append("&deviceid=").append(URLEncoder.encode(devid));
        try {
            // An SSLException gives null, the same as an empty reply; other IOExceptions reach the
            // caller, and a reply that is not a JSON object fails the cast with
            // ClassCastException.
            java.lang.String rval = httpClient.post("https://api.cysato.com/pending/2", buff1.toString());
            if (rval != null) {
                java.lang.Object o = new org.json.JSONTokener(rval).nextValue();
                return (org.json.JSONObject)o;
            }
        } catch(javax.net.ssl.SSLException e) { /* ignored */ }
        return null;
    }

    /**
     * Unlike the update broadcasts it sets no package, and no receiver in this class registers for
     * RECONNECT_ACTION.
     */
    public static void broadcastReconnect(android.content.Context context) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction(RECONNECT_ACTION);
        context.sendBroadcast(intent);
    }

    /**
     * Reaches UpdateReceiver, which sends the name as the com.cysato.name userdata update; a null
     * name sends nothing.
     */
    public static void broadcastUpdateName(android.content.Context context, java.lang.String name) {
        if (name != null) {
            android.content.Intent intent = new android.content.Intent();
            intent.setPackage(context.getPackageName());
            intent.setAction(UPDATE_NAME_ACTION);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, name);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Starts a PendingChecker thread and returns at once; listener is called from that thread,
     * never from the caller's.
     */
    public static void startPendingCheck(android.content.Context context, java.lang.String appId, java.lang.String devId, ProgressListener listener) {
        PendingChecker checker = new PendingChecker(context, appId, devId, listener);
        checker.start();
    }

    /**
     * Registers a user without a RemoteConnection: device info and the given user data are
     * collected into one JSON object, then posted from a new thread. The result is a
     * USER_REGISTRATION_ACTION broadcast limited to this package, carrying appid in EXTRA_SUBJECT
     * and a Boolean under USER_REGISTRATION_ACTION that is true only when the reply has "auth"; on
     * failure the exception message goes in EXTRA_TEXT.
     */
    public static final void registerUser(android.content.Context context, java.lang.String appid, java.lang.String devid, java.lang.String token, java.util.HashMap<java.lang.String, java.lang.String> userData) {
        org.json.JSONObject data = new org.json.JSONObject();
        try {
            addDeviceInfo(context, data);
            if (devid != null) {
                data.put("com.cysato.deviceid", devid);
            }
            if (token != null) {
                data.put("com.cysato.token", token);
            }
            if (userData != null) {
                // Each recognised key is renamed to the com.cysato.* name the connect endpoint
                // takes; keys not listed here are dropped.
                if (userData.containsKey("customdata")) {
                    data.put("com.cysato.customdata", userData.get("customdata"));
                }
                if (userData.containsKey("com.cysato.android.KEY_NAME")) {
                    data.put("com.cysato.name", userData.get("com.cysato.android.KEY_NAME"));
                }
                if (userData.containsKey("com.cysato.android.KEY_EMAIL")) {
                    data.put("com.cysato.email", userData.get("com.cysato.android.KEY_EMAIL"));
                }
                if (userData.containsKey("com.cysato.android.KEY_CONTEXT")) {
                    data.put("com.cysato.context", userData.get("com.cysato.android.KEY_CONTEXT"));
                }
                if (userData.containsKey("com.cysato.android.KEY_LOCATION")) {
                    data.put("com.cysato.location", userData.get("com.cysato.android.KEY_LOCATION"));
                }
                if (userData.containsKey("com.cysato.android.KEY_TAGS")) {
                    data.put("com.cysato.usertags", userData.get("com.cysato.android.KEY_TAGS"));
                }
                // Both tag keys write com.cysato.usertags. When both are given, KEY_USERTAGS wins
                // because it is written last.
                if (userData.containsKey("com.cysato.android.KEY_USERTAGS")) {
                    data.put("com.cysato.usertags", userData.get("com.cysato.android.KEY_USERTAGS"));
                }
            }
        } catch (java.lang.Exception ex) {
        }
        // A failure while filling data is swallowed, leaving the entries added so far; the
        // registration still goes out with them.
        final org.json.JSONObject userData1 = data;
        final android.content.Context context1 = context;
        final java.lang.String appId = appid;
        Runnable registrationRunner = new Runnable() {
            @Override
            public void run() {
                android.content.Intent intent = new android.content.Intent();
                intent.setPackage(context1.getPackageName());
                intent.setAction(USER_REGISTRATION_ACTION);
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, appId);
                // FALSE is set first so a failed post or a reply without "auth" still reports
                // false.
                intent.putExtra(USER_REGISTRATION_ACTION, Boolean.FALSE);
                java.lang.String deviceId;
                com.cysato.android.MessageStore store = new com.cysato.android.MessageStore(context1, appId);
                try {
                    store.open();

                    // The deviceid field always comes from the store; the devid argument only
                    // travels inside userdata as com.cysato.deviceid.
                    java.lang.String devidobj = store.getProperty("com.cysato.android.KEY_DEVICEID");
                    if (null == devidobj) {
                        devidobj = UUID.randomUUID().toString(); // this is a valid UUID
                        store.addProperty("com.cysato.android.KEY_DEVICEID", devidobj);
                    }
                    deviceId = devidobj;
                    java.lang.StringBuilder content = new java.lang.StringBuilder(300);
                    content.append("appid=").append(URLEncoder.encode(appId));
                    content.append("&deviceid=").append(URLEncoder.encode(deviceId));
                    content.append("&platform=").append(URLEncoder.encode("android"));
                    content.append("&version=").append(URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT)));
                    content.append("&userdata=").append(URLEncoder.encode(userData1.toString()));
                    // set up the http client
                    java.lang.StringBuilder buff = new java.lang.StringBuilder(1024);
                    buff.append("Android Cysato 1.0; ");
                    buff.append("OS Version: ").append(java.lang.System.getProperty("os.version")).append("(");
                    buff.append(Build.VERSION.INCREMENTAL).append(");");
                    buff.append("OS API Level: ").append(Build.VERSION.SDK_INT);
                    buff.append(";Device: ").append(Build.DEVICE);
                    buff.append("; Model: ").append(Build.MODEL);
                    buff.append(" (").append(Build.PRODUCT).append(")");
                    URLClient httpClient = new URLClient(buff.toString());
                    java.lang.String rval = httpClient.post("https://connect.cysato.com/connect/client/2", content.toString());
                    // A null reply leaves the result FALSE without an error text.
                    if (rval != null) {
                        java.lang.Object o = new org.json.JSONTokener(rval).nextValue();
                        if (((org.json.JSONObject) o).has("auth")) {
                            intent.putExtra(USER_REGISTRATION_ACTION, Boolean.TRUE);
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.v(LOG_TAG, "Exception opening chat session:" + e.getMessage() + "[" + (e.getCause()) + "]", e);
                    intent.putExtra(Intent.EXTRA_TEXT, e.getMessage());
                } finally {
                    // The store is closed whether or not the post succeeded, and the broadcast
                    // below is sent in every case.
                    store.close();
                }
                context1.sendBroadcast(intent);
            }
        };
        Thread thread = new Thread(registrationRunner);
        thread.start();
    }

    /**
     * Writes fixed com.cysato.* keys into data, overwriting any value the caller put under the
     * same names. Locale is the country code only; the timezone offset is getRawOffset in
     * milliseconds as a string, which leaves out daylight saving.
     */
    private static void addDeviceInfo(android.content.Context context, org.json.JSONObject data) throws JSONException {
        data.put("com.cysato.locale", context.getResources().getConfiguration().locale.getCountry())
                .put("com.cysato.model", Build.MODEL).put("com.cysato.version", Build.VERSION.SDK_INT).put("com.cysato.version.incremental", java.lang.String.valueOf(Build.VERSION.INCREMENTAL))
                .put("com.cysato.devicename", Build.DEVICE).put("com.cysato.product", Build.PRODUCT)
                .put("com.cysato.product.platformpackage", context.getPackageName());
        android.content.pm.PackageManager pm = context.getPackageManager();
        data.put("com.cysato.product.platformname", pm.getApplicationLabel(context.getApplicationInfo()).toString());
        try {
            android.content.pm.PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            data.put("com.cysato.product.platformversion", java.lang.String.valueOf(info.versionCode));
        } catch (android.content.pm.PackageManager.NameNotFoundException nnfe) { }
        data.put("com.cysato.deviceinfo", CysatoCore.getDeviceModel());
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        ((android.view.WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        // Width and height are pixel sizes of the default display in its current orientation.
        data.put("com.cysato.product.screen.width", metrics.widthPixels).put("com.cysato.product.screen.height", metrics.heightPixels);
        data.put("com.cysato.timezone.offset", java.lang.String.valueOf(java.util.TimeZone.getDefault().getRawOffset()));
        data.put("com.cysato.timezone.info", java.util.TimeZone.getDefault().getID());
    }

    /**
     * Runs on the command loop. Each listener's exception is swallowed so one failing listener
     * does not stop the others; the same holds for notifyBinaryMessage and notifyMessageReceived.
     */
    private void notifyJsonMessage(CysatoMessage msg, Object data) {
        if (!messageListeners.isEmpty()) {
            for (int x = 0; x < messageListeners.size(); x++) {
                try {
                    messageListeners.get(x).onJsonMessage(msg, data);
                } catch (java.lang.Exception e) {
                }
            }
        }
    }

    private void notifyBinaryMessage(CysatoMessage msg, byte[] data) {
        if (!messageListeners.isEmpty()) {
            for (int x = 0; x < messageListeners.size(); x++) {
                try {
                    messageListeners.get(x).onBinaryMessage(msg, data);
                } catch (java.lang.Exception e) {
                }
            }
        }
    }


    /**
     * Decodes twice: first only the bounds (and, for a given msg, the MIME type), then the pixels
     * at a reduced sample size. Example: a 1000x800 image gives inSampleSize max(10, 8) = 10,
     * which the decoder rounds down to 8 for 125x100 pixels; fitting that into 96x96 scales by
     * 0.768 to 96x76, written as JPEG quality 80 beside the source with a ".thumb" suffix.
     */
    private void createThumbnail(java.io.File source, com.cysato.android.CysatoMessage msg) {
        try {
            // find the dimensions of the image
            java.io.InputStream inputStream = new java.io.FileInputStream(source);
            android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeStream(inputStream, null, opts);
            inputStream.close();
            // The format attribute is only set when a message is given; copyUriToFile passes null.
            if (msg != null)
                if (opts.outMimeType != null)
                    msg.addStringAttribute("format", opts.outMimeType);
            int origwidth = opts.outWidth;
            int origheight = opts.outHeight;
            // The first stream was consumed by the bounds pass, so a new one is opened for the
            // real decode.
            inputStream = new java.io.FileInputStream(source);
            opts = new android.graphics.BitmapFactory.Options();
            // An image smaller than 96 pixels on both sides gives 0 here, which the decoder treats
            // as 1, so it is decoded at full size and scaled up to the box below.
            opts.inSampleSize = Math.max(origwidth / com.cysato.android.RemoteConnection.THUMB_DIMENSION, origheight / com.cysato.android.RemoteConnection.THUMB_DIMENSION);
            android.graphics.Bitmap scaledImage = android.graphics.BitmapFactory.decodeStream(inputStream, null, opts);
            inputStream.close();
            android.graphics.Matrix xform = new android.graphics.Matrix();
            // setRectToRect with CENTER keeps the aspect ratio, so MSCALE_X and MSCALE_Y read
            // below are equal and the longer side ends at THUMB_SIZE.
            xform.setRectToRect(new android.graphics.RectF(0, 0, scaledImage.getWidth(), scaledImage.getHeight()), new android.graphics.RectF(0, 0, THUMB_SIZE, THUMB_SIZE), android.graphics.Matrix.ScaleToFit.CENTER);
            float[] vals = new float[9];
            xform.getValues(vals);
            scaledImage = android.graphics.Bitmap.createScaledBitmap(scaledImage, (int) (vals[android.graphics.Matrix.MSCALE_X] * scaledImage.getWidth()), (int) (vals[android.graphics.Matrix.MSCALE_Y] * scaledImage.getHeight()), true);
            java.io.OutputStream stream = null;
            stream = new java.io.FileOutputStream(new java.io.File(source.getAbsolutePath() + ".thumb"));
            scaledImage.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, stream);
            stream.close();

        } catch (java.io.IOException e) {
            android.util.Log.e("Image", e.getMessage(), e);

        }

    }


    /**
     * The third element lets the command loop call onMessageSent and notifyDelivered after this
     * frame has been sent.
     */
    private void queueSend(java.lang.String jsonmessage, CysatoMessage saveit) {
        commandQueue.add(new Object[]{CMD_SEND, jsonmessage, saveit});
    }

    /**
     * Example: "abc" becomes "3:abc,". The length counts UTF-16 chars, not bytes.
     */
    public static java.lang.String toNetstring(java.lang.String data) {
        int l = data.length();
        StringBuilder b = new StringBuilder(l + 6);
        b.append(String.valueOf(l)).append(':').append(data).append(",");
        return b.toString();
    }

    /**
     * Trims the address and ignores null or blank ones; the trimmed text is sent as
     * com.cysato.email.
     */
    public static void broadcastUpdateEmail(android.content.Context context, java.lang.String name) {
        if ((name != null) && !"".equals(name.trim())) {
            android.content.Intent intent = new android.content.Intent();
            intent.setPackage(context.getPackageName());
            intent.setAction(UPDATE_EMAIL_ACTION);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, name.trim());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Returns null for null input, a missing colon, a non-numeric length or a length that
     * disagrees with the text. Example: "3:abc," has colon 1 and length 6, and 6 - 1 - 2 = 3
     * matches, so "abc" is returned; "4:abc," gives null.
     */
    public static java.lang.String fromNetstring(java.lang.String data) {
        java.lang.String retVal = null;
        if (data != null) {
            int colon = data.indexOf(':');
            if (colon != -1) {
                int l = data.length();
                try {
                    int x = Integer.parseInt(data.substring(0, colon));
                    // the payload sits between the colon and the trailing comma
                    if (x == (l - colon - 2)) retVal = data.substring(colon + 1, l - 1);
                } catch (java.lang.Exception e) {
                }
            }
        }
        return retVal;
    }

    /**
     * Reaches UpdateReceiver, which sends the text as the com.cysato.context userdata update.
     */
    public static void broadcastUpdateContext(android.content.Context context, java.lang.String name) {
        if (name != null) {
            android.content.Intent intent = new android.content.Intent();
            intent.setPackage(context.getPackageName());
            intent.setAction(UPDATE_CONTEXT_ACTION);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, name);
            context.sendBroadcast(intent);
        }
    }

    private void notifyMessageReceived(CysatoMessage msg) {
        if (!messageListeners.isEmpty()) {
            for (int x = 0; x < messageListeners.size(); x++) {
                try {
                    messageListeners.get(x).onMessage(msg);
                } catch (java.lang.Exception e) {
                }
            }
        }
    }

    /**
     * Copies the content behind uri into a fresh .jpg path from getImageFile and writes its
     * thumbnail beside it. The copy lets the file be read after the content URI's permission has
     * gone; the loop stops when read returns 0 or -1.
     */
    private java.io.File copyUriToFile(android.net.Uri uri) throws IOException {
        java.io.File outbs = getImageFile(uri);
        java.io.InputStream stream = host.getContext().getContentResolver().openInputStream(uri);
        java.io.FileOutputStream output = new java.io.FileOutputStream(outbs);
        int read = 0;
        byte[] bytes = new byte[8192];
        while ((read = stream.read(bytes)) > 0) {
            output.write(bytes, 0, read);
        }
        stream.close();
        output.close();
        createThumbnail(outbs, null);
        return outbs;
    }


    /**
     * A two-element String[], so the command loop sends it without calling onMessageSent or any
     * delivery listener.
     */
    private void queueRawSend(java.lang.String jsonmessage) {
        commandQueue.add(new java.lang.String[]{CMD_SEND, jsonmessage});
    }

    /**
     * Called on the command-loop thread after a send, or directly from deliverMessage when the
     * loop is not running; onDelivered is reached only for messages whose extra is non-null.
     */
    private void notifyDelivered(String extra) {
        if (!deliveryListeners.isEmpty()) {
            for (int x = 0; x < deliveryListeners.size(); x++) {
                deliveryListeners.get(x).onDelivered(extra);
            }
        }
    }

    private void notifyDeliveryFailed(String extra) {
        if (!deliveryListeners.isEmpty()) {
            for (int x = 0; x < deliveryListeners.size(); x++) {
                deliveryListeners.get(x).onDeliveryFailed(extra);
            }
        }
    }

    /**
     * Returns true and records rid when it is not among the last 10, dropping the oldest once the
     * list passes 10; false marks a repeat. Example: after 11 distinct rids the first is
     * forgotten, so it would be accepted again.
     */
    private static boolean rememberRid(String rid) {
        if (!recentRids.contains(rid)) {
            recentRids.add(rid);
            if (recentRids.size() > 10)
                recentRids.remove(0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the count that deleteAllForUser reports for the current deviceId.
     */
    public int countPending() {
        return store.deleteAllForUser(deviceId);
    }

    /**
     * Returns the count that deleteMessagesForApp reports for this store's app.
     */
    public int countStored() {
        return store.deleteMessagesForApp();
    }

    /**
     * Registers the file named by the "file" attribute as an image, with its file name as title,
     * the given description, the message time and the "format" attribute as MIME type. Any
     * exception, such as a missing attribute, gives null and callers then leave contenturi unset.
     */
    android.net.Uri insertIntoMediaStore(CysatoMessage chat, String title) {

        java.io.OutputStream stream = null;
        try {
            java.io.File outbs = new java.io.File(chat.attributes.getString("file"));
            java.lang.String fname = outbs.getName();
            android.content.ContentValues values = new android.content.ContentValues(10);
            values.put(android.provider.MediaStore.Images.Media.TITLE, fname);
            values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, fname);
            values.put(android.provider.MediaStore.Images.Media.DESCRIPTION, title);
            values.put(android.provider.MediaStore.Images.Media.DATE_TAKEN, chat.timestamp);
            values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, chat.attributes.getString("format"));
            values.put(android.provider.MediaStore.Images.ImageColumns.DATA, outbs.getAbsolutePath());
            return host.getContext().getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        } catch (Exception e) {
            return null;
        } finally {
            if (stream != null) try { stream.close(); } catch (IOException e) { }
        }

    }

    /**
     * Chooses onAlert or onAlertCleared by whether the session had been connected, buffers the
     * same event when no host is attached, and clears connected in every case.
     */
    void dispatchAlert(int code, String message, boolean requiresConnection) {
        if (host != null) {
            if (connected) {
                host.onAlert(code, message, requiresConnection);
            } else {
                host.onAlertCleared(code, message, requiresConnection);
            }
        } else {
            if (connected) {
                pendingEvents.add(new PendingEvent(EVENT_ALERT, new Object[]{code, message, requiresConnection}));
            } else {
                pendingEvents.add(new PendingEvent(EVENT_ALERT_CLEARED, new Object[]{code, message, requiresConnection}));
            }
        }
        connected=false;
    }

    /**
     * Each action maps to one userdata key; an intent without EXTRA_SUBJECT is ignored, as is any
     * other action.
     */
    void handleUpdateIntent(android.content.Intent intent) {
        if (UPDATE_EMAIL_ACTION.equals(intent.getAction())) {
            if (intent.hasExtra(android.content.Intent.EXTRA_SUBJECT)) sendUserData("com.cysato.email", intent.getStringExtra(android.content.Intent.EXTRA_SUBJECT));
        } else if (UPDATE_NAME_ACTION.equals(intent.getAction())) {
            if (intent.hasExtra(android.content.Intent.EXTRA_SUBJECT)) sendUserData("com.cysato.name", intent.getStringExtra(android.content.Intent.EXTRA_SUBJECT));
        } else if (UPDATE_CONTEXT_ACTION.equals(intent.getAction())) {
            if (intent.hasExtra(android.content.Intent.EXTRA_SUBJECT)) sendUserData("com.cysato.context", intent.getStringExtra(android.content.Intent.EXTRA_SUBJECT));
        }
    }

    /**
     * No capture file: the content is copied into the app's image folder before sending.
     */
    public void sendImage(android.net.Uri uri) {
        sendImageMessage(uri, null, null);
    }

    /**
     * A camera capture already on disk: it is thumbnailed in place and registered with the media
     * store once its upload succeeds.
     */
    public void sendImage(android.net.Uri uri, java.io.File capture) {
        sendImageMessage(uri, capture, null);
    }

    /**
     * Builds a pending image message whose id (type) is a fresh UUID, also sent as its payload; a
     * later "queue" frame names the message to upload in "use", which handleServerMessage looks up
     * with getMessageByRid. Any failure while filling attributes is swallowed and the message is
     * still delivered.
     */
    void sendImageMessage(android.net.Uri uri, java.io.File source, java.io.File thumb) {
        CysatoMessage msg = new CysatoMessage(appId, instanceId + "/" + sessionId);
        msg.source = "pending";
        msg.subtitle = "Me";
        msg.type = UUID.randomUUID().toString();
        msg.timestamp = java.lang.System.currentTimeMillis();
        msg.retryCount = com.cysato.android.CysatoMessage.VALUE_ZERO;
        msg.destination = "msg";
        msg.body = "image";
        msg.payload = msg.type; // the same as the message id
        msg.uuid = deviceId;
        msg.attributes = new org.json.JSONObject();
        try {
            msg.attributes.put("uri", uri.toString());
            // Without a capture file the content is copied now; a capture file is marked
            // savetomediastore so recordSentImage registers it after upload.
            if (source == null) {
                // store the content URI and copy the content to a local file
                msg.addStringAttribute("contenturi", uri.toString());
                source = copyUriToFile(uri);
            } else {
                msg.attributes.put("savetomediastore", "true");
                // create the thumbnail
                createThumbnail(source, msg);
            }
            // thumbfile is derived from the source path; createThumbnail writes to the same
            // ".thumb" name.
            msg.attributes.put("file", source.getAbsolutePath());
            msg.attributes.put("thumbfile", source.getAbsolutePath() + ".thumb");
        } catch (java.lang.Exception ex) {

        }
        // errorMessage carries the peer recipient here; deliverMessage sends it as "to".
        java.lang.String token = host.getPeerId();
        if (token != null)
            msg.errorMessage = token;
        // queue the message
        deliverMessage(msg);
        if (host != null) host.onMessage(msg);
    }

    /**
     * Called after an upload succeeds. The pending message is marked delivered (retryCount ONE,
     * destination "queue", delivered time) and saved, then a new non-pending image message whose
     * payload is the upload URL is delivered; being non-pending, it goes out as "msg" with
     * "as":"image". Both messages share one attributes object, so origin and contenturi land on
     * both.
     */
    public void recordSentImage(CysatoMessage pending, java.lang.String msgid, java.io.File source) {
        long time = java.lang.System.currentTimeMillis();
        try {
            pending.retryCount = CysatoMessage.VALUE_ONE;
            pending.source = "delivered";
            pending.destination = "queue";
            pending.attributes.put("delivered", time);
        } catch (java.lang.Exception ex) {

        }

        store.saveMessage(pending);
        CysatoMessage msg = new CysatoMessage(appId, instanceId + "/" + sessionId);
        msg.source = "delivered";
        msg.subtitle = "Me";
        msg.type = "_"; //this is only temporary
        msg.timestamp = time;
        msg.retryCount = com.cysato.android.CysatoMessage.VALUE_ZERO;
        msg.destination = "msg";
        msg.body = "image";
        msg.payload = msgid;
        msg.uuid = deviceId;
        msg.attributes = pending.attributes;
        try {
            // origin links the URL message back to the pending message's id.
            msg.attributes.put("origin", pending.type);
            // Only capture files carry savetomediastore; copied content already has a content URI
            // and is not registered again.
            if (msg.attributes.has("savetomediastore")) {
                android.net.Uri uri = insertIntoMediaStore(msg, "Sent by " + appName + " using Cysato");
                if (uri != null) msg.addStringAttribute("contenturi", uri.toString());
            }
        } catch (java.lang.Exception ex) {

        }
        java.lang.String token = host.getPeerId();
        if (token != null)
            msg.errorMessage = token;
        // queue the message
        deliverMessage(msg);
        if (host != null)
            host.onMessage(msg);
    }

    /**
     * Starts an upload granted by a queue frame. Only pending image or audio messages qualify; the
     * rest is ignored. The upload runs on the executor, after any earlier jobs, and on success
     * records the sent message through recordSentImage or recordSentAudio.
     */
    public void uploadAttachment(final CysatoMessage msg, final String url, final String authHeader, final String dateHeader) {
        try {
            if ("pending".equals(msg.source) && ("image".equals(msg.body) || "audio".equals(msg.body))) {
                final java.util.HashMap<java.lang.String, java.lang.String> headers = new java.util.HashMap<java.lang.String, java.lang.String>(5);
                headers.put("Authorization", authHeader);
                headers.put("Date", dateHeader);
                headers.put("Content-Type", "application/octet-stream");
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final MessageStore store = RemoteConnection.this.store;
                        // The store may have been closed by shutdown since the job was queued;
                        // then the upload is skipped.
                        if ((store != null) && store.isDatabaseOpen()) try {
                            java.io.File ifile = null;
                            if (msg.attributes.has("file")) {
                                ifile = new java.io.File(msg.attributes.getString("file"));
                            } else if (msg.attributes.has("uri")) {
                                // A message without a file is copied from its uri first, giving it
                                // a local file for the upload.
                                ifile = copyUriToFile(android.net.Uri.parse(msg.attributes.getString("uri")));
                            }
                            if (ifile != null) {
                                // The counting stream is handed to the host before the upload
                                // starts so it can poll getBytesTransferred against the file
                                // length.
                                ByteCountingInputStream bcis = new ByteCountingInputStream(new java.io.FileInputStream(ifile), ifile.length());
                                if (host != null) {
                                    host.onUploadProgress(msg.type, bcis);
                                }
                                // A false result leaves the message pending; nothing is recorded
                                // and no retry is scheduled here.
                                boolean ok = httpClient.putStreamOverSocket(url, headers, bcis, ifile.length());
                                if (ok) {
                                    // we uploaded the file successfully, let's record the sent attachment
                                    if ("image".equals(msg.body))
                                        recordSentImage(msg, url, ifile);
                                    else if ("audio".equals(msg.body))
                                        recordSentAudio(msg, url, ifile);
                                }
                            }
                        } catch (java.io.IOException e) {
                            android.util.Log.v("CysatoRemoteConnection", "Exception uploading file [" + e.getMessage() + "]", e);
                        } catch (org.json.JSONException ex) {
                            android.util.Log.v("CysatoRemoteConnection", "Exception copying file [" + ex.getMessage() + "]", ex);
                        }
                    }
                });
            }
        } catch (Exception e) {
            android.util.Log.v("CysatoRemoteConnection", "Exception processing file [" + e.getMessage() + "]", e);
        }
    }

    /**
     * Duplicates are ignored. While the command loop runs the add is queued, so the list is only
     * changed on the thread that iterates it; the contains check still runs on the caller's
     * thread.
     */
    public void addDeliveryListener(DeliveryListener lsnr) {
        if (!deliveryListeners.contains(lsnr)) {
            if (commandLoopRunning)
                commandQueue.add(new Object[]{CMD_ADD_DELIVERY_LISTENER, lsnr});
            else
                deliveryListeners.add(lsnr);
        }
    }

    /**
     * Revives the object after shutdown(): clears closed, registers the receiver again (which sets
     * context), opens a new store and builds a new handler. If the last stat frame was idle, the
     * retry timer starts again with the current retryDelay.
     */
    public void attachHost(RemoteHost host) {
        closed=false;
        if (host == null) {
            throw new NullPointerException("Host can not be null");
        }
        if (host.getContext() == null) {
            throw new NullPointerException("Context can not be null");
        }
        this.host=host;
        registerUpdateReceiver();
        store = new MessageStore(host.getContext(), host.getAppId());
        store.open();
        // Uses the context field that registerUpdateReceiver has just set, so these two calls must
        // stay in this order.
        handler = new ReconnectHandler(context);
        if (idle)
            handler.sendEmptyMessageDelayed(MSG_RETRY_CONNECT, retryDelay);
    }

    /**
     * Same queuing rule as addDeliveryListener.
     */
    public void addMessageListener(MessageListener lsnr) {
        if (!messageListeners.contains(lsnr)) {
            if (commandLoopRunning)
                commandQueue.add(new Object[]{CMD_ADD_MESSAGE_LISTENER, lsnr});
            else
                messageListeners.add(lsnr);
        }
    }

    /**
     * Only logs; the host is not told.
     */
    void reportError(Exception e) {
        android.util.Log.v(LOG_TAG,"Exception from websocket ["+e.getMessage()+"]", e);
    }

    /**
     * Skips unknown ids, messages already delivered and those marked unavailable; otherwise
     * downloads on the executor after any earlier jobs.
     */
    public void fetchAttachment(Long msgid) {
        final CysatoMessage msg = store.getMessage(msgid);
        // skip messages that are already delivered or marked unavailable
        if ((msg!=null) && !"delivered".equals(msg.source) && !msg.attributes.has("unavailable")) {
            executor.execute(new ImageDownloader(msg));
        }
    }
    /**
     * Downloads a message's full attachment into a local file and updates the stored message with
     * the outcome.
     */
    class ImageDownloader implements Runnable {
        CysatoMessage msg;

        ImageDownloader(CysatoMessage msg) {
            super();
            this.msg = msg;
        }

        @Override
        public void run() {
            String url = null;
            final MessageStore store = RemoteConnection.this.store;
            if ((store != null) && store.isDatabaseOpen()) {
                try {
                    java.io.File ofile = null;
                    if (msg.attributes.has("file")) {
                        ofile = new java.io.File(msg.attributes.getString("file"));
                    } else {
                        // A fresh path is picked and saved on the message before downloading, so a
                        // later attempt writes to the same file.
                        ofile = getImageFile((android.net.Uri)null);
                        msg.addStringAttribute("file", ofile.getAbsolutePath());
                        if (!store.isDatabaseOpen()) return; // go no further, we've already closed the store
                        // refresh the database
                        store.saveMessage(msg);
                    }
                    Long len = null;
                    if (msg.attributes.has("size"))
                        len = msg.attributes.getLong("size");
                    if (msg.attributes.has("url"))
                        url = msg.attributes.getString("url");
                    // All three are required; a message without a size is never downloaded.
                    if ((url != null) && (ofile != null) && (len != null)) {
                        // The size from the frame is the total that the host's progress view
                        // measures against.
                        ByteCountingOutputStream out = new ByteCountingOutputStream(new java.io.FileOutputStream(ofile), len);
                        if (host != null) {
                            host.onDownloadProgress(msg.type, out);
                        }
                        int rv;
                        // Images go through downloadWithFormat, which also receives the attribute
                        // object; other bodies are downloaded as they are.
                        if ("image".equals(msg.body)) {
                            rv = httpClient.downloadWithFormat(url, out, msg.attributes);
                        } else {
                            rv = httpClient.downloadTo(url, out);
                        }
                        // Any status other than 200 or 404 leaves the message pending, so
                        // fetchAttachment can try it again.
                        if (rv == HttpURLConnection.HTTP_OK) {
                            msg.source = "delivered";
                            if (store.isDatabaseOpen()) {
                                // register the file with the media store
                                android.net.Uri uri = insertIntoMediaStore(msg, "Received by "+appName+" using Cysato");
                                if (uri != null)
                                    msg.addStringAttribute("contenturi", uri.toString());
                                store.saveMessage(msg);
                                host.onMessage(msg);
                            }
                        } else if (rv == HttpURLConnection.HTTP_NOT_FOUND) {
                            // A 404 is final: the message counts as delivered but marked
                            // unavailable, and fetchAttachment will skip it.
                            msg.source = "delivered";
                            msg.addStringAttribute("unavailable", "true");
                            if (store.isDatabaseOpen()) {
                                store.saveMessage(msg);
                                host.onMessage(msg);
                            }
                        }
                    }
                } catch (java.io.IOException e) {
                    android.util.Log.v("CysatoRemoteConnection", "Exception downloading image [" + e.getMessage() + "]", e);
                } catch (JSONException e) {
                    android.util.Log.v("CysatoRemoteConnection", "Exception downloading image [" + e.getMessage() + "]", e);
                }
            }
        }
    }


    /**
     * Parses one text frame and branches on "type": ping, queue, msg, stat and url; other types
     * are ignored. Any exception, including a frame that is not a JSON object or lacks a field
     * read with getString such as rid or sender, is swallowed and the frame is dropped.
     */
    void handleServerMessage(java.lang.String js) {
        try {
            java.lang.Object res = new org.json.JSONTokener(js).nextValue();
            org.json.JSONObject jobj = (org.json.JSONObject) res;
            if (jobj.has("type")) {
                // An application-level ping, answered with a pong frame through the command queue;
                // WebSocket ping frames are handled separately in onPing.
                if ("ping".equals(jobj.get("type"))) {
                    try {
                        JSONObject pong = new JSONObject().put("type", "pong");
                        queueRawSend(pong.toString());
                    } catch (JSONException ex) {
                        android.util.Log.v(LOG_TAG, "Exception sending message [" + ex.getMessage() + "]", ex);
                    }
                } else if ("queue".equals(jobj.get("type"))) {
                    // A queue frame grants an upload: auth and date become request headers, url is
                    // the PUT target and use names the local pending message.
                    if (jobj.has("auth") && jobj.has("date") && jobj.has("url") && jobj.has("use")) {
                        // rid is read though not part of the check above; a repeat triggers
                        // onRestart and the grant is ignored.
                        if (!rememberRid(jobj.getString("rid"))) {
                            host.onRestart();
                        } else {
                            String auth = jobj.getString("auth");
                            String date = jobj.getString("date");
                            String surl = jobj.getString("url");
                            String muid = jobj.getString("use");
                            CysatoMessage msg = store.getMessageByRid(muid);
                            if (msg != null) {
                                uploadAttachment(msg, surl, auth, date);
                            }
                        }
                    }
                } else if ("msg".equals(jobj.get("type"))) {
                    if (jobj.has("from") && jobj.has("body")) {
                        if (!rememberRid(jobj.getString("rid"))) {
                            host.onRestart();
                        } else {
                            // A received message, built with the same conversation key scheme as
                            // outgoing ones.
                            CysatoMessage chat = new CysatoMessage(appId, instanceId + "/" + sessionId);
                            chat.destination = "msg";
                            // A frame without "as" is treated as plain text.
                            if (jobj.has("as")) chat.body = jobj.getString("as");
                            else chat.body = "text";
                            chat.subtitle = jobj.getString("from");
                            chat.type = jobj.getString("rid");
                            chat.title = jobj.getString("sender");
                            chat.timestamp = null;
                            chat.uuid = deviceId;
                            // stamp is RFC 3339; when it is missing or fails to parse, the receive
                            // time is used.
                            if (jobj.has("stamp")) {
                                android.text.format.Time time = new android.text.format.Time();
                                if (time.parse3339(jobj.getString("stamp"))) {
                                    chat.timestamp = time.toMillis(true);
                                }
                            }
                            if (chat.timestamp == null)
                                chat.timestamp = java.lang.System.currentTimeMillis();
                            chat.retryCount = com.cysato.android.CysatoMessage.VALUE_ZERO;
                            // skipStore marks messages already saved or never stored (json,
                            // binary); thumbnailQueued leaves host.onMessage to
                            // ThumbnailDownloader, which calls it once the thumbnail download ends
                            // with 200 or 404.
                            boolean skipStore = false;
                            boolean thumbnailQueued = false;
                            if ("text".equals(chat.body)) {
                                chat.payload = jobj.getString("body");
                                chat.source = "delivered";
                            } else if ("image".equals(chat.body)) {
                                chat.payload = jobj.getString("body");
                                chat.source = "pending";
                                // An image frame missing any of these four fields is stored and
                                // shown as a pending image with no download URL.
                                if (jobj.has("url") && jobj.has("size") && jobj.has("thumb") && jobj.has("thumbsize")) {
                                    // image gets queued
                                    chat.addStringAttribute("url", jobj.getString("url"));
                                    chat.addLongAttribute("size", jobj.getLong("size"));
                                    chat.addStringAttribute("thumb", jobj.getString("thumb"));
                                    chat.addLongAttribute("thumbsize", jobj.getLong("thumbsize"));
                                    if (store != null) store.saveMessage(chat);
                                    downloadThumbnail(chat);
                                    skipStore = true;
                                    thumbnailQueued = true;
                                }
                            } else if ("audio".equals(chat.body)) {
                                chat.payload = jobj.getString("body");
                                chat.source = "pending";
                                // Shortens the duration: "00" fields are skipped and fractions
                                // cut. Example: "00:01:23.45" gives "01:23"; "00:00:07.2" gives
                                // "07", and the rule below makes it "00:07".
                                if (jobj.has("url") && jobj.has("size") && jobj.has("format") && jobj.has("duration")) {
                                    chat.addStringAttribute("url", jobj.getString("url"));
                                    chat.addLongAttribute("size", jobj.getLong("size"));
                                    chat.addStringAttribute("format", jobj.getString("format"));
                                    String[] vals = jobj.getString("duration").split(":");
                                    StringBuilder sb = new StringBuilder(10);
                                    for (int i = 0; i < vals.length; i++) {
                                        if (!"00".equals(vals[i])) {
                                            if (sb.length() > 0) sb.append(":");
                                            int dot = vals[i].indexOf(".");
                                            if (dot != -1)
                                                sb.append(vals[i].substring(0, dot));
                                            else
                                                sb.append(vals[i]);
                                        }
                                    }
                                    // Fewer than 3 characters means no minutes part survived, so
                                    // "00:" is put in front.
                                    if (sb.length() < 3)
                                        sb.insert(0, "00:");
                                    chat.addStringAttribute("duration", sb.toString());
                                }
                            } else if ("json".equals(chat.body)) {
                                // json and binary bodies are not stored; the whole frame goes into
                                // extraAttributes and listeners get the data through the command
                                // queue.
                                skipStore = true;
                                chat.extraAttributes = jobj;
                            } else if ("binary".equals(chat.body)) {
                                skipStore = true;
                                chat.extraAttributes = jobj;
                            }
                            if (!skipStore && (store != null)) {
                                store.saveMessage(chat);
                            }
                            // With no host attached, the message is buffered even when a thumbnail
                            // was queued; flushPendingEvents shows it later.
                            if (host != null) {
                                if (!thumbnailQueued)
                                    host.onMessage(chat);
                            } else {
                                pendingEvents.add(new PendingEvent(EVENT_QUEUED_MESSAGE, new Object[]{chat}));
                            }
                            // Listener notification is queued, so it runs on the command-loop
                            // thread after any sends already queued.
                            if ("json".equals(chat.body))
                                commandQueue.add(new Object[]{CMD_QUEUE_JSON_MESSAGE, chat, jobj.get("body")});
                            else if ("binary".equals(chat.body))
                                commandQueue.add(new Object[]{CMD_QUEUE_BINARY_MESSAGE, chat, com.cysato.android.websocket.FrameCodec.decode(chat.payload)});
                            else
                                commandQueue.add(new Object[]{CMD_QUEUE_MESSAGE, chat});
                        }
                    }
                } else if ("stat".equals(jobj.get("type"))) {
                    if (jobj.has("value")) {
                        java.lang.String st = jobj.getString("value");
                        // Connected: records the session id, sends the peer frame once, resends
                        // stored queued messages and this device's pending ones, then notifies the
                        // host. With connected now true, those resends go straight to the command
                        // queue instead of back into the store as queued.
                        if ("connected".equals(st)) {
                            connected =true;
                            connecting =false;
                            if (jobj.has("session")) sessionId = jobj.getString("session");
                            // The peer frame carries getPeerId and, when present, getToken;
                            // without a peer id nothing is sent, yet peerSent is already true, so
                            // a later connect does not try again.
                            if (!peerSent) {
                                peerSent = true;
                                java.lang.String token = host.getPeerId();
                                if (token != null) {
                                    try {
                                        JSONObject peer = new JSONObject();
                                        peer.put("type", "peer");
                                        peer.put("peer", token);
                                        token = host.getToken();
                                        if (token != null)
                                            peer.put("token", token);
                                        queueRawSend(peer.toString());
                                    } catch (JSONException ex) {
                                        android.util.Log.v(LOG_TAG, "Exception sending message [" + ex.getMessage() + "]", ex);
                                    }
                                }
                            }
                            // loadPendingMessages also flushes buffered events, so they reach the
                            // host before this onConnected call.
                            loadStoredMessages();
                            loadPendingMessages();
                            if (host != null) {
                                host.onConnected(instanceId, sessionId);
                            } else {
                                pendingEvents.add(new PendingEvent(EVENT_SESSION_CONNECTED, new Object[]{instanceId, sessionId}));
                            }
                        } else if ("operatoronline".equals(st)) {
                            operatorOnline = true;
                            if (host != null) {
                                host.onOperatorOnline();
                            } else {
                                pendingEvents.add(new PendingEvent(EVENT_OPERATOR_ONLINE));
                            }
                        } else if ("operatoroffline".equals(st)) {
                            operatorOnline = false;
                            if (host != null) {
                                host.onOperatorOffline();
                            } else {
                                pendingEvents.add(new PendingEvent(EVENT_OPERATOR_OFFLINE));
                            }
                        } else if ("boot".equals(st)) {
                            // boot only sets disabled; the socket stays open, but no later connect
                            // or retry is made.
                            disabled = true;
                        } else if ("reload".equals(st)) {
                            reloading = true;
                            // The reconnect waits the server's delay plus 10,000 ms:
                            // "delay":"5000" schedules MSG_RECONNECT after 15,000 ms. A missing or
                            // non-numeric delay throws and the frame is dropped with reloading
                            // already set.
                            if (handler != null) handler.sendEmptyMessageDelayed(MSG_RECONNECT, Integer.valueOf(jobj.getString("delay")).intValue() + 10000);
                        } else if ("done".equals(st)) {
                            host.onDone();
                        } else if ("idle".equals(st)) {
                            // idle: schedule the first quiet retry after 30 s, tell the host, then
                            // close; onClose sees idle and raises no alert.
                            idle = true;
                            retryDelay = IDLE_RETRY_DELAY_MS;
                            if (handler != null)
                                handler.sendEmptyMessageDelayed(MSG_RETRY_CONNECT, retryDelay);
                            if (host != null)
                                host.onIdle();
                            socket.close();
                        } else if ("unavailable".equals(st)) {
                            if (host != null)
                                host.onUnavailable();
                            // unavailable closes without scheduling any retry; idle is not set, so
                            // onClose also raises an alert.
                            socket.close();
                        } else if ("disabled".equals(st)) {
                            if (host != null) {
                                host.onDisabled();
                            }
                            disabled = true;
                            // disabled is set after onDisabled but before the close, so nothing
                            // reconnects afterwards.
                            socket.close();
                        } else if ("visible".equals(st)) {
                            if ((host != null) && jobj.has("peer") && jobj.has("name")) {
                                host.onVisible(jobj.getString("peer"), jobj.getString("name"));
                            }
                        } else if ("invisible".equals(st)) {
                            if ((host != null) && jobj.has("peer") && jobj.has("name")) {
                                host.onInvisible(jobj.getString("peer"), jobj.getString("name"));
                            }
                        } else if ("accepted".equals(st)) {
                            if ((host != null) && jobj.has("operator")) {
                                host.onAccepted(jobj.getString("operator"));
                            }
                        } else if ("typing".equals(st)) {
                            if ((host != null) && jobj.has("operator") && jobj.has("state")) {
                                host.onTyping(jobj.getBoolean("state"), jobj.getString("operator"));
                            }
                        }
                    }
                } else if ("url".equals(jobj.get("type"))) {
                    // A pushed URL: stored and shown like a message, then offered to other
                    // receivers through notifyUrl.
                    if (jobj.has("from") && jobj.has("body")) {
                        if (!rememberRid(jobj.getString("rid"))) {
                            host.onRestart();
                        } else {
                            CysatoMessage chat = new CysatoMessage(appId, instanceId + "/" + sessionId);
                            chat.destination = "msg";
                            chat.body = "url";
                            chat.payload = jobj.getString("body");
                            chat.subtitle = jobj.getString("from");
                            chat.type = jobj.getString("rid");
                            chat.title = jobj.getString("sender");
                            chat.timestamp = null;
                            chat.uuid = deviceId;
                            if (jobj.has("stamp")) {
                                android.text.format.Time time = new android.text.format.Time();
                                if (time.parse3339(jobj.getString("stamp"))) {
                                    chat.timestamp = time.toMillis(true);
                                }
                            }
                            if (chat.timestamp == null)
                                chat.timestamp = java.lang.System.currentTimeMillis();
                            chat.source = "delivered";
                            chat.retryCount = com.cysato.android.CysatoMessage.VALUE_ZERO;
                            // URL messages are stored only when a host is attached; a buffered one
                            // is later replayed to the host without being saved, and onUrlOpened
                            // is then called directly instead of through notifyUrl.
                            if (host != null) {
                                if (store != null) store.saveMessage(chat);
                                host.onMessage(chat);
                                notifyUrl(chat.payload);
                            } else {
                                pendingEvents.add(new PendingEvent(EVENT_URL, new Object[]{chat, chat.payload}));
                            }
                        }
                    }
                }
            }
        } catch (java.lang.Exception ex) {
        }
    }
    /**
     * Same frame as sendUserData with a numeric value.
     */
    void sendUserNumber(String name, Number value) {
        try {
            org.json.JSONObject jobj = new org.json.JSONObject();
            jobj.put("type", "update");
            jobj.put("category", "userdata");
            jobj.put("key", name);
            jobj.put("value", value);
            if (connected)
                queueRawSend(jobj.toString());
            else
                pendingEvents.add(new PendingEvent(EVENT_SEND_USER_DATA, new Object[]{jobj.toString()}));
        } catch (org.json.JSONException ex) {
            android.util.Log.v(LOG_TAG, "Exception sending message [" + ex.getMessage() + "]", ex);
        }
    }

    /**
     * Sent at once when connected; otherwise kept as a pending event, sent by the next flush,
     * which happens after a connected stat frame or in run() when already connected.
     */
    void sendUserData(java.lang.String name, java.lang.String value) {
        try {
            org.json.JSONObject jobj = new org.json.JSONObject();
            jobj.put("type", "update");
            jobj.put("category", "userdata");
            jobj.put("key", name);
            jobj.put("value", value);
            if (connected)
                queueRawSend(jobj.toString());
            else
                pendingEvents.add(new PendingEvent(EVENT_SEND_USER_DATA, new Object[]{jobj.toString()}));
        } catch (org.json.JSONException ex) {
            android.util.Log.v(LOG_TAG, "Exception sending message [" + ex.getMessage() + "]", ex);
        }
    }

    /**
     * Acts only while connected with a socket. With useWait a shutdown frame is sent and the loop
     * sleeps 500 ms before closing, giving the server time to read it; in both cases CLOSE comes
     * after any sends already queued.
     */
    public void disconnectGracefully(boolean useWait) {
        if ((socket != null) && connected) {
            if (useWait) {
                commandQueue.add(new String[]{CMD_SEND, "{\"type\":\"shutdown\"}"});
                commandQueue.add(new String[]{CMD_WAIT});
            }
            commandQueue.add(new String[]{CMD_CLOSE});
        }
    }

    /**
     * True whenever a socket object exists, whether or not it is open or connected.
     */
    public boolean isSocketOpen() {
        return (socket != null);
    }

    /**
     * Returns true only when the message was handed to the command queue. Connected: the frame is
     * queued and the message saved with retryCount ZERO. Suspended and not connected: delivery
     * failure is reported for a non-null extra and nothing is stored. Otherwise: saved with
     * retryCount ONE, for loadStoredMessages to resend after the next connect.
     */
    boolean deliverMessage(CysatoMessage msg) {
        boolean delivered = false;
        if (msg.uuid == null)
            msg.uuid = deviceId;
        if (connected) {
            // title marks the message as sent from this install; loadPendingMessages resends only
            // messages with this title.
            msg.title = generatedDeviceId;
            try {
                JSONObject jsmsg = new JSONObject();
                jsmsg.put("type", msg.destination);
                jsmsg.put("body", msg.payload);
                if (msg.errorMessage != null)
                    jsmsg.put("to", msg.errorMessage);
                // Attachments add "as"; while still pending the frame type becomes "queue", asking
                // the server for an upload grant instead of sending a chat message.
                if ("image".equals(msg.body) || "audio".equals(msg.body)) {
                    jsmsg.put("as", msg.body);
                    if ("pending".equals(msg.source)) {
                        jsmsg.put("type", "queue"); // pending attachments are sent as queue requests
                    }
                }
                java.lang.String jsonmsg = jsmsg.toString();
                queueSend(jsonmsg, msg);
                delivered = true;
            } catch (JSONException ex) {
                android.util.Log.v(LOG_TAG, "Exception sending message [" + ex.getMessage() + "]", ex);
            }
        } else if (isSuspended()) {
            if (msg.extra != null) {
                if (commandLoopRunning) {
                    commandQueue.add(new Object[]{CMD_DELIVERY_FAILED, msg.extra});
                } else {
                    notifyDeliveryFailed(msg.extra);
                }
            }
            // suspended sessions don't queue messages
            return false;
        }
        // ZERO means handed to the socket queue, ONE means still waiting for a connection.
        if (!delivered) {
            msg.retryCount = com.cysato.android.CysatoMessage.VALUE_ONE; // queued
        } else {
            msg.retryCount = com.cysato.android.CysatoMessage.VALUE_ZERO; // sent
        }
        if (store != null) {
            Long id = store.saveMessage(msg);
            // The id from the first save is kept in deliveredAt; later saves of the same object
            // leave it unchanged.
            if (msg.deliveredAt == null) {
                msg.deliveredAt = id;
            }
        }
        return delivered;
    }


    /**
     * A null order falls back to creation time, oldest first.
     */
    public android.database.Cursor queryMessages(java.lang.String sessid, java.lang.String order) {
        if (order == null)
            order = "_created ASC";
        return store.queryMessagesForUser(sessid, order);
    }

    /**
     * Only picks a free name; the file is not created. Files go under <external
     * storage>/<package>/cysato/Cysato Images. If <package> exists as a plain file,
     * "<package>.dir" is used instead.
     */
    java.io.File getImageFile(android.net.Uri uri) {
        String appname = host.getContext().getPackageName();
        java.io.File apppath = new java.io.File(android.os.Environment.getExternalStorageDirectory(), appname);
        if (!apppath.exists()) apppath.mkdir();
        else if (!apppath.isDirectory()) {
            apppath = new java.io.File(android.os.Environment.getExternalStorageDirectory(), appname + ".dir");
            apppath.mkdir();
        }
        apppath = new java.io.File(apppath, "cysato");
        if (!apppath.exists()) apppath.mkdir();
        apppath = new java.io.File(apppath, "Cysato Images");
        if (!apppath.exists()) apppath.mkdir();
        java.lang.String dname;
        // Locked because SimpleDateFormat is not safe to use from two threads at once.
        synchronized (dateFormat) {
            dname = dateFormat.format(new java.util.Date());
        }
        java.io.File output = new java.io.File(apppath, dname + ".jpg");
        int cnt = 0;
        // Collisions within one second get a counter: <stamp>.jpg, then <stamp>.1.jpg,
        // <stamp>.2.jpg and so on.
        while (output.exists()) {
            cnt++;
            output = new java.io.File(apppath, dname + "." + cnt + ".jpg");
        }
        return output;

    }

    /**
     * Same flow as sendImageMessage with body "audio": a pending message whose UUID id is its
     * payload, sent as a queue request while connected. The capture file is used as is, with no
     * copy and no thumbnail.
     */
    public void sendAudio(android.net.Uri uri, java.io.File captureFile) {
        CysatoMessage msg = new CysatoMessage(appId, instanceId + "/" + sessionId);
        msg.source = "pending";
        msg.subtitle = "Me";
        msg.type = UUID.randomUUID().toString();
        msg.timestamp = java.lang.System.currentTimeMillis();
        msg.retryCount = com.cysato.android.CysatoMessage.VALUE_ZERO;
        msg.destination = "msg";
        msg.body = "audio";
        msg.payload = msg.type; // the same as the message id
        msg.uuid = deviceId;
        msg.attributes = new org.json.JSONObject();
        try {
            msg.attributes.put("uri", uri.toString());
            msg.attributes.put("file", captureFile.getAbsolutePath());
        } catch (java.lang.Exception ex) {

        }
        java.lang.String token = host.getPeerId();
        if (token != null)
            msg.errorMessage = token;
        // queue the message
        deliverMessage(msg);
        if (host != null) host.onMessage(msg);

    }

    /**
     * Queued on the single executor, so it runs after any transfer already waiting there.
     */
    void downloadThumbnail(CysatoMessage msg) {
        executor.execute(new ThumbnailDownloader(msg));
    }

    /**
     * Downloads the small preview of a received image and records the outcome with the
     * thumbavailable or thumbunavailable marker; host.onMessage is called only after 200 or 404.
     */
    class ThumbnailDownloader implements Runnable {
        CysatoMessage msg;

        ThumbnailDownloader(CysatoMessage msg) {
            super();
            this.msg = msg;
        }

        @Override
        public void run() {
            String url = null;
            final MessageStore store = RemoteConnection.this.store;
            if ((store != null) && store.isDatabaseOpen()) {
                try {
                    java.io.File ofile = null;
                    if (msg.attributes.has("thumbfile")) {
                        ofile = new java.io.File(msg.attributes.getString("thumbfile"));
                    } else {
                        // Without a thumbfile attribute the preview gets a fresh path from the
                        // image directory, saved on the message before downloading.
                        ofile = getImageFile((android.net.Uri)null);
                        msg.addStringAttribute("thumbfile", ofile.getAbsolutePath());
                        if (!store.isDatabaseOpen()) return; // go no further, we've already closed the store
                        // refresh the database
                        store.saveMessage(msg);
                    }
                    Long len = null;
                    if (msg.attributes.has("thumbsize"))
                        len = msg.attributes.getLong("thumbsize");
                    if (msg.attributes.has("thumb"))
                        url = msg.attributes.getString("thumb");
                    // thumbsize must be present, though the download itself does not use it.
                    if ((url != null) && (ofile != null) && (len != null)) {
                        int rv = httpClient.downloadTo(url, new java.io.FileOutputStream(ofile));
                        if (rv == HttpURLConnection.HTTP_OK) {
                            // thumbavailable holds the fetch time in milliseconds;
                            // requestThumbnail treats either marker as done.
                            msg.addStringAttribute("thumbavailable", java.lang.String.valueOf(java.lang.System.currentTimeMillis()));
                            if (store.isDatabaseOpen()) {
                                store.saveMessage(msg);
                                host.onMessage(msg);
                            }
                        } else if (rv == HttpURLConnection.HTTP_NOT_FOUND) {
                            msg.addStringAttribute("thumbunavailable", "true");
                            if (store.isDatabaseOpen()) {
                                store.saveMessage(msg);
                                host.onMessage(msg);
                            }
                        }
                    }
                } catch (java.io.IOException e) {
                    android.util.Log.v("CysatoRemoteConnection", "Exception downloading thumb [" + e.getMessage() + "]", e);
                } catch (JSONException e) {
                    android.util.Log.v("CysatoRemoteConnection", "Exception downloading thumb [" + e.getMessage() + "]", e);
                }
            }

        }
    }


    /**
     * Same steps as recordSentImage for audio, without media-store registration; the new message's
     * payload is the upload URL and it shares the pending message's attributes object.
     */
    public void recordSentAudio(CysatoMessage pending, java.lang.String msgid, java.io.File ctrFile) {
        long time = java.lang.System.currentTimeMillis();
        try {
            pending.retryCount = CysatoMessage.VALUE_ONE;
            pending.source = "delivered";
            pending.destination = "queue";
            pending.attributes.put("delivered", time);
        } catch (java.lang.Exception ex) {

        }
        store.saveMessage(pending);
        CysatoMessage msg = new CysatoMessage(appId, instanceId + "/" + sessionId);
        msg.source = "delivered";
        msg.subtitle = "Me";
        msg.type = "_"; //this is only temporary
        msg.timestamp = time;
        msg.retryCount = com.cysato.android.CysatoMessage.VALUE_ZERO;
        msg.destination = "msg";
        msg.body = "audio";
        msg.payload = msgid;
        msg.uuid = deviceId;
        msg.attributes = pending.attributes;
        try {
            msg.attributes.put("origin", pending.type);
        } catch (java.lang.Exception ex) {

        }
        java.lang.String token = host.getPeerId();
        if (token != null)
            msg.errorMessage = token;
        // queue the message
        deliverMessage(msg);
        if (host != null)
            host.onMessage(msg);

    }

    /**
     * Same queuing rule as addDeliveryListener; unknown listeners are ignored.
     */
    public void removeDeliveryListener(DeliveryListener lsnr) {
        if (deliveryListeners.contains(lsnr)) {
            if (commandLoopRunning)
                commandQueue.add(new Object[]{CMD_REMOVE_DELIVERY_LISTENER, lsnr});
            else
                deliveryListeners.remove(lsnr);
        }
    }

    public void removeMessageListener(MessageListener lsnr) {
        if (messageListeners.contains(lsnr)) {
            if (commandLoopRunning)
                commandQueue.add(new Object[]{CMD_REMOVE_MESSAGE_LISTENER, lsnr});
            else
                messageListeners.remove(lsnr);
        }
    }

    /**
     * Skips unknown ids and messages whose thumbnail already succeeded or came back 404.
     */
    public void requestThumbnail(Long msgid) {
        CysatoMessage msg = store.getMessage(msgid);
        // don't re-download a thumbnail that was already fetched or is unavailable
        if ((msg!=null) && !msg.attributes.has("thumbavailable") && !msg.attributes.has("thumbunavailable")) {
            downloadThumbnail(msg);
        }
    }

    /**
     * Only affects deliverMessage while not connected.
     */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Same layout and collision rule as getImageFile, under "Cysato Audio" with ".3gpp" names.
     */
    java.io.File getAudioFile(android.net.Uri uri) {
        String appname = host.getContext().getPackageName();
        java.io.File apppath = new java.io.File(android.os.Environment.getExternalStorageDirectory(), appname);
        if (!apppath.exists()) apppath.mkdir();
        else if (!apppath.isDirectory()) {
            apppath = new java.io.File(android.os.Environment.getExternalStorageDirectory(), appname + ".dir");
            apppath.mkdir();
        }
        apppath = new java.io.File(apppath, "cysato");
        if (!apppath.exists()) apppath.mkdir();
        apppath = new java.io.File(apppath, "Cysato Audio");
        if (!apppath.exists()) apppath.mkdir();
        java.lang.String dname;
        synchronized (dateFormat) {
            dname = dateFormat.format(new java.util.Date());
        }
        java.io.File output = new java.io.File(apppath, dname + ".3gpp");
        int cnt = 0;
        while (output.exists()) {
            cnt++;
            // Same counter scheme as images: <stamp>.3gpp, <stamp>.1.3gpp, and so on.
            output = new java.io.File(apppath, dname + "." + cnt + ".3gpp");
        }
        return output;
    }

    /**
     * Sends text with no peer recipient. extra ties the message to DeliveryListener callbacks:
     * onDelivered after the socket send, or onDeliveryFailed at once when suspended and not
     * connected. When neither connected nor suspended, it is stored as queued and neither callback
     * fires now.
     */
    public void sendTextWithFailure(String text, String extra) {
        CysatoMessage message = new CysatoMessage(appId, instanceId + "/" + sessionId);
        message.destination = "msg";
        message.body = "text";
        message.source = "delivered";
        message.payload = text;
        message.subtitle = "Me";
        message.type = "_"; //this is only temporary
        message.timestamp = System.currentTimeMillis();
        message.retryCount = com.cysato.android.CysatoMessage.VALUE_ZERO;
        message.extra = extra;
        message.uuid = deviceId;
        deliverMessage(message);
    }

    public boolean isConnecting() {
        return connecting;
    }

    public android.database.Cursor queryChat(java.lang.String sessid) {
        return queryMessages(sessid, null);
    }

    /**
     * Closes an open socket first, then runs the connect step; both go through the single
     * executor, so the close always finishes before run() starts and run() then builds a new
     * socket because closeTask left it null.
     */
    public void start2() {
        if (executor.isShutdown()) {
            executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        }
        if ((socket != null) && socket.isOpen()) {
            executor.execute(closeTask);
        }
        executor.execute(this);
    }

    /**
     * recipient is sent as "to"; the result is true only when the frame was queued for the socket.
     */
    public boolean sendTextTo(String recipient, String text) {
        CysatoMessage message = new CysatoMessage(appId, instanceId + "/" + sessionId);
        message.destination = "msg";
        message.body = "text";
        message.source = "delivered";
        message.payload = text;
        message.subtitle = "Me";
        message.errorMessage = recipient;
        message.type = "_"; //this is only temporary
        message.timestamp = System.currentTimeMillis();
        message.retryCount = com.cysato.android.CysatoMessage.VALUE_ZERO;
        message.uuid = deviceId;
        return deliverMessage(message);
    }

    /**
     * Returns null after shutdown() has dropped the store.
     */
    public android.database.Cursor queryRecent(String sortOrder) {
        if (sortOrder == null) sortOrder = "_created ASC";
        return (store==null) ? null : store.queryMessagesForDevice(sortOrder);
    }

    /**
     * Null keys or values are ignored; values take effect on the next connect.
     */
    public void setCustomData(String key, String value) {
        if ((key != null) && (value != null)) {
            if (customData == null) {
                customData = new org.json.JSONObject();
            }
            try {
                customData.put(key, value);
            } catch (org.json.JSONException ex) {
            }
        }
    }

    public void disconnect() {
        disconnectGracefully(false);
    }

    /**
     * Unlike sendUserData, a session-data update made while not connected is dropped, not
     * buffered.
     */
    void sendSessionData(java.lang.String name, java.lang.String value) {
        try {
            org.json.JSONObject jobj = new org.json.JSONObject();
            jobj.put("type", "update");
            jobj.put("category", "sessiondata");
            jobj.put("key", name);
            jobj.put("value", value);
            if (connected)
                queueRawSend(jobj.toString());
        } catch (org.json.JSONException ex) {
            android.util.Log.v(LOG_TAG, "Exception sending indicator [" + ex.getMessage() + "]", ex);
        }
    }

    /**
     * Returns false when no host is attached; otherwise addresses the host's peer, if any, and
     * returns deliverMessage's result.
     */
    public boolean sendTextToPeer(String text) {
        boolean sent;
        if (host == null) {
            sent = false;
        } else {
            CysatoMessage message = new CysatoMessage(appId, instanceId + "/" + sessionId);
            message.destination = "msg";
            message.body = "text";
            message.source = "delivered";
            message.payload = text;
            message.subtitle = "Me";
            message.type = "_"; //this is only temporary
            message.timestamp = System.currentTimeMillis();
            message.retryCount = com.cysato.android.CysatoMessage.VALUE_ZERO;
            message.uuid = deviceId;
            java.lang.String token = host.getPeerId();
            if (token != null)
                message.errorMessage = token;
            sent = deliverMessage(message);
        }
        return sent;
    }

    /**
     * Thread that asks the pending endpoint about one device. onProgress gets the count whenever
     * the reply has "count", even 0; onFinished is called only when it has none, which includes
     * every error.
     */
    static class PendingChecker extends java.lang.Thread {
        java.lang.String appId;
        java.lang.String deviceId;
        ProgressListener callback;
        android.content.Context context;

        PendingChecker(android.content.Context context, final java.lang.String appid, final java.lang.String devid, ProgressListener listener) {
            super();
            this.callback = listener;
            this.context = context;
            this.appId = appid;
            this.deviceId = devid;
        }

        @Override
        public void run() {
            // fetch the pending messages
            MessageStore store = null;
            boolean nonZero = false;
            try {
                store = new MessageStore(context, appId);
                store.open();
                org.json.JSONObject pobj = fetchPending(store, appId, deviceId, false);
                if ((pobj != null) && pobj.has("count")) {
                    nonZero = true;
                    if (callback != null) callback.onProgress(pobj.getInt("count"));
                }
            } catch (java.lang.Exception e) {
                android.util.Log.e(LOG_TAG, "Exception checking pending messages [" + e.getMessage() + "]", e);
            } finally {
                // Close failures are ignored so the callback still runs.
                if (store != null) try { store.close(); } catch (java.lang.Exception e2) { }
            }
            if (!nonZero && (callback != null)) callback.onFinished();
            // Drops the references so a finished thread does not keep the context or listener
            // alive.
            context = null;
            callback = null;
        }

    }
    /**
     * Persists the path of a capture in progress in the store, so it can be read back with
     * getCaptureFile.
     */
    public void setCaptureFile(java.lang.String capturePath) {
        store.addProperty("capturefile", capturePath);
    }

    /**
     * Replays buffered events in arrival order once a host is attached. Userdata updates go back
     * into the command queue rather than to the host; events whose args are null (operator online
     * and offline) use none.
     */
    void flushPendingEvents() {
        if ((host != null) && (pendingEvents.size() > 0)) {
            // flush the event queue
            do {
                PendingEvent evt = pendingEvents.remove(0);
                switch(evt.type) {
                    case EVENT_QUEUED_MESSAGE:
                        host.onMessage((CysatoMessage)evt.args[0]);
                        break;
                    case EVENT_SESSION_CONNECTED:
                        host.onConnected((String)evt.args[0], (String)evt.args[1]);
                        break;
                    case EVENT_OPERATOR_ONLINE:
                        host.onOperatorOnline();
                        break;
                    case EVENT_OPERATOR_OFFLINE:
                        host.onOperatorOffline();
                        break;
                    case EVENT_URL:
                        host.onMessage((CysatoMessage)evt.args[0]);
                        host.onUrlOpened((String)evt.args[1].toString());
                        break;
                    case EVENT_ALERT:
                        host.onAlert((Integer)evt.args[0], (String)evt.args[1].toString(), (Boolean)evt.args[2]);
                        break;
                    case EVENT_ALERT_CLEARED:
                        host.onAlertCleared((Integer)evt.args[0], (String)evt.args[1].toString(), (Boolean)evt.args[2]);
                        break;
                    case EVENT_EXCEPTION:
                        host.onError((Exception)evt.args[0]);
                        break;
                    case EVENT_SEND_USER_DATA:
                        queueRawSend(evt.args[0].toString());
                        break;
                }
            } while (pendingEvents.size() > 0);
        }
    }

    /**
     * Uses generatedDeviceId and the context field; results go to pendingCallback, which may start
     * a new session.
     */
    void checkPendingMessages(java.lang.String appid) {
        PendingChecker checker = new PendingChecker(context, appid, generatedDeviceId, pendingCallback);
        checker.start();

    }

    /**
     * Sends an ordered broadcast limited to this package. The final receiver checks the result
     * code: it starts at 0, so unless some receiver set RESULT_OK the host's onUrlOpened is called
     * as the fallback.
     */
    void notifyUrl(final java.lang.String url) {
        if (host != null) {
            android.content.Intent intent = new android.content.Intent();
            intent.setPackage(host.getContext().getPackageName());
            intent.setAction(URL_NOTIFICATION_ACTION);
            intent.putExtra(URL_EXTRA, url);
            host.getContext().sendOrderedBroadcast(intent, null, new android.content.BroadcastReceiver() {

                @Override
                public void onReceive(android.content.Context receiverContext, android.content.Intent resultIntent) {
                    // Runs on the main thread at the end of the broadcast, after every receiver
                    // had its turn.
                    if (getResultCode() != android.app.Activity.RESULT_OK) {
                        // no-one handled it
                        if (host != null) {
                            host.onUrlOpened(url);
                        }
                    }
                }
            }, null, 0, null, null);
        }
    }

    public boolean isOperatorOnline() {
        return this.operatorOnline;
    }

    /**
     * A null key or one not present is ignored; the change applies on the next connect.
     */
    public void removeCustomData(String key) {
        if (key != null) {
            if ((customData != null) && (customData.has(key))) {
                customData.remove(key);
            }
        }
    }


    public boolean isClosed() {
        return closed;
    }

    /**
     * Detaches without touching the socket, executor or command loop, and only MSG_RETRY_CONNECT
     * messages are removed. attachHost can revive the object; release() is the call that shuts the
     * executor.
     */
    public void shutdown() {
        closed=true;
        unregisterUpdateReceiver();
        host=null;
        if (store!=null) {
            store.close();
            store=null;
        }
        if (handler!=null) {
            handler.removeMessages(MSG_RETRY_CONNECT);
            handler=null;
        }

    }

    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * Wraps the upload file so the host can read progress while the upload reads it;
     * FilterInputStream.read(byte[]) calls the three-argument read, so those bytes are counted
     * once.
     */
    class ByteCountingInputStream extends java.io.FilterInputStream implements TransferProgress {
        private long bytesRead;
        private long totalBytes;

        public ByteCountingInputStream(
                InputStream in,
                long totalBytes) {
            super(in);
            this.bytesRead = 0L;
            this.totalBytes = totalBytes;
        }

        @Override
        public long getBytesTransferred() {
            return this.bytesRead;
        }

        @Override
        public long getTotalBytes() {
            return this.totalBytes;
        }

        @Override
        public int read() throws IOException {
            int data = super.read();
            // only count bytes that were actually read
            bytesRead += (data >= 0) ? 1L : 0L;
            return data;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            // super.read(b, off, len) returns -1 on EOF
            bytesRead += (read >= 0) ? (long) read : 0L;
            return read;
        }
    }

    /**
     * Counting wrapper for downloads. write(byte[]) and the three-argument write call the inner
     * stream directly instead of the OutputStream defaults, which would go byte by byte through
     * write(int); each byte is therefore counted once.
     */
    class ByteCountingOutputStream extends java.io.OutputStream implements TransferProgress {
        private final java.io.OutputStream out;
        private long bytesWritten;
        private long totalBytes;

        public ByteCountingOutputStream(OutputStream out, Long totalBytes) {
            super();
            assert out != null;
            this.out = out;
            this.bytesWritten = 0L;
            this.totalBytes = totalBytes;
        }

        @Override
        public long getBytesTransferred() {
            // this bytesWritten field could overflow but it would take an extremely long connection to do so
            if ((bytesWritten < 0) || (bytesWritten > Long.MAX_VALUE)) {
                throw new IllegalStateException("out bytes exceeds Long.MAX_VALUE: " + bytesWritten);
            }
            return bytesWritten;
        }

        @Override
        public long getTotalBytes() {
            return this.totalBytes;
        }

        public void resetBytesWritten() {
            bytesWritten = 0L;
        }

        @Override
        public void close() throws IOException {
            this.out.close();
        }

        @Override
        public void flush() throws IOException {
            this.out.flush();
        }

        @Override
        public void write(int b) throws IOException {
            bytesWritten++;
            this.out.write(b);
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            bytesWritten += buffer.length;
            this.out.write(buffer);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            bytesWritten += length;
            this.out.write(buffer, offset, length);
        }
    }

    /**
     * A deferred host callback: type is one of the EVENT_* kinds and args holds its arguments in
     * call order.
     */
    class PendingEvent {
        int type;
        Object[] args;

        PendingEvent(int type) {
            this(type, null);
        }

        PendingEvent(int type, Object[] args) {
            this.type = type;
            this.args = args;
        }
    }

    /**
     * Runs on the main looper. MSG_RECONNECT only calls start2, which hands the work to the
     * executor; MSG_RETRY_CONNECT reschedules itself and checks the server for pending messages.
     */
    class ReconnectHandler extends Handler {
        ReconnectHandler(android.content.Context context) {
            super(context.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_RECONNECT:
                    start2();
                    break;
                case MSG_RETRY_CONNECT:
                    // Polls only while nothing else is connecting or connected and the object is
                    // attached; once any condition fails, the timer is not rescheduled and stops.
                    if (!disabled && !connecting && !connected && !closed && (host!=null) && (context != null)) {
                        // let's back off a little
                        if (retryDelay == IDLE_RETRY_DELAY_MS)
                            retryDelay = MAX_RETRY_DELAY_MS;
                        else if (retryDelay<30*MAX_RETRY_DELAY_MS)
                            retryDelay += MAX_RETRY_DELAY_MS;
                        handler.sendEmptyMessageDelayed(MSG_RETRY_CONNECT, retryDelay);
                        // If the reply reports a count above 0, pendingCallback calls start2 and a
                        // full session is opened.
                        checkPendingMessages(host.getAppId());
                    }
            }

        }
    }

    public boolean hasStoragePermission() {
        return storagePermitted;
    }

    /**
     * Forwards every matching broadcast to handleUpdateIntent on the main thread.
     */
    class UpdateReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            handleUpdateIntent(intent);
        }

    }
    /**
     * Polled by the host for transfer progress; both counts are in bytes.
     */
    public interface TransferProgress {

        long getBytesTransferred();

        long getTotalBytes();
    }


    /**
     * Reads the per-install id from the store and creates and persists a random UUID the first
     * time, so the store must be open first.
     */
    void loadDeviceId() {
        generatedDeviceId = store.getProperty("com.cysato.android.KEY_DEVICEID");
        if (generatedDeviceId == null) {
            generatedDeviceId = UUID.randomUUID().toString(); // this is a valid UUID
            store.addProperty("com.cysato.android.KEY_DEVICEID", generatedDeviceId);
        }
    }

    /**
     * Final teardown: unregisters the receiver, stops the executor from taking new jobs and closes
     * the store; start2 creates a new executor if called afterwards.
     */
    public void release() {
        unregisterUpdateReceiver();
        executor.shutdown();
        if (store != null) {
            store.close();
        }
    }

    public android.database.Cursor queryAll() {
        return queryRecent(null);
    }


    /**
     * Resends every message the store reports as queued through deliverMessage; while connected
     * they are sent and saved again with retryCount ZERO.
     */
    void loadStoredMessages() {
        if ((store != null) && store.isDatabaseOpen()) {
            android.database.Cursor cur = store.queryQueuedMessages();
            if (cur != null) {
                if (cur.moveToFirst()) do {
                    CysatoMessage msg = MessageStore.readMessage(cur);
                    // now try to deliver this
                    deliverMessage(msg);
                } while (cur.moveToNext());
                cur.close();
            }
        }
    }

    /**
     * Resends pending messages whose title matches this install's id, then flushes buffered host
     * events.
     */
    void loadPendingMessages() {
        if ((store != null) && store.isDatabaseOpen()) {
            // resend the pending messages that came from this device
            android.database.Cursor cur = store.queryPendingMessages();
            if (cur != null) {
                if (cur.moveToFirst()) do {
                    CysatoMessage msg = MessageStore.readMessage(cur);
                    if (generatedDeviceId.equals(msg.title))
                        deliverMessage(msg);
                } while (cur.moveToNext());
                cur.close();
            }
            flushPendingEvents();
        }
    }

    /**
     * Returns a free file path inside the image directory, not the directory itself; the
     * directories are created along the way.
     */
    public java.io.File getImageDirectory() {
        return getImageFile((android.net.Uri)null);
    }

    /**
     * Returns the per-install id even when the host overrides deviceId for messages.
     */
    public java.lang.String getDeviceId() {
        return generatedDeviceId;
    }

    public java.lang.String getCaptureFile() {
        return store.getProperty("capturefile");
    }
    public java.io.File getAudioDirectory() {
        return getAudioFile((android.net.Uri)null);
    }

    /**
     * Clears commands left from a previous socket, so anything queued before the socket opened is
     * dropped; each call starts a new thread.
     */
    void startCommandLoop() {
        commandLoopEnabled = true;
        commandQueue.clear();
        java.lang.Thread t = new java.lang.Thread(commandLoop);
        t.start();
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void clearCaptureFile() {
        store.deleteProperty("capturefile");
    }

    /**
     * Takes one command at a time and sleeps 100 ms when the queue is empty. It ends when onClose
     * clears commandLoopEnabled, then empties the queue and clears commandLoopRunning. Per command
     * only WebSocketException is caught and logged.
     */
    private Runnable commandLoop = new Runnable() {
        @Override
        public void run() {
            commandLoopRunning = true;
            java.lang.Object[] cmd;
            while (commandLoopEnabled) {
                if ((cmd = commandQueue.poll()) != null) {
                    try {
                        // CLOSE does not clear the loop's flag itself; the loop ends when the
                        // close reaches onClose.
                        if (CMD_CLOSE == cmd[0]) {
                            socket.close();
                        } else if (CMD_WAIT == cmd[0]) {
                            try {
                                java.lang.Thread.sleep(500);
                            } catch (java.lang.InterruptedException ex) {
                                // do nothing
                            }
                        } else if (CMD_SEND == cmd[0]) {
                            socket.send(java.lang.String.valueOf(cmd[1]));
                            // Only three-element commands from queueSend carry a message; raw
                            // frames skip these callbacks.
                            if ((cmd.length == 3) && com.cysato.android.CysatoMessage.class.isInstance(cmd[2])) {
                                com.cysato.android.CysatoMessage msg = (com.cysato.android.CysatoMessage) cmd[2];
                                host.onMessageSent(msg);
                                if (msg.extra != null) {
                                    notifyDelivered(msg.extra);
                                }
                            }
                        } else if (CMD_ADD_DELIVERY_LISTENER == cmd[0]) {
                            deliveryListeners.add((DeliveryListener) cmd[1]);
                        } else if (CMD_REMOVE_DELIVERY_LISTENER == cmd[0]) {
                            deliveryListeners.remove((DeliveryListener) cmd[1]);
                        } else if (CMD_DELIVERY_FAILED == cmd[0]) {
                            notifyDeliveryFailed(java.lang.String.valueOf(cmd[1]));
                        } else if (CMD_ADD_MESSAGE_LISTENER == cmd[0]) {
                            messageListeners.add((MessageListener) cmd[1]);
                        } else if (CMD_REMOVE_MESSAGE_LISTENER == cmd[0]) {
                            messageListeners.remove((MessageListener) cmd[1]);
                        } else if (CMD_QUEUE_MESSAGE == cmd[0]) {
                            notifyMessageReceived((CysatoMessage) cmd[1]);
                        } else if (CMD_QUEUE_JSON_MESSAGE == cmd[0]) {
                            notifyJsonMessage((CysatoMessage) cmd[1], cmd[2]);
                        } else if (CMD_QUEUE_BINARY_MESSAGE == cmd[0]) {
                            notifyBinaryMessage((CysatoMessage)cmd[1], (byte[])cmd[2]);
                        }
                    } catch (com.cysato.android.websocket.WebSocketException ex) {
                        android.util.Log.v(LOG_TAG, "Exception sending message [" + ex.getMessage() + "]", ex);
                    }
                } else {
                    try {
                        java.lang.Thread.sleep(100);
                    } catch (java.lang.InterruptedException ex) {
                        // do nothing
                    }
                }
            }
            commandQueue.clear();
            commandLoopRunning = false;
        }
    };

    public org.json.JSONObject getDefaults() {
        return defaults;
    }

    public org.json.JSONArray getSettings() {
        return settings;
    }

    /**
     * The connect step. Already connected and not reloading: only buffered events are flushed.
     * Disabled: only onDisabled. Otherwise it posts the connect request, stores auth, gateway,
     * defaults and settings, tells the host the session is ready and opens the socket; connected
     * becomes true later, when the server's connected stat frame arrives.
     */
    @Override
    public void run() {
        if (connected && !reloading) {
            // we're already connected
            flushPendingEvents();
        } else if (disabled) {
            host.onDisabled();
        } else {
            if (reloading) {
                reloading = false;
                // A reload forces a new socket object even if the old one is still set.
                socket = null;
            }
            connected =false;
            connecting =true;

            try {
                // With no host attached, waits 5 s once for attachHost; if still none, the attempt
                // ends with connecting left set.
                if (host==null) {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {

                    }
                }
                if (host != null) {
                    java.lang.StringBuilder content = new java.lang.StringBuilder(300);
                    content.append("appid=").append(URLEncoder.encode(host.getAppId()));
                    content.append("&deviceid=").append(URLEncoder.encode(generatedDeviceId));
                    content.append("&platform=").append(URLEncoder.encode(host.getPlatform()));
                    content.append("&version=").append(URLEncoder.encode(host.getVersion()));

                    org.json.JSONObject o = host.getUserData();
                    if (o == null)
                        o = new org.json.JSONObject();
                    // Custom data is sent as a single JSON string under com.cysato.custom, not as
                    // a nested object.
                    if (customData != null) {
                        o.put("com.cysato.custom", customData.toString());
                    }
                    addDeviceInfo(host.getContext(), o);
                    // A caller-supplied com.cysato.deviceid replaces deviceId on messages. The
                    // connect request itself always sends generatedDeviceId.
                    if ((o != null) && o.has("com.cysato.deviceid")) {
                        deviceId = o.getString("com.cysato.deviceid");
                    } else {
                        deviceId = generatedDeviceId;
                    }
                    // String.valueOf gives the JSON text of the user data, including device info
                    // and custom data.
                    content.append("&userdata=").append(URLEncoder.encode(String.valueOf(o)));
                    if (group != null)
                        content.append("&group=").append(URLEncoder.encode(group));
                    // request the session authorization and gateway
                    java.lang.String rval = httpClient.post("https://connect.cysato.com/connect/client/2", content.toString());
                    if (rval != null) {
                        java.lang.Object obj = new org.json.JSONTokener(rval).nextValue();
                        org.json.JSONObject jobj = (org.json.JSONObject) obj;
                        // auth means the session is granted; err carries the refusal reason
                        // instead.
                        if (jobj.has("auth")) {
                            authToken = jobj.getString("auth");
                            if (jobj.has("gateway")) {
                                try {
                                    gatewayUri = new java.net.URI(jobj.getString("gateway"));
                                } catch (java.net.URISyntaxException e) {
                                    android.util.Log.v(LOG_TAG, "wss://connect.cysato.com/link/client/2 is not a valid WebSocket URI");
                                }

                            }
                            settings = new org.json.JSONArray();
                            if (jobj.has("defaults")) {
                                defaults = jobj.getJSONObject("defaults");
                                if (defaults.has("settings")) {
                                    // settings arrives as a JSON array encoded inside a string, so
                                    // it is parsed a second time; a value that is not an array
                                    // fails the cast and ends the attempt through the catch below.
                                    Object s = new org.json.JSONTokener(defaults.getString("settings")).nextValue();
                                    settings = (org.json.JSONArray) s;
                                }
                            } else {
                                defaults = new org.json.JSONObject();
                            }
                            host.onSessionReady();
                            // we are ready to activate the connection
                            if (socket == null) {
                                socket = new com.cysato.android.websocket.WebSocketClient(gatewayUri);
                                socket.setListener(connectionListener);
                            }
                            connect();
                        } else if (jobj.has("err")) {
                            if ("disabled".equals(jobj.getString("err"))) {
                                host.onDisabled();
                                disabled = true;
                            } else if ("connectionerror".equals(jobj.getString("err"))) {
                                host.onConnectionError();
                            } else {
                                host.onUnavailable();
                            }
                        }
                    } else {
                        // no response from the server
                        host.onError(null);
                    }
                }
            } catch (Exception e) {
                // Reports the failure to the host, or buffers it while none is attached, then logs
                // each nested cause.
                android.util.Log.v(LOG_TAG, "Exception opening chat session:" + e.getMessage() + "[" + (e.getCause()) + "]", e);
                if (host != null) {
                    host.onError(e);
                } else {
                    pendingEvents.add(new PendingEvent(EVENT_EXCEPTION, new Object[]{e}));
                }
                Throwable cause = e.getCause();
                while (cause != null) {
                    android.util.Log.v(LOG_TAG, "Exception opening chat session:" + cause.getMessage(), cause);
                    if (cause.getCause() == null) break;
                    cause = cause.getCause();
                }
            }
        }
    }

    /**
     * Does nothing when disabled, without a socket or already connected; a connect failure is only
     * logged.
     */
    void connect() {
        if (!disabled && (socket!=null) && !connected) {
            try {
                socket.connect();
            } catch (com.cysato.android.websocket.WebSocketException ex) {
                android.util.Log.v(LOG_TAG, "Exception connecting [" + ex.getMessage() + "]", ex);
            }
        }
    }

    /**
     * Socket callbacks. onOpen starts the command loop and queues init with the one-use auth
     * token; incoming text goes to handleServerMessage; onClose resets the session flags and stops
     * the loop.
     */
    private com.cysato.android.websocket.WebSocketListener connectionListener = new com.cysato.android.websocket.WebSocketListener() {
        @Override
        public void onOpen() {
            // start the command queue
            startCommandLoop();
            // now send INIT
            sendInit();
        }

        @Override
        public void onText(com.cysato.android.websocket.WebSocketFrame frame) {
            handleServerMessage(frame.getText());
        }

        @Override
        public void onClose() {
            // idle and reloading closes are planned, so only other closes raise an alert.
            if (!idle && !reloading) {
                dispatchAlert(0, "unknown", true);
            }
            idle=false;
            connecting=false;
            connected=false;
            commandLoopEnabled=false;
        }

        @Override
        public void onPing(com.cysato.android.websocket.WebSocketFrame frame) {
            // Sends the ping's payload back on the same socket.
            try {
                socket.send(frame.getPayload());
            } catch (com.cysato.android.websocket.WebSocketException ex) {
                android.util.Log.v(LOG_TAG, "Exception sending pong [" + ex.getMessage() + "]", ex);
            }
        }

        @Override
        public void onPong(com.cysato.android.websocket.WebSocketFrame frame) {
        }
    };

    /**
     * Queued after startCommandLoop has cleared the queue, so init is the first frame sent on a
     * new socket.
     */
    void sendInit() {
        try {
            org.json.JSONObject msg = new org.json.JSONObject();
            msg.put("type", "init");
            msg.put("auth", authToken);
            authToken=null;

            queueRawSend(msg.toString());
        } catch (org.json.JSONException ex) {
            android.util.Log.v(LOG_TAG, "Exception initializing connection [" + ex.getMessage() + "]", ex);
        }
    }

    /**
     * Submitted by start2 before run(); clears socket so run() builds a fresh client with the
     * current gatewayUri.
     */
    Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            if ((socket != null) && socket.isOpen()) {
                try {
                    socket.close();
                } catch (com.cysato.android.websocket.WebSocketException ignored) { }
                socket = null;
            }
        }
    };

    /**
     * Receives PendingChecker results from the retry handler's polls and opens a session only when
     * messages are waiting.
     */
    private ProgressListener pendingCallback = new ProgressListener() {
        @Override
        public void onProgress(int i) {
            // if we have pending messages and we're not connected; start2 asks for a fresh auth,
            // the last one was used up by the previous init
            if ((i>0) && !disabled && !connecting && !connected && !closed && (host != null)) {
                start2();
            }
        }

        @Override
        public void onFinished() {
            // do nothing
        }
    };
}
