/*
 * Exercises the splash and first-run flow under Robolectric against the local AppServer. It covers
 * where sign-in routes a number, what cancelling sign-in does, the permission request, the
 * five-page help and its links, Splash restarts with and without a stored VPN profile, and retry
 * after an unreachable backend. Tests start the app through the harness and wait on the shown
 * fragment. restartSplash replaces the container's fragment with a new Splash to rerun its
 * routing, and signInRequest finds the code-123 sign-in intent among earlier ones.
 */
package co.quadano.sdk.ui.fragments;

import static co.quadano.Harness.idle;
import static co.quadano.Harness.isScreen;
import static co.quadano.Harness.register;
import static co.quadano.Harness.shown;
import static co.quadano.Harness.signIn;
import static co.quadano.Harness.startApp;
import static co.quadano.Harness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.support.v4.c.ad;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;

import java.util.Locale;

import co.quadano.Harness;
import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.network.NetworkTask;
import co.quadano.shellnetapplication.MainActivity;
import server.app.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        Snackbar.lastShown = null;
    }

    @After
    public void tearDown() throws Exception {
        AppServer.stop();
    }

    @Test
    public void newNumberIsRoutedToSignUpWithThePhoneHeaders() {
        MainActivity activity = startApp();
        signIn(activity, "+15550101");
        waitFor(() -> Harness.isScreen(shown(activity), Registration.class));
        // A NetworkTask built after sign-in carries the signed-in phone number in its headers.
        assertEquals("+15550101", new NetworkTask(activity, false, 1).getHeaders().get("x-verify-phonenumber"));
        // The id-token header must equal the value read back from FirebaseAuth.
        assertEquals(com.google.firebase.auth.FirebaseAuth.getInstance().a().d(false).c().a(),
                new NetworkTask(activity, false, 1).getHeaders().get("x-verify-id-token"));
    }

    @Test
    public void cancellingTheSignInClosesTheApp() {
        MainActivity activity = startApp();
        // Answering the sign-in request with RESULT_CANCELED finishes the activity.
        shadowOf(activity).receiveResult(signInRequest(activity).intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstRunAsksPermissionsAndShowsTheHelpBeforeSignIn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Permissions are requested with request code 1, and the list must be exactly
        // Splash.PERMISSIONS.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(Splash.PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(isScreen(shown(activity), WelcomeFragment.class));
        assertEquals(5, ((ViewPager) shown(activity).getView().findViewById(R.id.pager)).getAdapter().getCount());

        // each link opens its page; the page's back button returns to the help
        assertTrue(isScreen(followLink(activity, 0), TermsAndConditions.class));
        assertTrue(isScreen(followLink(activity, 1), PrivacyPolicy.class));

        // OK on the last page leaves the help for Splash, which starts sign-in with request code
        // 123.
        lastPage(activity).findViewById(R.id.b_ok).performClick();
        idle();
        assertTrue(isScreen(shown(activity), Splash.class));
        assertEquals(123, signInRequest(activity).requestCode);
    }

    @Test
    public void chineseHelpLinksComeBackToTheHelp() {
        Locale locale = Locale.getDefault();
        // Changed before the activity is built and restored in finally, so later tests keep the
        // default locale.
        Locale.setDefault(Locale.CHINA);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle();
            assertTrue(isScreen(followLink(activity, 0), TermsAndConditions.class));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void signedInDeviceGoesToInstallVpnOrWithAProfileToHome() {
        MainActivity activity = startApp();
        register(activity, "+15550103");

        // Kept so the wait needs a new InstallVPN from the restarted Splash, not this instance.
        ad install = shown(activity);
        restartSplash(activity, 2);
        waitFor(() -> shown(activity) != install && isScreen(shown(activity), InstallVPN.class));

        // With a stored profile, the restarted Splash routes to the UI screen instead of
        // InstallVPN.
        VpnProfile profile = new VpnProfile();
        profile.setName("ShareG");
        profile.setGateway("127.0.0.1");
        profile.setVpnType(VpnType.IKEV2_EAP);
        profile.setUsername("+15550103");
        profile.setPassword("secret1");
        VpnProfileDataSource profiles = new VpnProfileDataSource(activity).open();
        profiles.insertProfile(profile);
        profiles.close();
        restartSplash(activity, 0);
        waitFor(() -> isScreen(shown(activity), UI.class));
        // Restarted with tab index 0, the UI pager shows item 0.
        assertEquals(0, ((ShareGApplication) activity.getApplication()).getUIPager().getCurrentItem());
    }

    @Test
    public void unreachableServerShowsRetryAfterTheRetriesAndRetrySignsInAgain() throws Exception {
        MainActivity activity = startApp();
        AppServer.stop();
        // Port 1 on loopback refuses connections, so sign-in requests fail until the retries run
        // out.
        System.setProperty("shareg.backend", "127.0.0.1:1");
        signIn(activity, "+15550102");
        // The wait needs the snackbar actually shown, not just created.
        waitFor(() -> Snackbar.lastShown != null && Snackbar.lastShown.c().isShown());
        assertTrue(Harness.isScreen(shown(activity), Splash.class));
        Button retry = Harness.find(Snackbar.lastShown.c(), Button.class, null);
        assertEquals("RETRY", retry.getText().toString());

        AppServer.start();
        // RETRY starts sign-in again, so signIn answers the new request.
        retry.performClick();
        signIn(activity, "+15550102");
        waitFor(() -> Harness.isScreen(shown(activity), Registration.class));
    }

    /**
     * Queues the replacement without waiting; callers wait for the screen they expect.
     */
    private static void restartSplash(MainActivity activity, int tabIndex) {
        ((ShareGApplication) activity.getApplication()).getChildFragmentManager().a()
                .b(R.id.shareg_main_container, Splash.getInstance(tabIndex)).h();
    }

    private static View lastPage(Activity activity) {
        View help = shown(activity).getView();
        ((ViewPager) help.findViewById(R.id.pager)).setCurrentItem(4);
        idle();
        return help;
    }

    /** Taps the link of the help's last page, then the back button of the page it opened. */
    private static ad followLink(Activity activity, int link) {
        TextView terms = (TextView) lastPage(activity).findViewById(R.id.tv_terms_cond);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[link].onClick(terms);
        idle();
        ad page = shown(activity);
        page.getView().findViewById(R.id.b_back).performClick();
        idle();
        // The back button must return to the help screen before the opened page is handed back.
        assertTrue(isScreen(shown(activity), WelcomeFragment.class));
        return page;
    }

    /** The sign-in request, past the permission requests before it. */
    private static ShadowActivity.IntentForResult signInRequest(Activity activity) {
        ShadowActivity.IntentForResult request;
        do {
            // Discards started intents until one has request code 123.
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request.requestCode != 123);
        return request;
    }
}
