/*
 * Walks the signed-up home shell under Robolectric: the tab pager, Settings and the screen each of
 * its rows opens, About and the terms, the first-run links, the permission list, the support mail,
 * and the app's AlertDialog variants. Each test signs up a distinct number against AppServer.
 * setUp clears HomeVpn's static listeners before starting the server, and tearDown stops it. The
 * helpers click a view or a Settings row, idle the main looper, and return the view of whatever
 * screen is then shown, so each assertion reads the screen the tap led to.
 */
package co.quadano.sdk.ui.fragments;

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
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.vpn.HomeVpn;
import co.quadano.shellnetapplication.MainActivity;

import server.app.AppServer;

@RunWith(RobolectricTestRunner.class)
public class HomeShellTest {

    @Before
    public void setUp() throws Exception {
        // a fresh process: no home page of an earlier run is left in the statics
        HomeVpn.onseekArcDataChangeListener = null;
        HomeVpn.onseekArcTimeChangeListener = null;
        AppServer.start();
    }

    @After
    public void tearDown() throws Exception {
        AppServer.stop();
    }

    /** A new number signed up to the home shell, its SMS and location permissions granted. */
    private static MainActivity home(String phone) {
        // Granted before signUp, so sign-up runs with SMS and location permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        return signUp(startApp(), phone);
    }

    /**
     * Idling lets the resulting screen change run; the returned view belongs to the screen then
     * shown, which can differ from the one clicked.
     */
    private static View click(MainActivity activity, int id) {
        shown(activity).getView().findViewById(id).performClick();
        idle();
        return shown(activity).getView();
    }

    private static View row(MainActivity activity, int row) {
        ListView list = shown(activity).getView().findViewById(R.id.lv_settings);
        // The same number serves as list position and id.
        list.performItemClick(null, row, row);
        idle();
        return shown(activity).getView();
    }

    private static void back(MainActivity activity) {
        // Goes through the activity's own back handling, unlike the iv_back buttons that other
        // steps click.
        activity.onBackPressed();
        idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShellTabsSettingsAndSupport() {
        MainActivity activity = home("+15550201");
        ShareGApplication app = (ShareGApplication) activity.getApplication();
        View ui = shown(activity).getView();
        // The pager opens on item 1, the Home tab; tapping History's parent moves it to item 0.
        assertEquals(1, app.getUIPager().getCurrentItem());
        ((View) find(ui, TextView.class, "History").getParent()).performClick();
        idle();
        assertEquals(0, app.getUIPager().getCurrentItem());
        // The wait ends once History's text_error view is on screen.
        waitFor(() -> ui.findViewById(R.id.text_error).isShown());

        View settings = click(activity, R.id.iv_settings);
        assertTrue(isScreen(shown(activity), SettingsMe.class));
        assertEquals("+15550201", text(settings, R.id.tv_phone_no));
        // Returning from Settings keeps the tab that was left, item 0, instead of resetting to
        // Home.
        click(activity, R.id.iv_back);
        assertTrue(isScreen(shown(activity), UI.class));
        assertEquals(0, app.getUIPager().getCurrentItem());

        click(activity, R.id.iv_support);
        assertTrue(isScreen(shown(activity), Support.class));
        click(activity, R.id.iv_back);
        assertEquals(0, app.getUIPager().getCurrentItem());
        ((View) find(shown(activity).getView(), TextView.class, "Home").getParent()).performClick();
        idle();
        assertEquals(1, app.getUIPager().getCurrentItem());
    }

    @Test
    public void settingsRowsOpenTheirScreensAndPromosComeBack() {
        MainActivity activity = home("+15550202");
        ShareGApplication app = (ShareGApplication) activity.getApplication();
        View settings = click(activity, R.id.iv_settings);
        ListView list = settings.findViewById(R.id.lv_settings);
        // Seven rows; row 1, Free Data, is drawn in green.
        assertEquals(7, list.getAdapter().getCount());
        View free = list.getAdapter().getView(1, null, list);
        assertEquals("Free Data", text(free, R.id.tv_title));
        assertEquals(activity.getResources().getColor(R.color.green), ((TextView) free.findViewById(R.id.tv_title)).getCurrentTextColor());
        Class<?>[] screens = {MyAccount.class, Share.class, BuyCredit.class, Promos.class, RepairVPN.class,
                Permission.class, About.class};
        // Rows 0 to 6 are opened in turn and must show the screens in array order, each one
        // returning to SettingsMe on back.
        for (int i = 0; i < screens.length; i++) {
            View screen = row(activity, i);
            assertTrue(screens[i].getSimpleName(), isScreen(shown(activity), screens[i]));
            if (i == 2) { // its list is let load: the screen fails when left before (not a settings matter)
                waitFor(() -> ((ViewGroup) screen.findViewById(R.id.recycler_view)).getChildCount() > 0);
            }
            back(activity);
            assertTrue(isScreen(shown(activity), SettingsMe.class));
        }
        // Row 1, Share, lists Facebook first, then Twitter.
        View share = row(activity, 1);
        ListView networks = share.findViewById(R.id.lv_settings);
        assertEquals("Facebook", text(networks.getAdapter().getView(0, null, networks), R.id.tv_title));
        assertEquals("Twitter", text(networks.getAdapter().getView(1, null, networks), R.id.tv_title));
        click(activity, R.id.iv_back);
        assertTrue(isScreen(shown(activity), SettingsMe.class));

        // a promo code applied on Promos comes back to the account summary
        View promos = row(activity, 3);
        promos.findViewById(R.id.card_view).performClick();
        idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.edtPromo)).setText("WELCOME100");
        dialog.findViewById(R.id.btnAdd).performClick();
        waitFor(() -> isScreen(shown(activity), MyAccount.class)); // opened by Settings on its resume
        back(activity);

        // a promo started from Promos closes the settings on the way home
        ViewGroup rows = row(activity, 3).findViewById(R.id.recycler_view);
        waitFor(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).findViewById(R.id.tv_start).performClick();
        idle();
        assertEquals("100 MB free", app.getSelectedPromo().getTitle());
        // The move to UI happens only after the looper clock is advanced by 20 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(isScreen(shown(activity), UI.class));
    }

    @Test
    public void aboutAndTheTermsScreens() {
        MainActivity activity = home("+15550203");
        // firstInstallTime is set three days back (3 × 86,400,000 ms), which About shows as '3
        // Days'.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - 3 * 86400000L;
        click(activity, R.id.iv_settings);
        View about = row(activity, 6);
        assertEquals("3.0", text(about, R.id.tv_version));
        assertEquals("3 Days", text(about, R.id.tv_time_since_installed));
        View terms = click(activity, R.id.rl_tcandpp);
        idle();
        assertTrue(isScreen(shown(activity), TermsAndConditionsAndPrivacyPolicy.class));
        // Every text block must be longer than 20 characters, which shows its string was loaded
        // without pinning the wording.
        for (int id : new int[]{R.id.tv_tandc, R.id.tv_scope, R.id.tv_scope1, R.id.tv_contactus, R.id.tv_privacypolicy,
                R.id.tv_marketingoutput, R.id.tv_children, R.id.tv_contacts_pp}) {
            assertTrue(text(terms, id).length() > 20);
        }
        click(activity, R.id.b_back);
        assertTrue(isScreen(shown(activity), About.class));
        click(activity, R.id.iv_back);
        assertTrue(isScreen(shown(activity), SettingsMe.class));
    }

    @Test
    public void theFirstRunTermsAndPrivacyLinks() {
        // The activity is set up without signing up, so it opens on WelcomeFragment.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(isScreen(shown(activity), WelcomeFragment.class));
        TextView links = shown(activity).getView().findViewById(R.id.tv_terms_cond);
        // The terms line carries clickable spans: the first opens TermsAndConditions, the second
        // PrivacyPolicy, and b_back returns to Welcome from each.
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class);
        spans[0].onClick(links);
        idle();
        assertTrue(isScreen(shown(activity), TermsAndConditions.class));
        assertTrue(text(shown(activity).getView(), R.id.tv_tandc).length() > 20);
        click(activity, R.id.b_back);
        assertTrue(isScreen(shown(activity), WelcomeFragment.class));
        spans[1].onClick(links);
        idle();
        assertTrue(isScreen(shown(activity), PrivacyPolicy.class));
        assertTrue(text(shown(activity).getView(), R.id.tv_privacypolicy).length() > 20);
        click(activity, R.id.b_back);
        assertTrue(isScreen(shown(activity), WelcomeFragment.class));
    }

    @Test
    public void permissionShowsLocationAndVpnAndOpensTheirSettings() {
        MainActivity activity = home("+15550204");
        // With LOCATION_MODE at high accuracy the location row reads On; the VPN row reads Off
        // while VpnService.prepare still returns an intent.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        click(activity, R.id.iv_settings);
        ListView list = row(activity, 5).findViewById(R.id.lv_permission);
        assertEquals("On", text(list.getAdapter().getView(0, null, list), R.id.tv_status));
        assertEquals("Off", text(list.getAdapter().getView(1, null, list), R.id.tv_status));
        // Tapping location starts the location source settings; tapping VPN starts exactly the
        // intent VpnService.prepare returns.
        list.performItemClick(null, 0, 0);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        list.performItemClick(null, 1, 1);
        assertEquals(VpnService.prepare(activity), shadowOf(activity).getNextStartedActivityForResult().intent);

        // With prepare answering null and location off, the two statuses swap; the screen is
        // reopened so that it reads the new state.
        ShadowVpnService.setPrepareResult(null);
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        back(activity);
        list = row(activity, 5).findViewById(R.id.lv_permission);
        assertEquals("Off", text(list.getAdapter().getView(0, null, list), R.id.tv_status));
        assertEquals("On", text(list.getAdapter().getView(1, null, list), R.id.tv_status));
    }

    @Test
    public void supportMailsTheIssueWithTheSupportInfo() {
        MainActivity activity = home("+15550205");
        // a Wi-Fi-only device with its Wi-Fi off: it has no mobile network
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        View support = click(activity, R.id.iv_support);
        EditText issue = support.findViewById(R.id.et_leave_comment);
        // A blank issue made of spaces counts as empty: the field shows an error and no activity
        // is started.
        issue.setText("   ");
        click(activity, R.id.b_send_mail);
        assertEquals("Please enter your specific issue.", issue.getError().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        issue.setText("It does not connect & stops");
        click(activity, R.id.b_send_mail);
        // getSchemeSpecificPart returns the decoded text, so the '&' typed in the issue appears as
        // is; the body runs issue, support info, version, and ends with the OS type before the
        // recipient.
        Uri mail = shadowOf(activity).getNextStartedActivityForResult().intent.getData();
        assertEquals("mailto", mail.getScheme());
        assertTrue(mail.getSchemeSpecificPart().startsWith("?subject=Support request from +15550205&body=It does not "
                + "connect & stops\n\n\n--Support Info-- \nDebug info: +15550205\nVersion: 3.0\n"));
        assertTrue(mail.getSchemeSpecificPart().endsWith("\nOS type: Android&to=support@mail.example"));

        // checkActivities(true) makes starting an activity that nothing handles fail, so this
        // third send finds no mail client and shows the toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(activity, R.id.b_send_mail);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theGenericAlertDialogAndAlertScreens() {
        MainActivity activity = home("+15550206");
        ShareGApplication app = (ShareGApplication) activity.getApplication();
        boolean[] yes = new boolean[1];
        AlertDialog.getInstance("Stop session?", "Your session will end.", "", "Cost so far $1", true, v -> yes[0] = true)
                .show(app.getChildFragmentManager(), "alert");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog.getWindow().getDecorView();
        assertEquals("Stop session?", text(v, R.id.textView_title));
        assertEquals("Your session will end.", text(v, R.id.line_1));
        assertFalse(v.findViewById(R.id.line_2).isShown());
        assertEquals("Cost so far $1", text(v, R.id.line_3));
        assertTrue(v.findViewById(R.id.line_3).isShown());
        // Yes runs the listener, and cancel closes the dialog.
        v.findViewById(R.id.alert_yes).performClick();
        assertTrue(yes[0]);
        v.findViewById(R.id.alert_cancel).performClick();
        idle();
        assertFalse(dialog.isShowing());

        // Passing false with no listener shows only the cancel button, labelled 'Great, thanks!'.
        AlertDialog.getInstance("News", "We have added a new feature! Offers", "", "", false, null)
                .show(app.getChildFragmentManager(), "alert");
        idle();
        v = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertFalse(v.findViewById(R.id.alert_yes).isShown());
        assertEquals("Great, thanks!", text(v, R.id.alert_cancel));
        AlertDialog.dismiss();
        idle();

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(Constants.APP_UPDATE_REQUIRED, true).commit();
        AlertDialog.getInstance("Update", "", "", "", false, null).show(app.getChildFragmentManager(), "alert");
        idle();
        v = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertFalse(v.findViewById(R.id.line_1).isShown());
        assertFalse(v.findViewById(R.id.alert_cancel).isShown());
        assertEquals("Install", text(v, R.id.alert_yes));
        // Neither the activity's back nor the dialog's back closes the update prompt.
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Alert is placed in shareg_main_container as a screen of its own, and back from it
        // returns to UI.
        app.getChildFragmentManager().a().b(R.id.shareg_main_container, Alert.getInstance()).a("").h();
        idle();
        assertTrue(isScreen(shown(activity), Alert.class));
        back(activity);
        assertTrue(isScreen(shown(activity), UI.class));
    }
}
