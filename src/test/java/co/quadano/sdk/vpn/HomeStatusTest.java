/*
 * Checks how the home screen reacts to the account status the local AppServer returns for one
 * signed-up phone. It covers rates, offers and the launch offer, the status codes that lock or
 * unlock Start with their snackbars, the forced update and stale token paths, and connectivity and
 * location broadcasts. AppServer.setStatus changes the answer, meStatus or a broadcast asks for it
 * again, and waitFor polls until the screen matches. Snackbar.lastShown is cleared before an
 * expected snackbar so an older message cannot satisfy the check.
 */
package co.quadano.sdk.vpn;

import static co.quadano.Harness.find;
import static co.quadano.Harness.isScreen;
import static co.quadano.Harness.shown;
import static co.quadano.sdk.vpn.HomeSteps.snack;
import static co.quadano.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.ui.fragments.BuyCredit;
import co.quadano.sdk.ui.fragments.UI;
import co.quadano.sdk.utils.GPSTracker;
import server.app.AppServer;

@RunWith(RobolectricTestRunner.class)
public class HomeStatusTest {

    private static final String PHONE = "+15550301";
    private HomeSteps steps;

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        steps = new HomeSteps(PHONE);
    }

    @After
    public void tearDown() throws Exception {
        steps.finish();
        AppServer.stop();
    }

    /**
     * The pager's children are read by index: 0 is the data page and 1 the time page in these
     * tests.
     */
    private View page(int position) {
        return ((android.view.ViewGroup) steps.home().getView().findViewById(R.id.viewpager)).getChildAt(position);
    }

    private String pageText(int position, int id) {
        return ((android.widget.TextView) page(position).findViewById(id)).getText().toString();
    }

    @Test
    public void statusShowsRatesOffersAndLaunchOfferAndAsksForAPaymentMethod() {
        // After sign-up the data page shows a rate of $ 5.0, one offer, and a visible launch offer
        // for a free 100 MB session.
        assertEquals("$ 5.0", steps.text(R.id.cost_per_mb_value));
        assertEquals("1", steps.text(R.id.offers_count));
        assertEquals(View.VISIBLE, page(0).findViewById(R.id.lyt_free_offer).getVisibility());
        assertEquals("Free 100 MB session", pageText(0, R.id.txtLaunchofferLabel));

        // the time page, by its arrow: its own rate, labels and offers
        page(0).findViewById(R.id.imgNext).performClick();
        steps.settled();
        assertEquals("$ 1.2", steps.text(R.id.cost_per_mb_value));
        assertEquals("Cost/Hour", steps.text(R.id.cost_per_mb_text));
        assertEquals("1", steps.text(R.id.offers_count));

        // no card yet (status 52): Start asks for one and Buy opens the credit screen
        page(1).findViewById(R.id.connect_disconnect_button).performClick();
        assertEquals("No payment method found. Please buy credit first.", snack());
        // Buy opens BuyCredit. The wait also requires its list to have rows, so the request it
        // makes completes inside the test.
        find(Snackbar.lastShown.c(), Button.class, "Buy").performClick();
        waitFor(() -> shown(steps.activity) instanceof BuyCredit // with its list loaded, before the app closes
                && ((BuyCredit) shown(steps.activity)).recyclerView.getChildCount() > 0);
    }

    @Test
    public void statusCodesLockTheStartAndShowTheirSnackbars() {
        List<String> expired = new ArrayList<>();
        ((ShareGApplication) steps.activity.getApplication()).getPlanBuyListener().add(() -> expired.add("55"));
        Button start = (Button) page(0).findViewById(R.id.connect_disconnect_button);
        // Each case gives a status code, its message and the expected enabled state of Start. Code
        // 50 shows no snackbar, so its message is compared only when one exists. Only 55 calls the
        // plan-buy listener.
        String[][] cases = {
                {"51", "No carrier found", "false"},
                {"54", "Your plan is not active", "false"},
                {"53", "You have charges pending for your previous session.", "false"},
                {"55", "Your data plan limit has been reached.", "true"},
                {"50", "Your data plan limit has been reached.", "true"}};
        for (String[] c : cases) {
            AppServer.setStatus(PHONE, Integer.parseInt(c[0]), c[1]);
            // Clearing the last snackbar keeps the previous case's message from meeting the wait.
            Snackbar.lastShown = null;
            steps.home().meStatus();
            waitFor(() -> start.isEnabled() == Boolean.parseBoolean(c[2]) && !c[0].equals("50") == (snack() != null));
            assertEquals(c[0], c[1], snack() == null ? c[1] : snack());
        }
        assertEquals(List.of("55"), expired);

        // the retry of the pending-charges snackbar asks again
        AppServer.setStatus(PHONE, 53, "pending");
        Snackbar.lastShown = null;
        steps.home().meStatus();
        waitFor(() -> snack() != null);
        AppServer.setStatus(PHONE, 0, null);
        find(Snackbar.lastShown.c(), Button.class, "Retry").performClick();
        waitFor(start::isEnabled);
    }

    @Test
    public void anOldAppVersionMustUpdateAndAStaleTokenSignsInAgain() {
        AppServer.requireAndroidVersion("3.1", "Please install the new version.");
        steps.home().meStatus();
        View dialog = HomeSteps.dialog();
        assertTrue(find(dialog, android.widget.TextView.class, "Please install the new version.").isShown());
        assertFalse(dialog.findViewById(R.id.alert_cancel).isShown());
        find(dialog, Button.class, "Install").performClick();
        assertEquals("market://details?id=co.quadano.shellnetapplication",
                shadowOf(steps.activity).getNextStartedActivity().getDataString());

        // Version 3.0 passes the check, and the stored token is replaced with "stale". The status
        // request then leads Splash to sign in again, which writes a new token and builds a new
        // HomeVpn.
        AppServer.requireAndroidVersion("3.0", "");
        PreferenceManager.getDefaultSharedPreferences(steps.activity).edit().putString("token", "stale").commit();
        HomeVpn old = steps.home();
        old.meStatus();
        // Splash signs the device in again and brings a new home screen
        waitFor(() -> HomeVpn.homeVpnApp != old && isScreen(shown(steps.activity), UI.class));
        assertFalse("stale".equals(PreferenceManager.getDefaultSharedPreferences(steps.activity).getString("token", null)));
    }

    @Test
    public void networkChangesShowAndRefreshAndTheLocationIsRead() {
        ConnectivityManager connectivity = (ConnectivityManager) steps.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The first broadcast arrives while still online, and settled waits for its refresh before
        // the network is removed.
        steps.activity.sendBroadcast(change);
        steps.settled();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        steps.activity.sendBroadcast(change);
        waitFor(() -> "No network connection.".equals(snack()));
        // its retry, still offline, says so again
        Snackbar offline = Snackbar.lastShown;
        find(offline.c(), Button.class, "Retry").performClick();
        waitFor(() -> Snackbar.lastShown != offline && "No network connection.".equals(snack()));

        // back online the status is asked for again (the server now has news for the account)
        AppServer.setStatus(PHONE, 54, "Your plan is not active");
        shadowOf(connectivity).setActiveNetworkInfo(online);
        steps.activity.sendBroadcast(change);
        waitFor(() -> "Your plan is not active".equals(snack()));

        // the platform's location reaches the app (the session requests read it)
        GPSTracker.location = null;
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.40);
        shadowOf((LocationManager) steps.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        waitFor(() -> GPSTracker.location != null);
        assertEquals(52.52, ((ShareGApplication) steps.activity.getApplication()).getLocation().getLatitude(), 0);
    }
}
