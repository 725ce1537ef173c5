package co.quadano.sdk.ui.fragments;

import static co.quadano.Harness.shown;
import static co.quadano.Harness.signIn;
import static co.quadano.Harness.startApp;
import static co.quadano.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.Snackbar;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.quadano.Harness;
import co.quadano.shellnetapplication.MainActivity;
import server.app.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() throws Exception {
        AppServer.stop();
    }

    @Test
    public void newNumberIsRoutedToSignUp() {
        MainActivity activity = startApp();
        signIn(activity, "+15550101");
        waitFor(() -> Harness.isScreen(shown(activity), Registration.class));
    }

    @Test
    public void unreachableServerShowsRetryAfterTheRetries() throws Exception {
        MainActivity activity = startApp();
        AppServer.stop();
        System.setProperty("shareg.backend", "127.0.0.1:1");
        signIn(activity, "+15550102");
        waitFor(() -> Snackbar.lastShown != null && Snackbar.lastShown.c().isShown());
        assertTrue(Harness.isScreen(shown(activity), Splash.class));
        System.out.println(Harness.find(Snackbar.lastShown.c(), TextView.class, null).getText());
        assertEquals("RETRY", Harness.find(Snackbar.lastShown.c(), Button.class, null).getText().toString());
    }
}
