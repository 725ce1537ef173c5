/*
 * Checks that three start/stop button classes keep their text and enabled state, and that of their
 * attached seek arc, in step with their own session state and with the VPN state. The helper check
 * walks each button through the same sequence of states. Each class has its own ShareGState enum,
 * so the state-changing calls are passed in as lambdas and one sequence covers all three.
 */
package co.quadano.sdk.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.logic.VpnStateService.State;

@RunWith(RobolectricTestRunner.class)
public class StartStopButtonTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Start/Stop set the text, VPN states lock the button while in transition; the arc follows. */
    private static void check(TextView button, ShareGSeekArc arc, Runnable stop, Runnable start, java.util.function.Consumer<State> vpn) {
        // Each step builds on the one before: CONNECTING locks only the button, DISABLED frees
        // both the button and the arc, CONNECTED frees the button but locks the arc again, and
        // START frees the arc.
        stop.run();
        assertEquals("Stop", button.getText().toString());
        assertTrue(button.isEnabled());
        assertFalse(arc.isEnabled());
        vpn.accept(State.CONNECTING);
        assertFalse(button.isEnabled());
        vpn.accept(State.DISABLED);
        assertTrue(button.isEnabled());
        assertTrue(arc.isEnabled());
        vpn.accept(State.CONNECTED);
        assertTrue(button.isEnabled());
        assertFalse(arc.isEnabled());
        start.run();
        assertEquals("Start", button.getText().toString());
        assertTrue(arc.isEnabled());
    }

    @Test
    public void buttonsFollowTheSessionAndTheVpnState() {
        ShareGStartStopButton plain = new ShareGStartStopButton(context);
        ShareGSeekArc arc = new ShareGSeekArc(context, null);
        plain.setSeekArc(arc);
        check(plain, arc, () -> plain.changeState(ShareGStartStopButton.ShareGState.STOP),
                () -> plain.changeState(ShareGStartStopButton.ShareGState.START), plain::changeState);
        // LOADING for the plain button and DISABLED for the data button lock the button outside
        // check's sequence; the time button has no extra state tested.
        plain.changeState(ShareGStartStopButton.ShareGState.LOADING);
        assertFalse(plain.isEnabled());

        ShareGStartStopButtonData data = new ShareGStartStopButtonData(context);
        // The data button takes over the same arc, which starts this check enabled because the
        // earlier START step left it that way.
        data.setSeekArc(arc);
        check(data, arc, () -> data.changeState(ShareGStartStopButtonData.ShareGState.STOP),
                () -> data.changeState(ShareGStartStopButtonData.ShareGState.START), data::changeState);
        data.changeState(ShareGStartStopButtonData.ShareGState.DISABLED);
        assertFalse(data.isEnabled());

        ShareGStartStopButtonTime time = new ShareGStartStopButtonTime(context);
        ShareGSeekArcTime timeArc = new ShareGSeekArcTime(context, null);
        time.setSeekArc(timeArc);
        check(time, timeArc, () -> time.changeState(ShareGStartStopButtonTime.ShareGState.STOP),
                () -> time.changeState(ShareGStartStopButtonTime.ShareGState.START), time::changeState);
    }
}
