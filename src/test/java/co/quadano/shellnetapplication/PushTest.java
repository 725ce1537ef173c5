/*
 * Checks Firebase push handling with AppServer running. The instance ID service stores the token
 * in the app's push preferences and subscribes to the global topic. The token is marked as sent
 * only after sign-up. The messaging service turns messages into a small notification, a
 * big-picture notification when an image URL is given, or a MainActivity toast for a notification
 * body. Each message is handled by a freshly built service, through deliver.
 */
package co.quadano.shellnetapplication;

import static co.quadano.Harness.idle;
import static co.quadano.Harness.shown;
import static co.quadano.Harness.signIn;
import static co.quadano.Harness.startApp;
import static co.quadano.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;

import co.quadano.sdk.ui.fragments.Registration;
import server.app.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() throws Exception {
        AppServer.stop();
    }

    @Test
    public void tokenIsStoredSubscribedAndSentAfterSignUp() {
        MainActivity activity = startApp();
        // Creating and starting the service is what runs the token handling that the next
        // assertions check.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        idle();
        SharedPreferences push = activity.getSharedPreferences(AppConstants.PREFS_NAME, 0);
        // The stored regId must equal the value read back from FirebaseInstanceId.
        assertEquals(FirebaseInstanceId.a().e(), push.getString("regId", null));
        assertTrue(com.google.firebase.messaging.a_2.a().isSubscribed(AppConstants.TOPIC_GLOBAL));
        // Before sign-up the token has been stored but not yet sent.
        assertFalse(push.getBoolean("token_send", false));

        signIn(activity, "+15550801");
        waitFor(() -> shown(activity) instanceof Registration.Singleton.registerMain);
        View form = shown(activity).getView();
        ((EditText) form.findViewById(R.id.editText_password)).setText("pw1");
        ((EditText) form.findViewById(R.id.editText_confirm)).setText("pw1");
        form.findViewById(R.id.button_submit).performClick();
        // Submitting the registration form is what marks the token as sent.
        waitFor(() -> push.getBoolean("token_send", false));
    }

    @Test
    public void messagesBecomeTrayNotificationsOrAToast() throws Exception {
        MainActivity activity = startApp();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        deliver(new Intent().putExtra("title", "T").putExtra("body", "Your session ended")
                .putExtra("timestamp", "2024-01-02 03:04:05"));
        Notification small = shadowOf(notifications).getNotification(AppConstants.NOTIFICATION_ID_SMALL);
        assertEquals("Your session ended", small.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The timestamp extra becomes the notification's when. Both sides parse with
        // SimpleDateFormat in the default time zone, so the zone cancels out.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05").getTime(), small.when);

        // Port 0 picks a free loopback port. Every path returns the same 4x4 PNG.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/", exchange -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                png.writeTo(body);
            }
        });
        images.start();
        // The image must be fetched during deliver, because the server is stopped right after it
        // returns.
        try {
            deliver(new Intent().putExtra("body", "New offer")
                    .putExtra("image", "http://127.0.0.1:" + images.getAddress().getPort() + "/offer.png"));
        } finally {
            images.stop(0);
        }
        Notification big = shadowOf(notifications).getNotification(AppConstants.NOTIFICATION_ID_BIG);
        // An image URL gives the big-picture notification under its own id, carrying the
        // downloaded bitmap.
        assertTrue(big.extras.getParcelable(Notification.EXTRA_PICTURE) instanceof Bitmap);

        // a notification message while the app is in front becomes the toast of MainActivity
        deliver(new Intent().putExtra("notification.body", "Hello"));
        idle();
        assertEquals("Push notification: Hello", ShadowToast.getTextOfLatestToast());
    }

    private static void deliver(Intent message) {
        // Each call builds a new service, so no state carries over between messages.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }
}
