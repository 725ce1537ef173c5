/*
 * A start/stop button that restyles itself, and an optional linked ShareGSeekArcTime, from either
 * a ShareGState or a VpnStateService.State. Each constructor applies a state at once, START unless
 * a state is passed in. setSeekArc links the arc, and only changeState calls made after that also
 * restyle it. Both changeState overloads write the shared seekArc field, but the VPN overload
 * never sets the button text and uses its own arc colours and scrubber drawables.
 */
package co.quadano.sdk.ui.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.i;
import android.util.AttributeSet;

import co.quadano.sdk.R;

import org.strongswan.android.logic.VpnStateService;

public class ShareGStartStopButtonTime extends i {

    /**
     * Stays null until setSeekArc is called, so every branch null-checks it before touching the
     * arc.
     */
    private ShareGSeekArcTime seekArc;

    private boolean isStart = true;

    public ShareGStartStopButtonTime(Context context) {
        super(context);
        // Constructors run before any setSeekArc call can happen, so at this point only the button
        // itself is styled.
        changeState(ShareGState.START);
    }

    public ShareGStartStopButtonTime(Context context, AttributeSet attrs) {
        super(context, attrs);
        changeState(ShareGState.START);
    }

    public ShareGStartStopButtonTime(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        changeState(ShareGState.START);
    }

    /**
     * Lets a caller choose the starting state instead of START.
     */
    public ShareGStartStopButtonTime(Context context, ShareGState shareGState) {
        super(context);
        changeState(shareGState);
    }

    public enum ShareGState{
        START,
        STOP,
        LOADING,
        DISABLED
    }

    /**
     * START enables both the button and the arc with green styling. STOP keeps the button enabled
     * but disables the arc and turns it orange. LOADING matches no case and changes nothing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void changeState(ShareGState state)
    {
        switch(state) {
            case START:
                setBackground(getContext().getResources().getDrawable(R.drawable.button_enabled));
                setText("Start");
                setEnabled(true);
                if(seekArc!=null) {
                    seekArc.setEnabled(true);
                    seekArc.setArcProgressColor(getResources().getColor(R.color.green));
                    seekArc.setArcScrubber(getResources().getDrawable(R.drawable.home_scrollergreen1));
                }
                break;
            case STOP:
                setBackground(getContext().getResources().getDrawable(R.drawable.button_disabled));
                setText("Stop");
                setEnabled(true);
                if(seekArc!=null) {
                    seekArc.setEnabled(false);
                    seekArc.setArcProgressColor(getResources().getColor(R.color.orange));
                    seekArc.setArcScrubber(getResources().getDrawable(R.drawable.home_scrollered1));
                }
                break;
            // Only turns off interaction. Background and text keep whatever the previous state
            // set.
            case DISABLED:
                setEnabled(false);
                if(seekArc!=null) {
                    seekArc.setEnabled(false);
                }
                break;
        }
    }

    /**
     * CONNECTED styles the button like STOP and DISABLED styles it like START, each with its own
     * arc colour and scrubber. CONNECTING and DISCONNECTING disable the button and the arc. Any
     * state not listed leaves everything as it is.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void changeState(VpnStateService.State state)
    {
        switch(state){
            case CONNECTED:
                setBackground(getContext().getResources().getDrawable(R.drawable.button_disabled));
                setEnabled(true);
                if(seekArc!=null) {
                    seekArc.setEnabled(false);
                    seekArc.setArcProgressColor(getResources().getColor(R.color.arc_stop));
                    seekArc.setArcScrubber(getResources().getDrawable(R.drawable.scrubber_stop));
                }
                break;
            case DISABLED:
                setBackground(getContext().getResources().getDrawable(R.drawable.button_enabled));
                setEnabled(true);
                if(seekArc!=null) {
                    seekArc.setEnabled(true);
                    seekArc.setArcProgressColor(getResources().getColor(R.color.arc_start));
                    seekArc.setArcScrubber(getResources().getDrawable(R.drawable.scrubber_start));
                }
                break;
            // Both transitional states share one branch that locks input without restyling.
            case DISCONNECTING:
            case CONNECTING:
                if(seekArc!=null) {
                    seekArc.setEnabled(false);
                }
                setEnabled(false);
                break;
        }
    }
    /**
     * The current look is not reapplied here, so the arc picks up styling only on the next
     * changeState call.
     */
    public void setSeekArc(ShareGSeekArcTime seekArc1){
        seekArc = seekArc1;
    }
}
