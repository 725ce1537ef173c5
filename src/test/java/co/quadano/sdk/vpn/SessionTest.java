/*
 * Drives whole session flows under Robolectric against the AppServer backend replacement, which is
 * started before each test and stopped after it. Each test builds a HomeSteps for its own phone
 * number, adds a card and lets the home screen settle. It then starts a session through a pager
 * page's Start button, the confirmation dialog and the VPN consent, and moves the VPN on with
 * steps.vpn() or steps.services(). Page 0 is the data dial and page 1 the time dial. The helpers
 * read those pages and the shadowed NotificationManager. In that tray, id 0 is the ongoing session
 * notification and id 1 is the end or push notification.
 */
package co.quadano.sdk.vpn;

import static co.quadano.Harness.find;
import static co.quadano.sdk.vpn.HomeSteps.confirm;
import static co.quadano.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowTrafficStats;
import org.strongswan.android.logic.VpnStateService;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.ui.components.ShareGSeekArcTime;
import co.quadano.sdk.ui.fragments.BillDialog;
import co.quadano.sdk.utils.MyViewpager;
import server.app.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Shared by the time-session test, which uses it both to create its HomeSteps and to set that
     * same number's status on the server.
     */
    private static final String PHONE = "+15550202";
    /**
     * Stays null until a test assigns it, which is why tearDown checks it before finishing.
     */
    private HomeSteps steps;

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() throws Exception {
        // If a test fails before creating HomeSteps, skipping finish still lets AppServer.stop
        // run, so the next test starts with a fresh server.
        if (steps != null) {
            steps.finish();
        }
        AppServer.stop();
    }

    /**
     * Relies on the pager's child order matching page positions. Callers fetch the page again on
     * each use, so a polled lambda always sees the current view tree.
     */
    private View page(int position) {
        View pager = steps.home().getView().findViewById(R.id.viewpager);
        return ((ViewGroup) pager).getChildAt(position);
    }

    private Button startStop(int position) {
        return (Button) page(position).findViewById(R.id.connect_disconnect_button);
    }

    /**
     * Returns null when the tray is empty or holds nothing under this id; otherwise it returns the
     * notification's content text. The length check comes first, so the shadow lookup only runs
     * when something is active.
     */
    private String notification(int id) {
        NotificationManager manager = (NotificationManager) steps.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.getActiveNotifications().length == 0 || shadowOf(manager).getNotification(id) == null ? null
                : shadowOf(shadowOf(manager).getNotification(id)).getContentText().toString();
    }

    /** Starts a session with the current page's Start, through the confirmation and the VPN consent. */
    private void start(int position) {
        startStop(position).performClick();
        confirm();
        steps.consent(Activity.RESULT_OK);
        steps.vpn();
        // The label turning to Stop is the test's signal that the session is connected; the lambda
        // re-reads the button on every poll.
        waitFor(() -> startStop(position).getText().toString().equals("Stop"));
    }

    @Test
    public void dataSessionIsMonitoredAndEndsAtItsLimit() {
        steps = new HomeSteps("+15550201");
        steps.addCard();
        steps.home().meStatus();
        steps.settled();
        // Dial progress 2 gives a 600 MB limit and a planned cost of $2.93, as the next two
        // assertions check.
        DataBasedFragment.seekArc.setProgress(2);
        assertEquals("600", ((TextView) page(0).findViewById(R.id.textview_max_data_limit)).getText().toString());
        assertEquals("$2.93", steps.text(R.id.textview_cost));
        // Sets the RX baseline before Start, so usage counts from 1000 bytes and the first ongoing
        // notification reads 0MB.
        ShadowTrafficStats.setTotalRxBytes(1000);
        start(0);

        // connected: the dial and paging are locked and the ongoing notification counts the session
        assertFalse(DataBasedFragment.seekArc.isEnabled());
        // A false static flag means the pager cannot be swiped while the session runs.
        assertFalse(MyViewpager.haveScroll);
        assertEquals(VpnStateService.State.CONNECTED, steps.state.get().getState());
        assertTrue(notification(0).startsWith("Data Usage : 0MB/600MB"));

        // each report carries the use counted since the start; the server's answer is shown
        ShadowTrafficStats.setTotalRxBytes(1000 + 50 * 1024 * 1024);
        // The counter is 50 * 1024 * 1024 bytes above the 1000 baseline, which is 50 MB, shown as
        // "50.0". The 15 s timeout covers one 10 s report interval.
        waitFor(15000, () -> steps.text(R.id.textview_mbs_purchased).equals("50.0")); // the next 10 s report
        waitFor(() -> steps.text(R.id.textview_cost).equals("$0.24"));

        // past the limit the server stops the session: the VPN goes down and the bill shows
        ShadowTrafficStats.setTotalRxBytes(1000 + 700 * 1024 * 1024);
        steps.vpn();
        // The bill is a static field; waiting for both it and its view covers the gap between the
        // dialog being created and its view being inflated.
        waitFor(() -> BillDialog.billDialog != null && BillDialog.billDialog.getView() != null);
        assertEquals(VpnStateService.State.DISABLED, steps.state.get().getState());
        assertEquals("Start", startStop(0).getText().toString());
        // The bill shows the planned $2.93, not the $0.24 usage cost shown during the session.
        assertNotNull(find(BillDialog.billDialog.getView(), TextView.class, "Cost: $ 2.93"));
    }

    @Test
    public void timeSessionIsStoppedBilledRatedAndStartedAgainFromHistory() {
        steps = new HomeSteps(PHONE);
        steps.addCard();
        // The next arrow moves the pager to page 1, the time dial.
        page(0).findViewById(R.id.imgNext).performClick();
        steps.settled();
        ((ShareGSeekArcTime) page(1).findViewById(R.id.seekArc)).setProgress(2);
        startStop(1).performClick();
        View confirmation = HomeSteps.dialog();
        // Time dial progress 2 gives a 30 minute limit at $1.2 per hour.
        assertNotNull(find(confirmation, TextView.class, "Max time limit : 30 min"));
        assertNotNull(find(confirmation, TextView.class, "Cost/Hour : $1.2"));
        HomeSteps.confirm();
        steps.consent(Activity.RESULT_OK);
        // The progress dialog is checked right after consent and before steps.vpn(), while the
        // connection is still pending.
        assertEquals("Connecting session…", shadowOf((android.app.ProgressDialog) ShadowProgressDialog.getLatestDialog()).getMessage());
        steps.vpn();
        waitFor(() -> startStop(1).getText().toString().equals("Stop"));

        // a time session runs: the data page cannot start another
        startStop(0).performClick();
        // With a time session running, Start on the data page is refused with a snackbar and no
        // dialog.
        assertEquals("You already have a running session.", HomeSteps.snack());

        startStop(1).performClick();
        // Stop on a running session asks for confirmation through the Courtesy Alert dialog.
        assertNotNull(find(HomeSteps.dialog(), TextView.class, "Courtesy Alert"));
        HomeSteps.confirm();
        steps.services();
        waitFor(() -> BillDialog.billDialog != null && BillDialog.billDialog.getView() != null);
        assertEquals("Start", startStop(1).getText().toString());
        // the ongoing notification gives way to the end one (the server's socket message says the same)
        assertNull(notification(0));
        assertTrue(notification(1).toLowerCase().contains("ended"));

        // rating the bill refreshes the home screen (the server now reports pending charges) and History
        AppServer.setStatus(PHONE, 53, "pending");
        // The first bill's view is kept so the end of this test can tell a new bill apart from it.
        View bill = BillDialog.billDialog.getView();
        // A null text matches the first RatingBar in the bill.
        find(bill, RatingBar.class, null).setRating(4);
        find(bill, Button.class, "Submit").performClick();
        waitFor(() -> "You have charges pending for your previous session.".equals(HomeSteps.snack()));
        AppServer.setStatus(PHONE, 0, null);
        ViewGroup history = (ViewGroup) steps.activity.findViewById(R.id.recycler_view);
        // One ended session gives exactly one History row.
        waitFor(() -> history.getChildCount() == 1);

        // START SESSION on the History row starts the same session again, on the home page
        history.getChildAt(0).findViewById(R.id.tv_start).performClick();
        assertNotNull(find(HomeSteps.dialog(), TextView.class, "Max time limit : 30 min"));
        HomeSteps.confirm();
        steps.consent(Activity.RESULT_OK);
        steps.vpn();
        waitFor(() -> startStop(1).getText().toString().equals("Stop"));
        // Starting from History switches the home pager back to page 1, the time page.
        assertEquals(1, ((ShareGApplication) steps.activity.getApplication()).getUIPager().getCurrentItem());
        startStop(1).performClick();
        HomeSteps.confirm();
        steps.services();
        // Comparing against the earlier view ensures this is the second session's bill and not the
        // first one still being shown.
        waitFor(() -> BillDialog.billDialog != null && BillDialog.billDialog.getView() != bill && BillDialog.billDialog.getView() != null);
    }

    @Test
    public void startIsRefusedOfflineAndOn2G() {
        steps = new HomeSteps("+15550203");
        steps.addCard();
        steps.home().meStatus();
        steps.settled();
        ConnectivityManager connectivity = (ConnectivityManager) steps.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline check.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, Start is refused before any dialog opens.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        startStop(0).performClick();
        assertEquals("No network connection.", HomeSteps.snack());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        TelephonyManager telephony = (TelephonyManager) steps.activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Android counts IDEN as a 2G type, which triggers the 2G refusal.
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_IDEN);
        startStop(0).performClick();
        assertEquals("2G network not suppported.", HomeSteps.snack());

        // On LTE the checks pass and the confirmation opens. The untouched dial shows a 200.0 MB
        // limit at $5.0 per GB.
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        startStop(0).performClick();
        View confirmation = HomeSteps.dialog();
        assertNotNull(find(confirmation, TextView.class, "Max data limit : 200.0 MB"));
        assertNotNull(find(confirmation, TextView.class, "Cost/GB: $5.0"));
    }

    @Test
    public void socketNotificationsReachTheTrayAndAServerStopEndsTheSession() {
        steps = new HomeSteps("+15550204");
        // The unique_id from the default preferences identifies this device to AppServer for
        // pushes and server stops.
        String device = PreferenceManager.getDefaultSharedPreferences(steps.activity).getString("unique_id", null);
        String ack = AppServer.notifyDevice(device, "OFFER", "Weekend data is here", null);
        // Passes only when the text reached the tray under id 1 and the server also recorded the
        // app's acknowledgement of that message.
        waitFor(() -> "Weekend data is here".equals(notification(1)) && AppServer.isAcknowledged(ack));

        steps.addCard();
        steps.home().meStatus();
        steps.settled();
        start(0);
        // True means the server found a running session for this device and stopped it.
        assertTrue(AppServer.stopRunningSession(device));
        steps.vpn();
        waitFor(() -> BillDialog.billDialog != null && BillDialog.billDialog.getView() != null);
        assertEquals("Start", startStop(0).getText().toString());
    }

    @Test
    public void aRunningSessionIsShownAgainAfterARestartAndAMissedEndGetsItsBill() throws Exception {
        steps = new HomeSteps("+15550205");
        steps.addCard();
        steps.home().meStatus();
        steps.settled();
        // Progress 1 gives a 400 MB limit, which the restored session must still carry after the
        // reopen.
        DataBasedFragment.seekArc.setProgress(1);
        start(0);

        // An empty intent reopens the app as a plain launch; the running session must come back
        // with Stop shown and paging locked.
        steps.reopen(new Intent());
        waitFor(() -> startStop(0).getText().toString().equals("Stop"));
        assertEquals(400.0, HomeVpn.thisSession.getMaxDataLimit(), 0);
        assertFalse(MyViewpager.haveScroll);

        // a usage tick from the monitor's timer thread posts its render just as the user leaves
        Thread tick = new Thread(() -> ((ShareGApplication) steps.activity.getApplication())
                .getOnShareGStateChanged().updateUI(HomeVpn.thisSession));
        tick.start();
        tick.join();
        // the session ends while the app is closed; its push notification opens the bill
        steps.close();
        String device = PreferenceManager.getDefaultSharedPreferences(steps.activity).getString("unique_id", null);
        AppServer.stopRunningSession(device);
        steps.vpn();
        // The default is true, so a missing key keeps the wait going. Only an explicit false,
        // written when the missed end is recorded, ends it.
        waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(steps.activity).getBoolean("session_notstoped", true));
        // No bill appears while the app is closed.
        assertNull(BillDialog.billDialog);
        // The message extra, as a push tap would carry it, is what makes the reopened app show the
        // missed session's bill.
        steps.reopen(new Intent().putExtra("message", "Your session has ended."));
        waitFor(() -> BillDialog.billDialog != null && BillDialog.billDialog.getView() != null);
        assertNotNull(find(BillDialog.billDialog.getView(), TextView.class, "Session: data"));
    }
}
