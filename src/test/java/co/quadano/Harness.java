package co.quadano;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.c.ad;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.firebase.ui.auth.PhoneSignInActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.ui.fragments.InstallVPN;
import co.quadano.sdk.ui.fragments.Registration;
import co.quadano.sdk.ui.fragments.UI;
import co.quadano.shellnetapplication.MainActivity;

/** Shared steps of the app's tests: start the app, sign in or up, wait for the app's async work. */
public final class Harness {

    private Harness() {
    }

    /** MainActivity as the launcher starts it, past the first-run help. */
    public static MainActivity startApp() {
        return launch().get();
    }

    /** As startApp, keeping the screen's controller. */
    public static ActivityController<MainActivity> launch() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("run_first", true).commit();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return screen;
    }

    /** Signs the phone number in through the sign-in stand-in that Splash opened. */
    public static void signIn(MainActivity activity, String phone) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no sign-in screen was opened", request);
        PhoneSignInActivity signIn = Robolectric.buildActivity(PhoneSignInActivity.class, request.intent)
                .setup().get();
        View root = signIn.findViewById(android.R.id.content);
        find(root, EditText.class, null).setText(phone);
        find(root, Button.class, "Sign in").performClick();
        shadowOf(activity).receiveResult(request.intent, shadowOf(signIn).getResultCode(),
                shadowOf(signIn).getResultIntent());
        idle();
    }

    /** Signs a new number in and sets its password on the app's sign-up screen: Install VPN shows. */
    public static void register(MainActivity activity, String phone) {
        signIn(activity, phone);
        waitFor(() -> isScreen(shown(activity), Registration.class) && shown(activity).getView() != null);
        View form = shown(activity).getView();
        ((EditText) form.findViewById(R.id.editText_password)).setText("secret1");
        ((EditText) form.findViewById(R.id.editText_confirm)).setText("secret1");
        form.findViewById(R.id.button_submit).performClick();
        waitFor(() -> isScreen(shown(activity), InstallVPN.class) && shown(activity).getView() != null);
    }

    /** Signs a new number up through the app's own screens and installs its VPN profile: the home shell. */
    public static MainActivity signUp(MainActivity activity, String phone) {
        register(activity, phone);
        shown(activity).getView().findViewById(R.id.button_install_vpn).performClick();
        shadowOf(activity).receiveResult(consent(activity), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // Install VPN goes on a second later
        waitFor(() -> isScreen(shown(activity), UI.class));
        return activity;
    }

    /** The VPN consent screen the app asked for (request 0), skipping other requests such as permissions. */
    public static Intent consent(Activity activity) {
        Intent[] consent = new Intent[1];
        waitFor(() -> {
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            if (request != null && request.requestCode == 0) {
                consent[0] = request.intent;
            }
            return consent[0] != null;
        });
        return consent[0];
    }

    /** The screen shown in the SDK's container. */
    public static ad shown(Activity activity) {
        return ((ShareGApplication) activity.getApplication()).getChildFragmentManager()
                .a(R.id.shareg_main_container);
    }

    /** Runs the main looper until the condition holds (background requests finish on it). */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(10000, condition);
    }

    /**
     * Runs the main looper, its clock 50 ms on each turn, until the condition holds or the time
     * limit (real milliseconds) passes: the screens post updates with short delays while the
     * requests and connections run on their own threads.
     */
    public static void waitFor(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** First view of the type (and text, when given) in the tree. */
    public static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null
                || ((TextView) view).getText().toString().equalsIgnoreCase(text))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The class a screen's getInstance wraps, e.g. Registration for Registration's nested screens. */
    public static boolean isScreen(ad fragment, Class<?> outer) {
        for (Class<?> c = fragment == null ? null : fragment.getClass(); c != null; c = c.getEnclosingClass()) {
            if (c == outer) {
                return true;
            }
        }
        return false;
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
