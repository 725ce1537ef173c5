/*
 * Drives the home screen's two dials with synthetic touches after HomeSteps has signed a device up
 * against the local AppServer: the data dial on the first pager page and the time dial on the
 * second. Each touch is checked through the limit stored in HomeVpn.thisSession, the labels on the
 * page and the cost shown on the home screen. The server is started before every test and stopped
 * after the steps' services are destroyed.
 */
package co.quadano.sdk.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.quadano.sdk.R;
import co.quadano.sdk.ui.components.ShareGSeekArc;
import co.quadano.sdk.ui.components.ShareGSeekArcTime;
import co.quadano.sdk.utils.MyViewpager;
import server.app.AppServer;

@RunWith(RobolectricTestRunner.class)
public class DialTest {

    private HomeSteps steps;

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        steps = new HomeSteps("+15550401");
    }

    @After
    public void tearDown() throws Exception {
        steps.finish();
        AppServer.stop();
    }

    /**
     * Both pages use the same view ids, so the text is looked up under one pager child rather than
     * across the whole screen.
     */
    private String pageText(int position, int id) {
        View page = ((ViewGroup) steps.home().getView().findViewById(R.id.viewpager)).getChildAt(position);
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * One timestamp serves as both down time and event time, and dispatching runs the view's own
     * touch handling.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void dialsChooseTheLimitAndShowItsCost() {
        // the data dial: 200 to 5120 MB in steps of 200 (the services stored at sign-in)
        ShareGSeekArc arc = DataBasedFragment.seekArc;
        assertEquals(24, ShareGSeekArc.mMax);
        // a touch at three o'clock is a quarter of the way round: step 6, 1400 MB
        touch(arc, MotionEvent.ACTION_DOWN, arc.getWidth() - 1, arc.getHeight() / 2f);
        // While a finger is on the dial the static haveScroll is false, so the pager cannot swipe;
        // lifting the finger sets it back.
        assertFalse(MyViewpager.haveScroll);
        touch(arc, MotionEvent.ACTION_UP, arc.getWidth() - 1, arc.getHeight() / 2f);
        assertTrue(MyViewpager.haveScroll);
        assertEquals(1400, HomeVpn.thisSession.getMaxDataLimit(), 0);
        // 1400 MB shows as 1400 / 1024 = 1.37 GB. At the $5.0 rate that costs 1.367 × 5 = $6.84.
        assertEquals("1.37", pageText(0, R.id.textview_max_data_limit));
        assertEquals("Max Limit(GB)", pageText(0, R.id.txtMaxLimitType));
        assertEquals("$6.84", steps.text(R.id.textview_cost));
        // the last step shows the end value; the limit is capped at 5120 MB
        arc.setProgress(24);
        // At step 24 the label reads 5, while the stored limit is 5000 MB.
        assertEquals("5", pageText(0, R.id.textview_max_data_limit));
        assertEquals(5000, HomeVpn.thisSession.getMaxDataLimit(), 0);

        // the time dial, on the next page: 10 to 120 minutes in steps of 10, at $1.20 an hour
        ((ViewGroup) steps.home().getView().findViewById(R.id.viewpager)).getChildAt(0).findViewById(R.id.imgNext).performClick();
        steps.settled();
        View page = ((ViewGroup) steps.home().getView().findViewById(R.id.viewpager)).getChildAt(1);
        ShareGSeekArcTime time = (ShareGSeekArcTime) page.findViewById(R.id.seekArc);
        assertEquals(11, ShareGSeekArcTime.mMax);
        // half way round: step 6 of 11, 70 minutes
        touch(time, MotionEvent.ACTION_DOWN, time.getWidth() / 2f, time.getHeight() - 1);
        // A touch at the bottom centre is half way round, giving 70 minutes, which the page shows
        // as 1.10. At $1.20 an hour, 70 / 60 × 1.20 = $1.4.
        assertEquals(70, HomeVpn.thisSession.getMaxDataLimit(), 0);
        assertEquals("1.10", pageText(1, R.id.textview_max_data_limit));
        assertEquals("Max Limit(HOUR)", pageText(1, R.id.txtMaxLimitType));
        assertEquals("$1.4", steps.text(R.id.textview_cost));
        assertEquals("Time\nElapsed", steps.text(R.id.txtConsumedLabel));
    }
}
