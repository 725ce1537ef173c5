/*
 * Drives the app's sign-up, log-in, forgot-password, unshare and add-payment screens end to end
 * under Robolectric against a local AppServer, checking views, field errors, snackbars and
 * dialogs. Each test starts the app, signs a phone number in through the harness and waits for a
 * registration screen. It then fills fields and clicks buttons through the submit, text, error and
 * confirm helpers. Accounts that must already exist are created first over HTTP by
 * registerElsewhere, posting as other device ids to the backend named by the shareg.backend system
 * property.
 */
package co.quadano.sdk.ui.fragments;

import static co.quadano.Harness.find;
import static co.quadano.Harness.idle;
import static co.quadano.Harness.isScreen;
import static co.quadano.Harness.shown;
import static co.quadano.Harness.signIn;
import static co.quadano.Harness.startApp;
import static co.quadano.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Binder;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.c.ad;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.shellnetapplication.MainActivity;
import com.google.firebase.auth.FirebaseAuth;
import server.app.AppServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        // Cleared so that a wait on lastShown != null cannot be met by a snackbar left over from
        // an earlier test.
        Snackbar.lastShown = null;
    }

    @After
    public void tearDown() throws Exception {
        AppServer.stop();
    }

    @Test
    public void signUpChecksThePasswordsAndA401GoesBackToSplash() {
        MainActivity activity = startApp();
        signIn(activity, "+15550201");
        waitFor(() -> shown(activity) instanceof Registration.Singleton.registerMain);
        View form = shown(activity).getView();
        assertEquals("Set Password for +15550201", text(form, R.id.text_create_account));
        // After checkPasswords the password field holds pw1 and the confirm field holds PW1.
        checkPasswords(form, R.id.editText_password, R.id.editText_confirm, R.id.button_submit);

        // a stale token: the server's error shows, RETRY goes back to Splash, which signs the device in again
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("token", "stale").commit();
        // Only confirm is set here: the password field still holds pw1 from checkPasswords, so the
        // pair now matches and the request reaches the server with the stale token.
        submit(form, R.id.editText_confirm, "pw1", R.id.button_submit);
        waitFor(() -> Snackbar.lastShown != null);
        // The snackbar shows the server's message text, not a string resource.
        assertEquals("Unknown token", find(Snackbar.lastShown.c(), TextView.class, null).getText().toString());
        // Kept so the wait below needs a new registerMain instance, not the one still showing.
        ad first = shown(activity);
        find(Snackbar.lastShown.c(), Button.class, null).performClick();
        waitFor(() -> shown(activity) != first && shown(activity) instanceof Registration.Singleton.registerMain);

        form = shown(activity).getView();
        ((EditText) form.findViewById(R.id.editText_password)).setText("pw1");
        submit(form, R.id.editText_confirm, "pw1", R.id.button_submit);
        waitFor(() -> isScreen(shown(activity), InstallVPN.class));
        // On success the chosen password is stored under the pass preference.
        assertEquals("pw1", PreferenceManager.getDefaultSharedPreferences(activity).getString("pass", null));
    }

    @Test
    public void logInShowsAWrongPasswordThenGoesOn() throws Exception {
        // Linked, the number stays registered to device id other, so this device must enter that
        // password.
        registerElsewhere("+15550301", "pw1", true);
        MainActivity activity = startApp();
        signIn(activity, "+15550301");
        waitFor(() -> shown(activity) instanceof Registration.Singleton.enterPassword);
        View form = shown(activity).getView();
        assertEquals("Enter Password for +15550301", text(form, R.id.textView12));
        // another device uses the number: unshare is offered instead of forgot password
        assertEquals(View.INVISIBLE, form.findViewById(R.id.text_forgot_password).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.text_unshare).getVisibility());

        // Next with an empty field sets the password error and stays on the form.
        form.findViewById(R.id.button_next).performClick();
        assertEquals(activity.getString(R.string.password), error(form, R.id.editText_password));
        // A wrong password is reported by snackbar and the form stays, so the right one can be
        // tried on the same view.
        submit(form, R.id.editText_password, "wrong", R.id.button_next);
        waitFor(() -> Snackbar.lastShown != null);
        assertEquals(activity.getString(R.string.password_incorrect),
                find(Snackbar.lastShown.c(), TextView.class, null).getText().toString());
        submit(form, R.id.editText_password, "pw1", R.id.button_next);
        waitFor(() -> isScreen(shown(activity), InstallVPN.class));
    }

    @Test
    public void forgotPasswordSetsANewOne() throws Exception {
        String phone = "+15550401";
        // Unlinked, so the form offers forgot password and hides unshare.
        registerElsewhere(phone, "old1", false);
        MainActivity activity = startApp();
        signIn(activity, phone);
        waitFor(() -> shown(activity) instanceof Registration.Singleton.enterPassword);
        View form = shown(activity).getView();
        assertEquals(View.INVISIBLE, form.findViewById(R.id.text_unshare).getVisibility());
        form.findViewById(R.id.text_forgot_password).performClick();
        // Accepts the dialog that the forgot-password link opens.
        confirm();
        waitFor(() -> shown(activity) instanceof Registration.Singleton.forgotPassOtp);

        View otp = shown(activity).getView();
        // The resend link must make the server issue a different code; the wait compares against
        // this first one.
        String firstCode = AppServer.lastForgotCode(phone);
        otp.findViewById(R.id.tv_resend).performClick();
        waitFor(() -> !firstCode.equals(AppServer.lastForgotCode(phone)));
        otp.findViewById(R.id.button_submit).performClick();
        // Submitting with an empty code sets the code error without leaving the screen.
        assertEquals(activity.getString(R.string.code), error(otp, R.id.et_otp));
        // Only the latest code, read back from the server, is entered.
        submit(otp, R.id.et_otp, AppServer.lastForgotCode(phone), R.id.button_submit);
        waitFor(() -> shown(activity) instanceof Registration.Singleton.forgotPassword);

        View reset = shown(activity).getView();
        checkPasswords(reset, R.id.editText_password, R.id.editText_confirm_password, R.id.button_next);
        submit(reset, R.id.editText_confirm_password, "pw1", R.id.button_next);
        // Success shows a dialog with the password-changed message; its OK button leads back to
        // password entry.
        waitFor(() -> ShadowAlertDialog.getLatestDialog().isShowing()
                && activity.getString(R.string.password_changed_successfully)
                .equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()));
        confirm();
        waitFor(() -> shown(activity) instanceof Registration.Singleton.enterPassword);
        // The new password pw1 now logs in.
        submit(shown(activity).getView(), R.id.editText_password, "pw1", R.id.button_next);
        waitFor(() -> isScreen(shown(activity), InstallVPN.class));
    }

    @Test
    public void unshareThenRegisterAnotherNumberClearTheAppsData() throws Exception {
        registerElsewhere("+15550501", "pw1", true);
        MainActivity activity = startApp();
        signIn(activity, "+15550501");
        waitFor(() -> shown(activity) instanceof Registration.Singleton.enterPassword);
        shown(activity).getView().findViewById(R.id.text_unshare).performClick();
        confirm();
        // Unsharing clears the stored token and returns to the help screen.
        waitFor(() -> isScreen(shown(activity), WelcomeFragment.class));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertNull(prefs.getString("token", null));
        assertNull(FirebaseAuth.getInstance().a());

        // signed in again, the number is no longer linked to the other device
        closeHelpAndSignIn(activity, "+15550501");
        waitFor(() -> shown(activity) instanceof Registration.Singleton.enterPassword);
        View form = shown(activity).getView();
        assertEquals(View.VISIBLE, form.findViewById(R.id.text_forgot_password).getVisibility());

        // Register-new-number, once confirmed, also returns to the help screen with no token, and
        // a different number then reaches the set-password form.
        form.findViewById(R.id.text_register_new_no).performClick();
        confirm();
        idle();
        assertTrue(isScreen(shown(activity), WelcomeFragment.class));
        assertNull(prefs.getString("token", null));
        closeHelpAndSignIn(activity, "+15550502");
        waitFor(() -> shown(activity) instanceof Registration.Singleton.registerMain);
    }

    @Test
    public void createNewPasswordRegistersTheNumber() {
        MainActivity activity = startApp();
        signIn(activity, "+15550601");
        waitFor(() -> isScreen(shown(activity), Registration.class));
        // The create-new-password screen is put in the container directly, not reached through the
        // flow.
        View form = open(activity, Registration.getRegisterCreateNewPassword());
        checkPasswords(form, R.id.editText_password, R.id.editText_confirm, R.id.button_submit);
        submit(form, R.id.editText_confirm, "pw1", R.id.button_submit);
        waitFor(() -> isScreen(shown(activity), InstallVPN.class));
    }

    @Test
    public void addPaymentPicksTheExpiryAndMeetsUnpaidBilling() {
        MainActivity activity = startApp();
        // Gives bindService a Binder for the com.android.vending Billing component, so the
        // screen's billing connection succeeds.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "Billing"), new Binder());
        View form = open(activity, Registration.getRegisterAddPayment());
        assertEquals(View.GONE, form.findViewById(R.id.iv_back).getVisibility());

        form.findViewById(R.id.editText_card_expiry_date).performClick();
        // Accepting the picker unchanged gives the current month and year; Calendar months count
        // from 0, hence the + 1, and % 100 keeps the year's last two digits.
        confirm();
        Calendar now = Calendar.getInstance();
        assertEquals(String.format("%02d/%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100),
                text(form, R.id.editText_card_expiry_date));

        // Save asks the billing service: nothing owned, nothing on sale (response 3, billing unavailable)
        ShadowLog.clear();
        form.findViewById(R.id.button_save).performClick();
        // The wait ends when the billing query logs this line under the PurchasedItem tag;
        // ShadowLog.clear above stops earlier logs from matching.
        waitFor(() -> ShadowLog.getLogsForTag("PurchasedItem").stream().anyMatch(l -> l.msg.equals("3  d")));
        // Save with nothing purchased keeps the registration screen.
        assertTrue(isScreen(shown(activity), Registration.class));

        form.findViewById(R.id.button_skip).performClick();
        idle();
        assertTrue(isScreen(shown(activity), InstallVPN.class));
    }

    /** Empty, confirm empty and not matching (letter case counts) each keep the form, with their message. */
    private static void checkPasswords(View form, int password, int confirm, int button) {
        EditText first = (EditText) form.findViewById(password);
        form.findViewById(button).performClick();
        // First click, both fields empty: the error goes on the password field.
        assertEquals(form.getContext().getString(R.string.password), first.getError().toString());
        first.setText("pw1");
        form.findViewById(button).performClick();
        // Password set but confirm empty: the error moves to the confirm field.
        assertEquals(form.getContext().getString(R.string.confirm_password), error(form, confirm));
        // PW1 and pw1 differ only in letter case and still count as a mismatch; the confirm field
        // keeps PW1, which callers rely on.
        submit(form, confirm, "PW1", button);
        assertEquals(form.getContext().getString(R.string.password_do_not_match), error(form, confirm));
    }

    /**
     * Sets one field, then clicks, so any other field keeps its earlier text.
     */
    private static void submit(View form, int field, String value, int button) {
        ((EditText) form.findViewById(field)).setText(value);
        form.findViewById(button).performClick();
    }

    private static String text(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /**
     * If the field has no error, getError returns null and toString throws NullPointerException,
     * which fails the test.
     */
    private static String error(View form, int id) {
        return ((EditText) form.findViewById(id)).getError().toString();
    }

    /**
     * Clicks the positive button of the most recently created dialog, whichever screen made it,
     * then lets queued work run.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the screen as the app opens its screens, in the SDK's container. */
    private static View open(MainActivity activity, ad screen) {
        ((ShareGApplication) activity.getApplication()).getChildFragmentManager().a()
                .b(R.id.shareg_main_container, screen).h();
        // Lets the queued transaction run so the shown fragment's view exists before it is
        // returned.
        idle();
        return shown(activity).getView();
    }

    private static void closeHelpAndSignIn(MainActivity activity, String phone) {
        View help = shown(activity).getView();
        ((ViewPager) help.findViewById(R.id.pager)).setCurrentItem(4);
        idle();
        help.findViewById(R.id.b_ok).performClick();
        idle();
        // Discards started-for-result intents, such as permission requests, until the sign-in
        // request with code 123 is next, so signIn answers that one.
        while (shadowOf(activity).peekNextStartedActivityForResult().requestCode != 123) {
            shadowOf(activity).getNextStartedActivityForResult();
        }
        signIn(activity, phone);
    }

    /** Registers the number from another install; unlinked, that install gives the number up again. */
    private static void registerElsewhere(String phone, String password, boolean linked) throws Exception {
        // A status call without a token gets a token issued for device id other; registering with
        // it sets that number's password.
        String token = new JSONObject(post("other", null, phone, "device/status")).getString("token");
        post("other", token, phone, "device/register", "masterPassword=" + password);
        if (!linked) {
            // The third device id needs its own token from device/status before it can call
            // device/unshare.
            String third = new JSONObject(post("third", null, phone, "device/status")).getString("token");
            post("third", third, phone, "device/unshare");
        }
    }

    /**
     * Posts the form fields joined by & to the backend's /api/path as the given device id. A null
     * token is written as the text null. Values are not URL-encoded, and with no fields the body
     * is empty. getInputStream throws IOException on an HTTP error status, so a failed call fails
     * the test.
     */
    private static String post(String device, String token, String phone, String path, String... form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://"
                + System.getProperty("shareg.backend") + "/api/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("X-Quadano-Authorization", "Quadano device_id=" + device + " token=" + token);
        connection.setRequestProperty("x-verify-phonenumber", phone);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(String.join("&", form).getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
