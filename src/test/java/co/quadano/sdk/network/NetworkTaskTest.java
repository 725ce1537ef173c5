/*
 * Runs NetworkTask and CertificateDownloadTask against AppServer, which is started and stopped
 * around each test. Each request goes through run, whose callback fills the shared result, error
 * and done fields while Harness.waitFor turns the main looper; the assertions then read those
 * fields. The cases are a 200 answer, a 401 answer, an unresolvable host (code 0), a read timeout
 * (code 1), and a certificate download that needs the jwt_token from an earlier device-status
 * call.
 */
package co.quadano.sdk.network;

import static co.quadano.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.d.a.u;
import com.d.a.z;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.ServerSocket;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.utils.ServerError;
import server.app.AppServer;

/** NetworkTask and CertificateDownloadTask against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by run's callback: result holds the body, error holds the ServerError, and done
     * shows that the callback ran. run never clears done, so a test that calls it twice must reset
     * done between the calls.
     */
    private String result;
    private ServerError error;
    private boolean done;

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(Constants.FIREBASE_AUTH_PHONE, "+15550100").commit();
    }

    @After
    public void tearDown() throws Exception {
        AppServer.stop();
    }

    private void run(NetworkTask task, String path) {
        task.setCallbackListener((body, serverError) -> {
            result = body;
            error = serverError;
            done = true;
        });
        task.execute(path);
        // Turns the looper until the callback has set done, failing after Harness's 10 s limit.
        waitFor(() -> done);
    }

    private static z json(String body) {
        return z.create(u.a("application/json; charset=utf-8"), body);
    }

    @Test
    public void okAnswerGivesTheBody() throws Exception {
        run(new NetworkTask(context, json("{\"model\":\"x\"}"), NetworkTask.POST), "device/status");
        assertNull(error);
        // The body comes back as raw text and is parsed here; error stays null on a 200 answer.
        assertEquals(101, new JSONObject(result).getInt("deviceStatus"));
    }

    @Test
    public void otherStatusGivesItsCodeAndTheServersMessage() {
        run(new NetworkTask(context, NetworkTask.GET), "me/profile");
        // Without a token the call gets a 401, so the body is null and only the ServerError
        // carries the code and message.
        assertNull(result);
        assertEquals(401, error.getResponseCode());
        assertTrue(error.getResponseMessage().length() > 0);
    }

    @Test
    public void unknownHostIsCodeZeroAndTimeoutCodeOne() throws Exception {
        // A name under the reserved .invalid domain never resolves, so the task fails before it
        // connects and reports code 0.
        System.setProperty("shareg.backend", "no-such-host.invalid:80");
        run(new NetworkTask(context, NetworkTask.GET), "me/profile");
        assertEquals(0, error.getResponseCode());

        // A listening socket that nobody accepts takes the connection but never answers, so the
        // read fails after 300 ms and the task reports code 1. The finally block restores the 10 s
        // timeout for later tests.
        ShareGApplication.client.readTimeoutMillis = 300;
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("shareg.backend", "127.0.0.1:" + silent.getLocalPort());
            // Without this reset, waitFor would return at once with the first call's error still
            // in place.
            done = false;
            run(new NetworkTask(context, NetworkTask.GET), "me/profile");
            assertEquals(1, error.getResponseCode());
        } finally {
            ShareGApplication.client.readTimeoutMillis = 10_000;
        }
    }

    @Test
    public void certificateDownloadHandsTheDerCertificateOn() throws Exception {
        run(new NetworkTask(context, json("{\"model\":\"x\"}"), NetworkTask.POST), "device/status");
        // The device-status answer carries a jwt_token, which is stored under jwt_token before the
        // download starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("jwt_token", new JSONObject(result).getString("jwt_token")).commit();
        InputStream[] got = new InputStream[1];
        done = false;
        CertificateDownloadTask task = new CertificateDownloadTask(context, false);
        task.setFileDownloadListener(stream -> {
            got[0] = stream;
            done = true;
        });
        task.execute("certificate/android");
        waitFor(() -> done);
        assertNotNull(got[0]);
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(got[0]);
        // getBasicConstraints returns -1 for a non-CA certificate, so a value of 0 or more shows
        // that the stream parsed as a CA certificate.
        assertTrue(certificate.getBasicConstraints() >= 0);
    }
}
