/*
 * Drives the account screens end to end. A number is signed up to the home shell through Harness,
 * and the tests then open History, My Account, Change Password and Notification settings and check
 * what they show against AppServer. call sends requests the way the device does, and session uses
 * it to create and stop sessions so the screens have data to list. Snack texts, dialogs and the
 * shown fragment are read back after the main looper has run.
 */
package co.quadano.sdk.ui.fragments;

import static co.quadano.Harness.consent;
import static co.quadano.Harness.find;
import static co.quadano.Harness.idle;
import static co.quadano.Harness.isScreen;
import static co.quadano.Harness.shown;
import static co.quadano.Harness.signUp;
import static co.quadano.Harness.startApp;
import static co.quadano.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.d.a.u;
import com.d.a.z;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.network.NetworkTask;
import co.quadano.sdk.pojo.Session;
import co.quadano.sdk.ui.components.HistoryStartAgainListener;
import co.quadano.sdk.ui.swipeview.SwipeLayout;
import co.quadano.sdk.vpn.HomeVpn;
import co.quadano.sdk.vpn.SessionVpn;
import co.quadano.sdk.vpn.SessionVpnDataBased;
import co.quadano.shellnetapplication.MainActivity;

import org.strongswan.android.data.VpnProfileDataSource;

import server.app.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Holds the zone that was set before the test; tearDown puts it back because
     * TimeZone.setDefault changes the default for the whole JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // the device in the server's zone: the app reads the server's UTC times as local ones
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // a fresh process: no home page of an earlier run is left in the statics
        HomeVpn.onseekArcDataChangeListener = null;
        HomeVpn.onseekArcTimeChangeListener = null;
        AppServer.start();
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        AppServer.stop();
    }

    /** A new number signed up to the home shell, its SMS and location permissions granted. */
    private static MainActivity home(String phone) {
        // The permissions are granted before start-up, so the app finds them already held when it
        // first asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        return signUp(startApp(), phone);
    }

    /** A request of the device to the backend through the app's NetworkTask, as the session service sends them. */
    private static JSONObject call(Activity activity, int method, String path, String json) throws Exception {
        // result[0] holds the body and result[1] marks that the callback ran, because the body is
        // null when the task fails.
        String[] result = new String[2];
        NetworkTask task = new NetworkTask(activity, z.create(u.a("application/json; charset=utf-8"), json), false, method);
        task.setCallbackListener((response, error) -> {
            result[0] = response;
            result[1] = "done";
        });
        task.execute(path);
        waitFor(() -> result[1] != null);
        return new JSONObject(result[0]);
    }

    /** A session started and stopped on the server, as the session service reports one. */
    private static void session(Activity activity, String start, String consumed) throws Exception {
        // Method 2 is passed for every write in this class, and 1 for the single read of
        // me/settings. The start answer's _id names the session to stop, and the consumed bytes go
        // as a string.
        String id = call(activity, 2, "data/session", start).getString("_id");
        call(activity, 2, "data/session/stop/" + id, "{\"dataConsumed\":\"" + consumed + "\"}");
    }

    private static View open(MainActivity activity, int row) {
        click(activity, R.id.iv_settings);
        ListView list = shown(activity).getView().findViewById(R.id.lv_settings);
        // The row view is passed as null; only the position and id reach the list. Row 0 opens My
        // Account, as the tests assert.
        list.performItemClick(null, row, row);
        idle();
        return shown(activity).getView();
    }

    private static View click(MainActivity activity, int id) {
        // The shown screen is looked up again after idle because a click may replace it.
        shown(activity).getView().findViewById(id).performClick();
        idle();
        return shown(activity).getView();
    }

    private static String snack() {
        // Reads the text of the first TextView in the tree of the latest Snackbar.
        return find(Snackbar.lastShown.c(), TextView.class, null).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsSessionsOpensTheirBillsAndStartsOneAgain() throws Exception {
        MainActivity activity = home("+15550301");
        ShareGApplication app = (ShareGApplication) activity.getApplication();
        // The first session is a launch offer, and 52428800 bytes (50 MB) of it are consumed.
        session(activity, "{\"isLaunchOffer\":true,\"sessionType\":\"data\",\"dataLimit\":\"1\"}", "52428800");
        View ui = shown(activity).getView();
        ((View) find(ui, TextView.class, "History").getParent()).performClick();
        ViewGroup rows = ui.findViewById(R.id.recycler_view);
        ((SwipeRefreshLayout) ui.findViewById(R.id.refreshView)).simulatePull();
        waitFor(() -> rows.getChildCount() == 1);
        // A card is added before the two sessions that carry no launch offer.
        call(activity, 2, "me/cards", "{\"stripeCardToken\":\"tok_4242\"}");
        // A data session with a 2147483648-byte limit (2048 MB) and 1610612736 bytes (1536 MB)
        // used, then a 90-minute time session with nothing used.
        session(activity, "{\"sessionType\":\"data\",\"dataLimit\":\"2147483648\"}", "1610612736");
        session(activity, "{\"sessionType\":\"time\",\"timeLimit\":\"90\"}", "0");
        ((SwipeRefreshLayout) ui.findViewById(R.id.refreshView)).simulatePull();
        waitFor(() -> rows.getChildCount() == 3);
        // Rows are newest first. The expected strings divide MB by 1000, so 1536 MB reads 1.54 GBs
        // and 2048 MB reads 2.05 GBs; 90 minutes reads 1.5 Hrs.
        assertEquals("0 Mins used of 1.5 Hrs  limit", text(rows.getChildAt(0), R.id.textview_mbs_purchased));
        assertEquals("1.54 GBs consumed of 2.05 GBs limit", text(rows.getChildAt(1), R.id.textview_mbs_purchased));
        assertEquals("$ 7.5", text(rows.getChildAt(1), R.id.textView_price));
        assertEquals("50.0 MBs consumed of 100.0 MBs limit", text(rows.getChildAt(2), R.id.textview_mbs_purchased));
        assertEquals("$ 0.0", text(rows.getChildAt(2), R.id.textView_price));
        // The sessions were created moments ago, so the age reads 0 minutes, and the date is a
        // three-letter month, a two-digit day and a four-digit year.
        assertEquals("0 minutes ago", text(rows.getChildAt(2), R.id.textView_days));
        assertTrue(text(rows.getChildAt(2), R.id.textView_date).matches("[A-Z][a-z]{2} \\d{2}, \\d{4}"));

        ((SwipeLayout) rows.getChildAt(1)).getSurfaceView().performClick();
        idle();
        View bill = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(find(bill, TextView.class, "SESSION SUMMARY").isShown());
        assertTrue(find(bill, TextView.class, "Cost: $ 7.5").isShown());
        ShadowDialog.getLatestDialog().dismiss();

        SessionVpnDataBased[] handedOver = new SessionVpnDataBased[1];
        // Only the data-based overload records the session it receives; the other two overloads do
        // nothing.
        app.setHistoryStartAgain(new HistoryStartAgainListener() {
            public void onStart(SessionVpnDataBased session) {
                handedOver[0] = session;
            }

            public void onStart(Session session) {
            }

            public void onStart(SessionVpn session) {
            }
        });
        // Start on that row switches the pager to page 1 and hands over a data session with the
        // 2048 MB limit and a cost of 5 per MB.
        rows.getChildAt(1).findViewById(R.id.tv_start).performClick();
        idle();
        assertEquals(1, app.getUIPager().getCurrentItem());
        assertEquals("data", handedOver[0].getSessionType());
        assertEquals(2048, handedOver[0].getMaxDataLimit(), 0);
        assertEquals(5, handedOver[0].getCostPerMb(), 0);
    }

    @Test
    public void historyShowsOfflineAndServerErrorsAndA401GoesBackToSplash() throws Exception {
        MainActivity activity = home("+15550302");
        View ui = shown(activity).getView();
        ((View) find(ui, TextView.class, "History").getParent()).performClick();
        // The network shadow lets the test drop the active network and restore it later; online
        // keeps the original for that.
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(manager);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // the home page answers the same broadcast with its own snack; History's alone is looked at here
        ((ShareGApplication) activity.getApplication()).getOnNetworkStateChange()
                .removeIf(listener -> !listener.getClass().getName().startsWith(History.class.getName()));
        // One broadcast is sent while online, then one with no active network, which History
        // answers with the offline snack.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        network.setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("No internet connectivity.", snack());
        Snackbar offline = Snackbar.lastShown;
        // RETRY while still offline shows a new Snackbar with the same text instead of keeping the
        // old one.
        find(offline.c(), Button.class, "RETRY").performClick();
        assertTrue(Snackbar.lastShown != offline && snack().equals("No internet connectivity."));
        // Online again, so the next pull reaches the server.
        network.setActiveNetworkInfo(online);

        // With an invalid token the server answers Unknown token, shown with its own RETRY action,
        // and clicking that action leads back to Splash.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("token", "stolen").commit();
        ((SwipeRefreshLayout) ui.findViewById(R.id.refreshView)).simulatePull();
        waitFor(() -> snack().equals("Unknown token"));
        find(Snackbar.lastShown.c(), Button.class, "RETRY").performClick();
        // only the screen change is run: what Splash then routes to is looked at elsewhere
        for (int i = 0; i < 20 && !isScreen(shown(activity), Splash.class); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(isScreen(shown(activity), Splash.class));
    }

    @Test
    public void aMissedBillIsFetchedWhenTheHistoryNotificationOpensTheApp() throws Exception {
        MainActivity first = home("+15550303");
        // A launch-offer session is stopped after 1048576 bytes (1.0 MB), and its id is stored as
        // last_session_id, the session whose bill the app fetches.
        String id = call(first, 2, "data/session", "{\"isLaunchOffer\":true,\"sessionType\":\"data\"}").getString("_id");
        call(first, 2, "data/session/stop/" + id, "{\"dataConsumed\":\"1048576\"}");
        PreferenceManager.getDefaultSharedPreferences(first).edit().putString("last_session_id", id).commit();
        // The intent saved in the app's history PendingIntent, as the notification tap would
        // deliver it, starts a second MainActivity.
        Intent tap = shadowOf(((ShareGApplication) first.getApplication()).getPendingIntentHistory()).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // The bill shows as a dialog once the fetch answers, while the pager stays on page 0.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View bill = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(find(bill, TextView.class, "Data used: 1.0 MB").isShown());
        assertEquals(0, ((ShareGApplication) activity.getApplication()).getUIPager().getCurrentItem());
    }

    @Test
    public void myAccountShowsTheProfileAndRefreshes() throws Exception {
        MainActivity activity = home("+15550304");
        session(activity, "{\"isLaunchOffer\":true,\"sessionType\":\"data\"}", "5242880");
        // A 1 GB plan (1024 MB) with 256 MB used leaves 768 MB. The expiry is 10 days and 12 hours
        // away, so it stays more than ten full days off while the test runs.
        AppServer.setPlan("+15550304", "Carrier 1 GB", 1L << 30, 256L << 20, System.currentTimeMillis() + 10 * 86400000L + 43200000L);
        View account = open(activity, 0);
        assertTrue(isScreen(shown(activity), MyAccount.class));
        assertEquals("+15550304", text(account, R.id.tv_phone_header));
        // The profile arrives in the background: one session of 5242880 bytes (5 MB) and no
        // credits.
        waitFor(() -> text(account, R.id.tv_total_session).equals("1"));
        assertEquals("0", text(account, R.id.tv_total_credits));
        assertEquals("5 MB", text(account, R.id.tv_total_session_data));
        assertTrue(text(account, R.id.tv_joined).startsWith("JOINED "));
        assertTrue(account.findViewById(R.id.ll_fogg).isShown());
        assertEquals("Carrier 1 GB", text(account, R.id.tv_plan_name));
        assertEquals("768 MB", text(account, R.id.tv_fogg_data));
        assertEquals("10 days left", text(account, R.id.tv_fogg_days_left));

        call(activity, 2, "me/cards", "{\"stripeCardToken\":\"tok_4242\"}");
        // A second session adds 10485760 bytes (10 MB), giving 15 MB over two sessions.
        session(activity, "{\"sessionType\":\"data\",\"dataLimit\":\"104857600\"}", "10485760");
        // a plan above 2 GB: its byte counts don't fit an int
        AppServer.setPlan("+15550304", "Carrier 5 GB", 5L << 30, 256L << 20, System.currentTimeMillis() + 10 * 86400000L + 43200000L);
        ((SwipeRefreshLayout) account.findViewById(R.id.refreshView)).simulatePull();
        waitFor(() -> text(account, R.id.tv_total_session).equals("2"));
        assertEquals("15 MB", text(account, R.id.tv_total_session_data));
        // 5 GB is 5120 MB; less the 256 MB used, it reads 4864 MB.
        assertEquals("4864 MB", text(account, R.id.tv_fogg_data));
        click(activity, R.id.iv_changepass);
        assertTrue(isScreen(shown(activity), ChangePassword.class));
    }

    @Test
    public void changePasswordChecksItsFieldsAndRebuildsTheVpnProfile() throws Exception {
        MainActivity activity = home("+15550305");
        open(activity, 0);
        View form = click(activity, R.id.iv_changepass);
        EditText old = form.findViewById(R.id.et_old_password);
        EditText first = form.findViewById(R.id.et_new_password);
        EditText repeat = form.findViewById(R.id.et_repeat_new_password);
        // Empty fields are checked in order (old, then new, then repeat), and each submit sets the
        // error on the first field that fails.
        click(activity, R.id.b_submit);
        assertEquals("Please enter your old password.", old.getError().toString());
        old.setText("wrong1");
        click(activity, R.id.b_submit);
        assertEquals("Please enter a new password.", first.getError().toString());
        first.setText("newpass2");
        repeat.setText("newpass3");
        click(activity, R.id.b_submit);
        assertEquals("The passwords do not match.", repeat.getError().toString());

        repeat.setText("newpass2");
        // With matching new passwords but an old one the server rejects, a generic snack shows and
        // the stored pass keeps secret1, the password set by Harness.register.
        click(activity, R.id.b_submit);
        waitFor(() -> Snackbar.lastShown != null && Snackbar.lastShown.c().isShown());
        assertEquals("Something went wrong. Please try again.", snack());
        assertEquals("secret1", PreferenceManager.getDefaultSharedPreferences(activity).getString("pass", null));

        old.setText("secret1");
        first.setText("newpass2");
        repeat.setText("newpass2");
        // The right old password updates pass and rebuilds the VPN profile before consent is
        // answered: exactly one profile holds the new password and the expected certificate alias.
        click(activity, R.id.b_submit);
        Intent consent = consent(activity);
        assertEquals("newpass2", PreferenceManager.getDefaultSharedPreferences(activity).getString("pass", null));
        VpnProfileDataSource profiles = new VpnProfileDataSource(activity);
        profiles.open();
        assertEquals(1, profiles.getAllVpnProfiles().size());
        assertEquals("newpass2", profiles.getAllVpnProfiles().get(0).getPassword());
        assertEquals("ShareG", profiles.getAllVpnProfiles().get(0).getCertificateAlias());
        profiles.close();
        // Granting consent brings up the success alert, and its positive button returns to My
        // Account.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your password was changed successfully.", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(isScreen(shown(activity), MyAccount.class));
        // device/auth with the new master password answers an object whose first key is
        // deviceStatus; the first 15 characters are its opening brace and the quoted key.
        assertEquals("{\"deviceStatus\"", call(activity, 2, "device/auth", "{\"masterPassword\":\"newpass2\"}").toString().substring(0, 15));
    }

    @Test
    public void notificationSettingsShowAndSaveTheStoredSettings() throws Exception {
        MainActivity activity = home("+15550306");
        ((ShareGApplication) activity.getApplication()).getChildFragmentManager().a()
                .b(R.id.shareg_main_container, Notification.getInstance()).a("").h();
        // Notification is put directly into the SDK container through the child fragment manager,
        // skipping the settings list.
        idle();
        ListView list = shown(activity).getView().findViewById(R.id.notification_list);
        waitFor(() -> list.getAdapter() != null);
        View save = shown(activity).getView().findViewById(R.id.tv_save);
        // Row views are built from the adapter with no recycled view: position 0 is the carrier
        // plan row and position 5 is the sound row.
        View carrier = list.getAdapter().getView(0, null, list);
        View sound = list.getAdapter().getView(5, null, list);
        assertEquals("Carrier Plan", text(carrier, R.id.tv_title));
        assertEquals("Sound", text(sound, R.id.tv_title));
        assertTrue(((Switch) sound.findViewById(R.id.smain)).isChecked());
        assertFalse(((Switch) carrier.findViewById(R.id.s_foranykindofactivity)).isChecked());
        assertTrue(((Switch) carrier.findViewById(R.id.s_lotsofdata)).isChecked());
        carrier.findViewById(R.id.ll_list_item).performClick();
        assertEquals(View.VISIBLE, carrier.findViewById(R.id.ll_list_detailed).getVisibility());
        // Expanding a row shows its details but changes no setting, so save stays disabled.
        assertFalse(save.isEnabled());

        ((Switch) sound.findViewById(R.id.smain)).setChecked(false);
        ((Switch) carrier.findViewById(R.id.s_foranykindofactivity)).setChecked(true);
        // Changing a switch enables save.
        assertTrue(save.isEnabled());
        save.performClick();
        // Saving returns to the home shell, and the stored settings are then read back with method
        // 1 and an empty body.
        waitFor(() -> isScreen(shown(activity), UI.class));
        JSONObject stored = call(activity, 1, "me/settings", "").getJSONObject("notification");
        assertFalse(stored.getBoolean("sound"));
        assertTrue(stored.getJSONObject("carrier").getBoolean("anyKindOfActivity"));
        // whenSessionEnds was not touched and stays true in the stored settings.
        assertTrue(stored.getBoolean("whenSessionEnds"));
    }
}
