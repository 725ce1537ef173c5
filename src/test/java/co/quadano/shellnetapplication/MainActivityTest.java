package co.quadano.shellnetapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.ui.ShareG;
import co.quadano.sdk.ui.fragments.Splash;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsShareGWithSplashInMainContainer() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("run_first", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getApplication() instanceof Application);
        assertEquals(ShareG.class, activity.j().a(R.id.main_container).getClass().getEnclosingClass()
                .getEnclosingClass());
        ShareGApplication app = (ShareGApplication) activity.getApplication();
        assertTrue(app.getChildFragmentManager().a(R.id.shareg_main_container)
                instanceof Splash.splash);
        // no signed-in user yet: Splash asks for the phone sign-in
        assertEquals(123, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
