/*
 * Opens the chat activity CysatoCore under Robolectric against a ChatServer restarted for every
 * test, and checks messaging, media, presence, peer chat, pushes and the session lifecycle as a
 * user and operator would see them. Each test opens its screen through open, which keeps the
 * ActivityController in a field so tearDown can pause, stop and destroy it before the server
 * stops. Helpers read the message list back as trimmed text rows or as visible row buttons, and
 * find dialogs through the latest ShadowDialog. Network results arrive on other threads, so checks
 * poll with waitFor instead of asserting right away.
 */
package com.cysato.android;

import static co.quadano.Harness.find;
import static co.quadano.Harness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.quadano.Harness;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import server.chat.ChatServer;

/** The chat screen (CysatoCore) as a host app opens it, against the chat service replacement. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    private static final String APP = "shareg-support";
    /**
     * Set only by open, so tearDown closes the last screen opened through it; screens built
     * directly, like the second screen in chatsWithAPeer, are closed by their own test, and a null
     * value means there is nothing to close.
     */
    private ActivityController<CysatoCore> controller;

    @Before
    public void setUp() throws Exception {
        ChatServer.start();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // The screen is torn down before the server stops, so its pause, stop and destroy run
            // while the server is still up.
            controller.pause().stop().destroy();
        }
        ChatServer.stop();
    }

    /**
     * setup runs create, start and resume; an enabled Send button is taken as a connected screen,
     * so every test begins from that state and then reads the user id the server assigned.
     */
    private CysatoCore open(Intent intent) {
        controller = Robolectric.buildActivity(CysatoCore.class, intent).setup();
        CysatoCore chat = controller.get();
        waitFor(() -> find(chat.getListView().getRootView(), Button.class, "Send").isEnabled());
        return chat;
    }

    private static Intent chatIntent() {
        // Every screen needs the app id extra; tests add name, device id, peer or notice extras on
        // top of it.
        return new Intent(RuntimeEnvironment.getApplication(), CysatoCore.class).putExtra(CysatoCore.APPID_KEY, APP);
    }

    /** The texts of the message list's rows, each row's text views joined. */
    private static List<String> rows(CysatoCore chat) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = chat.getListAdapter();
        // A null adapter, as before the first message, gives an empty list instead of an
        // exception.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add(text(adapter.getView(i, null, chat.getListView())).trim());
        }
        return out;
    }

    /**
     * Unlike ChatCallsTest's text, this counts only visible TextViews, so hidden labels in a row
     * cannot make hasRow match; each text ends in a space, which rows trims off the end.
     */
    private static String text(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /**
     * Types into the first EditText and clicks Send, the same path a user takes, so the screen's
     * own send logic runs.
     */
    private static void send(CysatoCore chat, String text) {
        View root = chat.getListView().getRootView();
        find(root, EditText.class, null).setText(text);
        find(root, Button.class, "Send").performClick();
    }

    @Test
    public void opensTheChatSendsAndReceives() {
        // The settings value is a JSON string nested inside the JSON and holds a list of key-value
        // pairs; here it supplies the title, and messages supplies the greeting.
        ChatServer.setDefaults(APP, "{\"messages\":{\"greeting\":\"Hi from ShareG\"},\"settings\":\"[[\\\"title\\\",\\\"ShareG help\\\"]]\"}");
        ChatServer.setOperatorOnline(APP, true);
        CysatoCore chat = open(chatIntent().putExtra(CysatoCore.NAME_KEY, "Dana"));
        View root = chat.getListView().getRootView();
        // Opening the screen registered one user, so the only user under APP is the one this
        // screen uses.
        String user = ChatServer.users(APP).get(0);
        assertEquals("Dana", ChatServer.userData(APP, user).get("com.cysato.name").getAsString());
        waitFor(() -> find(root, TextView.class, "Hi from ShareG") != null && "ShareG help".equals(chat.getTitle().toString()));

        send(chat, "My data share stopped");
        waitFor(() -> ChatServer.conversation(APP, user).size() == 1);
        assertEquals("My data share stopped", ChatServer.conversation(APP, user).get(0).get("body").getAsString());

        ChatServer.reply(APP, user, "Ann", "Let me check that for you");
        // Rows carry a sender prefix: the operator's name for replies and "Me" for the user's own
        // message.
        waitFor(() -> hasRow(chat, "Ann: Let me check that for you") && hasRow(chat, "Me: My data share stopped"));
    }

    @Test
    public void sendsAPictureFromTheGallery() throws Exception {
        // A gallery activity is registered for GET_CONTENT image requests and a camera feature is
        // declared, so the first menu choice opens a dialog whose first entry leads to the gallery
        // pick.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery.app";
        gallery.activityInfo.name = "gallery.app.Pick";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        CysatoCore chat = open(chatIntent());
        String user = ChatServer.users(APP).get(0);
        File picture = File.createTempFile("picture", ".jpg");
        // A 300 by 200 JPEG whose bytes are kept, so they can be compared with what reaches the
        // server.
        byte[] jpeg = jpeg(300, 200);
        Files.write(picture.toPath(), jpeg);

        shadowOf(chat).clickMenuItem(ActionBarHelper.FIRST_CHOICE_ID); // "Picture"
        find(dialog(), ListView.class, null).performItemClick(null, 0, 0);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Delivering RESULT_OK with a file Uri completes the pick as a gallery app would, and the
        // upload starts from that result.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        waitFor(() -> ChatServer.conversation(APP, user).size() == 1);
        JsonObject sent = ChatServer.conversation(APP, user).get(0);
        assertEquals("image", sent.get("as").getAsString());
        // The message body names the uploaded file, and its bytes on the server must equal the
        // JPEG exactly, so in this case the picture goes up unchanged.
        assertArrayEquals(jpeg, ChatServer.file(sent.get("body").getAsString()));
        waitFor(() -> hasRow(chat, "View"));
    }

    @Test
    public void recordsAndSendsAVoiceMessage() throws Exception {
        CysatoCore chat = open(chatIntent());
        String user = ChatServer.users(APP).get(0);
        shadowOf(chat).clickMenuItem(ActionBarHelper.FIRST_CHOICE_ID); // "Voice Message": no camera, no "Picture"
        find(dialog(), ListView.class, null).performItemClick(null, 0, 0); // "Record Message"
        find(dialog(), Button.class, "Record").performClick();
        // recordingPath is private and is read by reflection, so the test can place known bytes
        // where the recorder writes and compare them after upload; renaming the field breaks this
        // test.
        Field path = CysatoCore.class.getDeclaredField("recordingPath");
        path.setAccessible(true);
        byte[] audio = "3gp audio from the microphone".getBytes(StandardCharsets.UTF_8);
        Files.write(new File((String) path.get(chat)).toPath(), audio); // what the recorder writes
        find(dialog(), Button.class, "Stop").performClick();
        find(dialog(), Button.class, "Send").performClick();

        waitFor(() -> ChatServer.conversation(APP, user).size() == 1);
        JsonObject sent = ChatServer.conversation(APP, user).get(0);
        // The message is sent with kind audio, and the file on the server must match the bytes
        // written above, byte for byte.
        assertEquals("audio", sent.get("as").getAsString());
        assertArrayEquals(audio, ChatServer.file(sent.get("body").getAsString()));
        waitFor(() -> hasRow(chat, "Play"));
    }

    @Test
    public void downloadsAndViewsAReceivedPicture() throws Exception {
        CysatoCore chat = open(chatIntent());
        String user = ChatServer.users(APP).get(0);
        byte[] jpeg = jpeg(400, 300);
        // The picture arrives with a thumbnail, and its row shows a Download button until the full
        // file has been fetched.
        ChatServer.sendImage(APP, user, "Ann", jpeg);
        waitFor(() -> rowButton(chat, "Download") != null);
        // A second MessageStore on the same app id reads the records the screen wrote, to check
        // the thumbnail attributes, which the UI does not show.
        MessageStore store = new MessageStore(chat, APP);
        store.open();
        // The store is looked up by rid, the id the server gave the message.
        CysatoMessage received = store.getMessageByRid(ChatServer.conversation(APP, user).get(0).get("rid").getAsString());
        assertTrue(received.attributes.has("thumbavailable"));
        assertTrue(new File(received.attributes.getString("thumbfile")).length() > 0);

        rowButton(chat, "Download").performClick();
        // The test uses deliveredAt as the key that getMessage is called with after the download.
        long id = received.deliveredAt;
        // Completion must show in two places: the record's source becomes "delivered", and the
        // Download button is no longer visible in the row.
        waitFor(() -> "delivered".equals(store.getMessage(id).source) && rowButton(chat, "Download") == null);
        received = store.getMessage(id);
        assertArrayEquals(jpeg, Files.readAllBytes(new File(received.attributes.getString("file")).toPath()));
        rowButton(chat, "View").performClick();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // View starts ACTION_VIEW with a generic image type, for the downloaded file.
        assertEquals("image/*", view.getType());
    }

    /** A picture whose connection drops partway is not taken for a finished download, so it can be fetched again. */
    @Test
    public void aDownloadCutShortIsNotReportedComplete() throws Exception {
        // A loopback server with a backlog of one, on a port the OS chooses; its reply promises a
        // 100-byte body but sends only the 10 bytes of "first part".
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        CountDownLatch copied = new CountDownLatch(1);
        Thread serving = new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                // Reads request lines up to the blank line that ends the headers; the request
                // itself is not checked.
                while (!request.readLine().isEmpty()) { }
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nfirst part".getBytes(StandardCharsets.US_ASCII));
                // Waits until the client has stored at least one chunk, so the reset happens after
                // body data was copied, not before reading starts.
                copied.await();
                socket.setSoLinger(true, 0); // the close resets the connection
            } catch (Exception ignored) {
            }
        });
        serving.start();
        // Every write counts the latch down, telling the server thread that body bytes have
        // reached the output.
        ByteArrayOutputStream file = new ByteArrayOutputStream() {
            @Override
            public synchronized void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                copied.countDown();
            }
        };
        // The URL is built from the loopback address and the port chosen for port 0.
        int status = new URLClient("test").downloadTo("http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/picture", file);
        serving.join();
        server.close();
        assertEquals("first part", file.toString("US-ASCII"));
        // The 10 bytes read before the reset stay in the output, but the status is 0 rather than
        // the 200 the server sent, so a caller does not treat the file as complete.
        assertEquals(0, status);
    }

    @Test
    public void showsTheOperatorComingAndGoing() {
        // Only the away title is configured; when an operator is present the test expects the
        // plain title "Support".
        ChatServer.setDefaults(APP, "{\"settings\":\"[[\\\"title_away\\\",\\\"Support (away)\\\"]]\"}");
        // The two notice extras set the texts shown as presence changes, so the test can match
        // each change by its own word.
        CysatoCore chat = open(chatIntent().putExtra(CysatoCore.NOTICE_AWAY_KEY, "Away").putExtra(CysatoCore.NOTICE_PRESENT_KEY, "Here"));
        View root = chat.getListView().getRootView();
        waitFor(() -> find(root, TextView.class, "Away") != null && "Support (away)".equals(chat.getTitle().toString()));
        ChatServer.setOperatorOnline(APP, true);
        waitFor(() -> find(root, TextView.class, "Here") != null && "Support".equals(chat.getTitle().toString()));
        ChatServer.setOperatorOnline(APP, false);
        waitFor(() -> find(root, TextView.class, "Away") != null && "Support (away)".equals(chat.getTitle().toString()));
    }

    @Test
    public void chatsWithAPeer() {
        // Two screens with swapped device ids, each naming the other in PEER_KEY; only the first
        // goes through open, so the test closes the second screen's controller itself.
        CysatoCore alice = open(chatIntent().putExtra(CysatoCore.DEVICEID_KEY, "alice").putExtra(CysatoCore.NAME_KEY, "Alice")
                .putExtra(CysatoCore.PEER_KEY, "bob"));
        View aliceRoot = alice.getListView().getRootView();
        ActivityController<CysatoCore> bobScreen = Robolectric.buildActivity(CysatoCore.class, chatIntent()
                .putExtra(CysatoCore.DEVICEID_KEY, "bob").putExtra(CysatoCore.NAME_KEY, "Bob").putExtra(CysatoCore.PEER_KEY, "alice")).setup();
        CysatoCore bob = bobScreen.get();
        // The availability notice on the first screen is built from the second screen's NAME_KEY.
        waitFor(() -> find(aliceRoot, TextView.class, "Bob is available.") != null);

        send(alice, "Are you sharing today?");
        waitFor(() -> hasRow(bob, "Alice: Are you sharing today?"));
        // Exactly one row on the receiving side: the message appears once, with no echo or
        // duplicate.
        assertEquals(1, rows(bob).size());
        bobScreen.pause().stop().destroy();
        waitFor(() -> find(aliceRoot, TextView.class, "Bob is no longer available.") != null);
    }

    @Test
    public void sendsTypeaheadAndProfileUpdates() {
        // With typeahead on, text that is typed but not yet sent is reported to the server.
        ChatServer.setDefaults(APP, "{\"typeahead\":true}");
        CysatoCore chat = open(chatIntent().putExtra(CysatoCore.NAME_KEY, "Dana"));
        String user = ChatServer.users(APP).get(0);
        find(chat.getListView().getRootView(), EditText.class, null).setText("Is my");
        RemoteConnection.broadcastUpdateName(chat, "Dana Ray");
        // The email is sent with spaces around it but stored without them, so the update is
        // trimmed along the way.
        RemoteConnection.broadcastUpdateEmail(chat, " dana@shareg.example ");
        // Both profile updates are checked once the email has arrived, and the typeahead report
        // for "Is my" is the first thing the server received from this user.
        waitFor(() -> ChatServer.userData(APP, user).has("com.cysato.email"));
        assertEquals("Dana Ray", ChatServer.userData(APP, user).get("com.cysato.name").getAsString());
        assertEquals("dana@shareg.example", ChatServer.userData(APP, user).get("com.cysato.email").getAsString());
        JsonObject typed = ChatServer.received(APP, user).get(0);
        assertEquals("sessiondata", typed.get("category").getAsString());
        assertEquals("Is my", typed.get("value").getAsString());
    }

    @Test
    public void opensAUrlTheOperatorPushes() {
        CysatoCore chat = open(chatIntent());
        String user = ChatServer.users(APP).get(0);
        // A pushed URL is both shown as a row and opened with an ACTION_VIEW intent.
        ChatServer.pushUrl(APP, user, "Ann", "https://shareg.example/plans");
        waitFor(() -> hasRow(chat, "[Ann] Opening https://shareg.example/plans"));
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent browser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shareg.example/plans", browser.getDataString());

        List<String> taken = new ArrayList<>();
        // While a chat session receiver is registered, the next pushed URL goes to its callback
        // instead of being opened.
        UrlNotificationReceiver filter = RemoteConnection.createChatSession(chat, (context, url) -> taken.add(url));
        ChatServer.pushUrl(APP, user, "Ann", "https://shareg.example/promos");
        waitFor(() -> taken.size() == 1);
        // The main looper is advanced six seconds so that any delayed open would have fired; none
        // is started, so the receiver took the URL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("https://shareg.example/promos", taken.get(0));
        assertNull(shadowOf(chat).getNextStartedActivity());
        // Unregistering keeps the receiver from outliving the test.
        filter.unregister();
    }

    @Test
    public void saysGoodbyeWhenTheOperatorEndsTheChat() {
        CysatoCore chat = open(chatIntent());
        ChatServer.endSession(APP, ChatServer.users(APP).get(0));
        // Ending the session shows a goodbye notice, and the activity then finishes.
        waitFor(() -> find(chat.getListView().getRootView(), TextView.class, "Goodbye") != null);
        waitFor(chat::isFinishing);
    }

    @Test
    public void reconnectsAfterIdleWhenMessagesWait() {
        CysatoCore chat = open(chatIntent());
        String user = ChatServer.users(APP).get(0);
        // idle drops the link, so the reply below is queued while the screen is offline.
        ChatServer.idle(APP, user);
        waitFor(() -> !ChatServer.isLinked(APP, user));
        ChatServer.reply(APP, user, "Ann", "Your share is back");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the first retry after idle
        Harness.waitFor(() -> ChatServer.isLinked(APP, user)); // on that retry, not the screen's own later one
        // After reconnecting, the screen loads the reply that was queued while it was offline.
        waitFor(() -> hasRow(chat, "Ann: Your share is back"));
    }

    @Test
    public void answersTheServersKeepAlive() {
        CysatoCore chat = open(chatIntent());
        String user = ChatServer.users(APP).get(0);
        // The screen answers the first keepAlive with a pong message, which the server counts
        // among the messages it received.
        ChatServer.keepAlive();
        waitFor(() -> ChatServer.received(APP, user).size() == 1);
        assertEquals("pong", ChatServer.received(APP, user).get(0).get("type").getAsString());
        ChatServer.keepAlive(); // closes a link that did not answer the WebSocket ping
        send(chat, "Still there?");
        waitFor(() -> ChatServer.conversation(APP, user).size() == 1);
        // The link survives the second keepAlive and a new message still gets through, so the
        // screen also answered the WebSocket ping.
        assertTrue(ChatServer.isLinked(APP, user));
    }

    @Test
    public void registersForPushAndSendsTheTokenOnConnect() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> tokens = new ArrayList<>();
        // Records the token from each push client's token broadcast, in the order they arrive.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tokens.add(intent.getStringExtra(Intent.EXTRA_TEXT));
            }
        }, new IntentFilter(PlayPushService.PUSH_TOKEN_ACTION), Context.RECEIVER_NOT_EXPORTED);
        assertTrue(CysatoPushService.register(app)); // the legacy helper: its receiver and service
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // Robolectric only records service starts, so the test builds the started service and runs
        // it itself.
        Robolectric.buildService(CysatoPushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> tokens.size() == 1);
        assertTrue(PlayPushService.registerDefault(app)); // the other push client
        waitFor(() -> tokens.size() == 2);

        open(chatIntent());
        // On connect the screen sends the newest token, the one from the second push client.
        assertEquals(tokens.get(1), ChatServer.userData(APP, ChatServer.users(APP).get(0)).get("com.cysato.token").getAsString());
    }

    @Test
    public void notifiesAPushAndRestoresTheChat() {
        Application app = RuntimeEnvironment.getApplication();
        open(chatIntent().putExtra(CysatoCore.DEVICEID_KEY, "dana").putExtra(CysatoCore.NAME_KEY, "Dana"));
        controller.pause().stop().destroy();
        // The screen is closed and its link is gone before the reply, so the reply can reach the
        // user only by push.
        waitFor(() -> !ChatServer.isLinked(APP, "dana"));
        ChatServer.reply(APP, "dana", "Ann", "Your share is back");

        // Sends the broadcast that carries an incoming push; each service start it causes is
        // routed to PlayPushService or CysatoPushService by the component's class name.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("count", "1").putExtra("message", "Ann wrote"));
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        for (Intent push; (push = shadowOf(app).getNextStartedService()) != null; ) {
            (push.getComponent().getClassName().endsWith("PlayPushService")
                    ? Robolectric.buildService(PlayPushService.class, push) : Robolectric.buildService(CysatoPushService.class, push))
                    .create().startCommand(0, 1);
        }
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Waits for one notification, and for the latest wake lock to be released once the push
        // has been handled.
        waitFor(() -> shadowOf(notifications).size() == 1 && !ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Ann wrote", shadowOf(shown).getContentText().toString().trim());

        // Tapping the notification opens SessionRestoreActivity, which finishes at once after
        // starting the chat with the saved device id.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        ActivityController<SessionRestoreActivity> restore = Robolectric.buildActivity(SessionRestoreActivity.class, tap).setup();
        assertTrue(restore.get().isFinishing());
        Intent restored = shadowOf(restore.get()).getNextStartedActivity();
        assertEquals("dana", restored.getStringExtra(CysatoCore.DEVICEID_KEY));
        // Opening the restored intent reconnects under the saved device id and shows the reply
        // sent while the screen was closed.
        CysatoCore chat = open(restored);
        waitFor(() -> hasRow(chat, "Ann: Your share is back"));
    }

    @Test
    public void clearsTheLocalHistory() {
        CysatoCore chat = open(chatIntent());
        String user = ChatServer.users(APP).get(0);
        send(chat, "Hello");
        ChatServer.reply(APP, user, "Ann", "Hi");
        // Two rows: the sent message and the reply.
        waitFor(() -> rows(chat).size() == 2);
        // countMessages reports both messages, and after that, querying a fresh store with a null
        // device returns no rows.
        assertEquals(2, RemoteConnection.countMessages(chat, APP, user));
        MessageStore store = new MessageStore(chat, APP);
        store.open();
        assertEquals(0, store.queryMessagesForDevice(null).getCount());
    }

    /**
     * Returns the first visible button with this text across all rows, or null; hidden buttons are
     * skipped, so a Download button that is hidden counts as gone.
     */
    private static Button rowButton(CysatoCore chat, String text) {
        ListAdapter adapter = chat.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Button button = find(adapter.getView(i, null, chat.getListView()), Button.class, text);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                return button;
            }
        }
        return null;
    }

    /**
     * The decor view of the latest dialog, where the menu-choice and recorder dialogs are
     * searched.
     */
    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Draws a filled rectangle so the JPEG is not blank; each test picks its own size.
     */
    private static byte[] jpeg(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(10, 10, width / 2, height / 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * A row matches when its joined visible text contains the given text.
     */
    private static boolean hasRow(CysatoCore chat, String text) {
        for (String row : rows(chat)) {
            if (row.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
