/*
 * Tests the calls a host app makes outside the chat activity, each against a ChatServer started
 * before every test and stopped after it. Registration is checked twice: through the broadcast the
 * library sends back, and through the user record the server stored. The pending check reports
 * through a ProgressListener. The crash handler writes a report file and uploads it. The
 * embeddable CysatoChatView is taken through connect, send, receive and destroy. Results arrive
 * asynchronously, so each test polls with waitFor rather than asserting right after the call.
 */
package com.cysato.android;

import static co.quadano.Harness.find;
import static co.quadano.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import server.chat.ChatServer;

/** What a host app calls without the chat screen: registration, pending check, crash reports, the embeddable view. */
@RunWith(RobolectricTestRunner.class)
public class ChatCallsTest {

    /**
     * The server keys users, conversations and crash reports by this app id, so the tests read
     * results back under the same id they register with.
     */
    private static final String APP = "shareg-support";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ChatServer.start();
    }

    @After
    public void tearDown() throws Exception {
        ChatServer.stop();
    }

    @Test
    public void registersAUserWithoutOpeningTheChat() {
        // Filled on the receiver's callback; the test reads element zero only after waitFor has
        // seen one broadcast arrive.
        List<Intent> results = new ArrayList<>();
        // The receiver is registered before registerUser so the completion broadcast cannot go
        // unheard; RECEIVER_NOT_EXPORTED limits it to broadcasts sent from within the app.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(RemoteConnection.USER_REGISTRATION_ACTION), Context.RECEIVER_NOT_EXPORTED);
        // The map uses the library's client-side key names, while the server stores values under
        // its own keys, e.g. com.cysato.android.KEY_NAME arrives as com.cysato.name; the push
        // token is passed separately and lands under com.cysato.token.
        HashMap<String, String> data = new HashMap<>();
        data.put("com.cysato.android.KEY_NAME", "Dana");
        data.put("com.cysato.android.KEY_EMAIL", "dana@shareg.example");
        RemoteConnection.registerUser(app, APP, "dana", "push-token", data);
        waitFor(() -> results.size() == 1);
        // The broadcast carries its outcome as a boolean extra named after the action itself, and
        // the app id in EXTRA_SUBJECT.
        assertTrue(results.get(0).getBooleanExtra(RemoteConnection.USER_REGISTRATION_ACTION, false));
        assertEquals(APP, results.get(0).getStringExtra(Intent.EXTRA_SUBJECT));
        JsonObject user = ChatServer.userData(APP, "dana");
        assertEquals("Dana", user.get("com.cysato.name").getAsString());
        assertEquals("dana@shareg.example", user.get("com.cysato.email").getAsString());
        assertEquals("push-token", user.get("com.cysato.token").getAsString());
    }

    @Test
    public void countsTheMessagesWaiting() {
        ChatServer.reply(APP, "dana", "Ann", "Your share is back");
        ChatServer.reply(APP, "dana", "Ann", "Anything else?");
        // Minus one marks a slot as not reported yet; a real count is never negative, so waitFor
        // can tell a reported zero apart from no callback at all.
        int[] counts = {-1, -1};
        // Both checks run against the same two queued replies: the first user has two waiting and
        // the second has none, which gives the expected 2 and 0.
        RemoteConnection.startPendingCheck(app, APP, "dana", listener(counts, 0));
        waitFor(() -> counts[0] != -1);
        RemoteConnection.startPendingCheck(app, APP, "lee", listener(counts, 1));
        waitFor(() -> counts[1] != -1);
        assertEquals(2, counts[0]);
        assertEquals(0, counts[1]);
    }

    /**
     * Each listener writes the count it is given into its own slot of the shared array, where the
     * waitFor lambdas can see it; onFinished does nothing because the test checks only the count.
     */
    private static ProgressListener listener(int[] counts, int index) {
        return new ProgressListener() {
            @Override
            public void onProgress(int count) {
                counts[index] = count;
            }

            @Override
            public void onFinished() {
            }
        };
    }

    @Test
    public void uploadsACrashReportAndKeepsItUntilTheServiceTakesIt() throws Exception {
        // The default handler belongs to the whole process, so the previous one is saved here and
        // restored in finally, leaving later tests unaffected.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // installCrashHandler should chain to the handler that was the default before it, and one
        // entry in passedOn shows the exception was forwarded.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        // The configured server address is kept so the second install can point back at the
        // running server.
        String service = System.getProperty(ChatServer.SETTING);
        try {
            System.setProperty(ChatServer.SETTING, "127.0.0.1:1"); // the service cannot be reached
            // First install, with the unreachable address: the report is written to the app's
            // private file, and the failed upload leaves that file in place.
            CysatoCore.installCrashHandler(app, APP, "Dana", "dana@shareg.example");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("share failed", new IOException("tunnel down")));
            assertEquals(1, passedOn.size());
            Thread.sleep(1000); // the upload thread finds the port closed
            assertTrue(app.getFileStreamPath("com.cysato.android.CrashReportHandler").exists());

            System.setProperty(ChatServer.SETTING, service);
            CysatoCore.installCrashHandler(app, APP, "Dana", "dana@shareg.example"); // the next start sends it
            // The file disappearing signals that the stored report was delivered and then removed.
            waitFor(() -> !app.getFileStreamPath("com.cysato.android.CrashReportHandler").exists());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // deviceid at the top level must match the one inside userdata, and causename comes from
        // the IOException that was passed in as the cause.
        JsonObject report = ChatServer.crashReports().get(0);
        assertEquals(APP, report.get("appid").getAsString());
        assertEquals(report.get("deviceid").getAsString(), report.getAsJsonObject("userdata").get("com.cysato.deviceid").getAsString());
        assertEquals("dana@shareg.example", report.getAsJsonObject("userdata").get("com.cysato.email").getAsString());
        JsonObject crash = report.getAsJsonObject("crashdata");
        assertEquals("java.lang.IllegalStateException", crash.get("exceptionname").getAsString());
        assertEquals("share failed", crash.get("exceptionmessage").getAsString());
        assertEquals("java.io.IOException", crash.get("causename").getAsString());
    }

    @Test
    public void embedsTheChatView() {
        // A plain Activity hosts the view, showing that CysatoChatView works without CysatoCore.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CysatoChatView chat = new CysatoChatView(host);
        host.setContentView(chat);
        chat.setAppKey(APP);
        chat.setName("Dana");
        // restart applies the key and name set above; the send button becoming enabled is taken as
        // the sign that the view has connected.
        chat.restart();
        waitFor(() -> chat.getSendButton().isEnabled());
        // The view chooses the user id itself, so the test reads it back from the server as the
        // only user registered under APP.
        String user = ChatServer.users(APP).get(0);
        assertEquals("Dana", ChatServer.userData(APP, user).get("com.cysato.name").getAsString());
        chat.sendMessage("Hello from the app");
        waitFor(() -> ChatServer.conversation(APP, user).size() == 1);
        ChatServer.reply(APP, user, "Ann", "Hello Dana");
        ListView list = find(chat, ListView.class, null);
        // getView is called with a null convertView, so each row is built fresh. The text of both
        // rows is joined, so the test does not depend on the order of the sent and received
        // messages.
        waitFor(() -> list.getAdapter().getCount() == 2 && (text(list.getAdapter().getView(0, null, list))
                + text(list.getAdapter().getView(1, null, list))).contains("Ann: Hello Dana"));
        // destroy must drop the server link, and isLinked turning false shows that it did.
        chat.destroy();
        waitFor(() -> !ChatServer.isLinked(APP, user));
    }

    /**
     * Flattens a view tree into text, depth first: a TextView gives its text, and a ViewGroup
     * appends each child's text after a space, so a group holding TextViews "a" and "b" gives " a
     * b"; hidden views are included.
     */
    private static String text(View view) {
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(' ').append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
