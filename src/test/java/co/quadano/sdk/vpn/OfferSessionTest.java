/*
 * Runs free and paid VPN sessions end to end against the local AppServer: the launch offer, a
 * promo added through the API, and a home-screen offer that is applied, cleared and applied again.
 * Starting goes through the app's confirmation dialog. connect then answers the VPN consent, runs
 * the started services and waits for Stop. stop confirms, runs the services again and dismisses
 * the bill. Each test creates its own HomeSteps with its own phone, which tearDown needs.
 */
package co.quadano.sdk.vpn;

import static co.quadano.Harness.find;
import static co.quadano.Harness.isScreen;
import static co.quadano.Harness.shown;
import static co.quadano.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.d.a.u;
import com.d.a.z;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import co.quadano.sdk.R;
import co.quadano.sdk.network.NetworkTask;
import co.quadano.sdk.ui.fragments.BillDialog;
import co.quadano.sdk.ui.fragments.UI;
import server.app.AppServer;

@RunWith(RobolectricTestRunner.class)
public class OfferSessionTest {

    private HomeSteps steps;

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() throws Exception {
        steps.finish();
        AppServer.stop();
    }

    private View page(int position) {
        return ((ViewGroup) steps.home().getView().findViewById(R.id.viewpager)).getChildAt(position);
    }

    /**
     * Start and Stop share one button on the data page, and its text shows the state.
     */
    private Button startStop() {
        return (Button) page(0).findViewById(R.id.connect_disconnect_button);
    }

    /** The system's part of a start once the app asked for the VPN, until the button shows Stop. */
    private void connect() {
        // An OK consent lets the app start its service, which vpn runs; the label turns to Stop
        // once the connection reaches the screen.
        steps.consent(Activity.RESULT_OK);
        steps.vpn();
        waitFor(() -> startStop().getText().toString().equals("Stop"));
    }

    /** START on the first row of the list screen opened over the home screen (promos, offers). */
    private void pick() {
        // The list screen is whatever is shown over UI with a START view; findViewById returns the
        // first one in its tree, which is pressed.
        waitFor(() -> !isScreen(shown(steps.activity), UI.class) && shown(steps.activity).getView() != null
                && shown(steps.activity).getView().findViewById(R.id.tv_start) != null);
        shown(steps.activity).getView().findViewById(R.id.tv_start).performClick();
    }

    private void stop() {
        // After the confirmation the services the app started are run, and the bill dialog must
        // show before it is dismissed.
        startStop().performClick();
        HomeSteps.confirm();
        steps.services();
        waitFor(() -> BillDialog.billDialog != null && BillDialog.billDialog.getView() != null);
        BillDialog.billDialog.dismiss();
    }

    @Test
    public void launchOfferSessionIsFreeAndOnlyOnce() {
        steps = new HomeSteps("+15550501");
        page(0).findViewById(R.id.txtUseNow).performClick();
        View confirmation = HomeSteps.dialog();
        // The launch offer's confirmation shows 100 MB free. Once connected the cost is $0.0, the
        // notification ends with "Cost :Free", and the offer panel is hidden.
        assertNotNull(find(confirmation, TextView.class, "Max data limit : 100.0 MB"));
        assertNotNull(find(confirmation, TextView.class, "Cost/GB : Free"));
        HomeSteps.confirm();
        connect();
        assertEquals("$0.0", steps.text(R.id.textview_cost));
        NotificationManager notifications = (NotificationManager) steps.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(shadowOf(notifications).getNotification(0)).getContentText().toString().endsWith("Cost :Free"));
        assertEquals(View.GONE, page(0).findViewById(R.id.lyt_free_offer).getVisibility());
        assertEquals(100.0, HomeVpn.thisSession.getMaxDataLimit(), 0);

        // stopping warns that the rest of the free data is lost
        startStop().performClick();
        assertNotNull(find(HomeSteps.dialog(), TextView.class, "Warning"));
        stop();
        // A fresh status after the session still hides the launch offer, so it can be used only
        // once.
        steps.home().meStatus();
        steps.settled();
        assertEquals(View.GONE, page(0).findViewById(R.id.lyt_free_offer).getVisibility());
    }

    @Test
    public void promoAndOfferSessionsStartAtTheirPrice() {
        steps = new HomeSteps("+15550502");
        // the promo code is applied as the app's promo dialog does
        NetworkTask add = new NetworkTask(steps.activity, z.create(u.a("application/json; charset=utf-8"),
                "{\"code\":\"WELCOME100\"}"), false, 2);
        String[] added = new String[1];
        add.setCallbackListener((result, error) -> added[0] = result);
        add.execute("promo/v2/add");
        waitFor(() -> added[0] != null);

        // Settings > Promos > START on the promo: back home, the promo's session asks to start
        steps.activity.findViewById(R.id.iv_settings).performClick();
        waitFor(() -> steps.activity.findViewById(R.id.lv_settings) != null);
        ListView settings = (ListView) steps.activity.findViewById(R.id.lv_settings);
        // Row 3 of the settings list opens the promos list.
        settings.performItemClick(settings, 3, 3);
        pick();
        steps.settled();
        View confirmation = HomeSteps.dialog();
        assertNotNull(find(confirmation, TextView.class, "Max data limit : 100.0 MB"));
        assertNotNull(find(confirmation, TextView.class, "Cost/GB: $0.0"));
        HomeSteps.confirm();
        connect();
        // the running session is the promo's (its rate on the home screen follows the next status answer)
        assertEquals(100.0, HomeVpn.thisSession.getMaxDataLimit(), 0);
        stop();

        // an offer is picked from the home screen's offers, removed, picked again and started
        steps.addCard();
        steps.home().getView().findViewById(R.id.offer_view).performClick();
        pick();
        waitFor(() -> "Hurray, offer applied!".equals(HomeSteps.snack()));
        // Applying the offer lowers the shown rate from $ 5.0 to $ 3.5. Clearing restores $ 5.0 at
        // once, and picking again applies it after the server answers.
        assertEquals("$ 3.5", steps.text(R.id.cost_per_mb_value));
        steps.home().getView().findViewById(R.id.textview_clear_offer).performClick();
        assertEquals("$ 5.0", steps.text(R.id.cost_per_mb_value));
        steps.home().getView().findViewById(R.id.offer_view).performClick();
        pick();
        waitFor(() -> "$ 3.5".equals(steps.text(R.id.cost_per_mb_value)));
        startStop().performClick();
        assertNotNull(find(HomeSteps.dialog(), TextView.class, "Cost/GB: $3.5"));
        HomeSteps.confirm();
        // rx is 1000 bytes at connect and then grows by 100 × 1024 × 1024 bytes. At $3.50 a GB
        // that is 100 / 1024 × 3.5 = $0.34, shown once the next usage report is charged.
        ShadowTrafficStats.setTotalRxBytes(1000);
        connect();
        // the server charges the offer's rate: 100 MB at $3.50 a GB
        ShadowTrafficStats.setTotalRxBytes(1000 + 100 * 1024 * 1024);
        waitFor(15000, () -> steps.text(R.id.textview_cost).equals("$0.34")); // the next 10 s report
        stop();
    }
}
