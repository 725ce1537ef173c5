/*
 * Checks how MainActivity hosts ShareG. Standalone, the ShareG fragment sits in main_container
 * with Splash inside it. In SDK mode, ShareG opens in a dialog from an icon and back walks its
 * stack. Notification tap intents pick the Splash tab and set the static flags
 * HomeVpn.notificationClicked and ShareGApplication.historyFlag. Tests that set run_first true
 * start on Splash without the welcome help. The SDK test leaves it unset and finds WelcomeFragment
 * over Splash.
 */
package co.quadano.shellnetapplication;

import static co.quadano.Harness.idle;
import static co.quadano.Harness.isScreen;
import static co.quadano.Harness.shown;
import static co.quadano.Harness.signIn;
import static co.quadano.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.ui.ShareG;
import co.quadano.sdk.ui.fragments.Registration;
import co.quadano.sdk.ui.fragments.Splash;
import co.quadano.sdk.ui.fragments.WelcomeFragment;
import co.quadano.sdk.vpn.HomeVpn;
import server.app.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsShareGWithSplashInMainContainer() {
        // Committed synchronously before the activity is built, so the launch reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("run_first", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getApplication() instanceof Application);
        // The fragment found in main_container is a class nested two levels inside ShareG, so its
        // enclosing class's enclosing class must be ShareG.
        assertEquals(ShareG.class, activity.j().a(R.id.main_container).getClass().getEnclosingClass()
                .getEnclosingClass());
        ShareGApplication app = (ShareGApplication) activity.getApplication();
        assertTrue(app.getChildFragmentManager().a(R.id.shareg_main_container)
                instanceof Splash.splash);
        // Without a notification intent, Splash opens on tab 1; a history tap selects tab 0.
        assertEquals(1, ((Splash.splash) shown(activity)).tabIndex);
        // no signed-in user yet: Splash asks for the phone sign-in
        assertEquals(123, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // the two tap intents the application handed over
        Intent home = shadowOf(app.getPendingIntent()).getSavedIntent();
        Intent history = shadowOf(app.getPendingIntentHistory()).getSavedIntent();
        // The default of true for history means the home intent must carry an explicit false to
        // pass.
        assertTrue(home.getBooleanExtra("notification", false) && !home.getBooleanExtra("history", true));
        assertTrue(history.getBooleanExtra("notification", false) && history.getBooleanExtra("history", false));
    }

    @Test
    public void sdkModeShowsShareGInTheDialogAndBackWalksItsStack() throws Exception {
        AppServer.start();
        // Static, so it is set before the activity is built and restored in finally to keep other
        // tests in standalone mode.
        ShareGApplication.isSDK = true;
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle();
            // In SDK mode nothing is placed in main_container; ShareG lives only in the dialog.
            assertNull(activity.j().a(R.id.main_container));
            View icon = activity.findViewById(R.id.icon_shareg);
            assertEquals(View.VISIBLE, icon.getVisibility());
            icon.performClick();
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotNull(dialog.findViewById(R.id.shareg_sdk_container).findViewById(R.id.shareg_main_container));
            // first run: the help is on the SDK's back stack, over Splash
            assertTrue(isScreen(shown(activity), WelcomeFragment.class));
            // The first back press pops the help off the SDK back stack and leaves the activity
            // running.
            activity.onBackPressed();
            idle();
            assertTrue(isScreen(shown(activity), Splash.class));
            assertFalse(activity.isFinishing());

            // the sign-in result reaches Splash inside the dialog
            signIn(activity, "+15550111");
            waitFor(() -> isScreen(shown(activity), Registration.class));
            activity.onBackPressed();
            // On Registration, back leaves the activity instead of popping further.
            assertTrue(activity.isFinishing());
        } finally {
            ShareGApplication.isSDK = false;
            AppServer.stop();
        }
    }

    @Test
    public void notificationTapsOpenTheHistoryTab() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("run_first", true).commit();
        // Reset first, since the static flag could still hold a value set outside this launch.
        HomeVpn.notificationClicked = false;
        Intent ended = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("notification", true).putExtra("history", true).putExtra("message", "Your session ended");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, ended).setup();
        MainActivity activity = controller.get();
        idle();
        assertTrue(HomeVpn.notificationClicked);
        assertTrue(ShareGApplication.historyFlag);
        assertEquals(0, ((Splash.splash) shown(activity)).tabIndex);

        // a tap while the app runs: a text without "ended" leaves the flag, the home tab opens
        controller.newIntent(new Intent().putExtra("notification", true).putExtra("body", "Offer"));
        idle();
        assertTrue(HomeVpn.notificationClicked);
        assertFalse(ShareGApplication.historyFlag);
        assertEquals(1, ((Splash.splash) shown(activity)).tabIndex);

        // neither text: the flag is cleared; without "notification" the intent is ignored
        controller.newIntent(new Intent().putExtra("notification", true).putExtra("history", true));
        idle();
        assertFalse(HomeVpn.notificationClicked);
        // Without the notification extra, the intent changes neither the flag nor the tab chosen
        // by the previous intent.
        controller.newIntent(new Intent().putExtra("message", "Your session ended"));
        assertFalse(HomeVpn.notificationClicked);
        assertEquals(0, ((Splash.splash) shown(activity)).tabIndex);
    }
}
