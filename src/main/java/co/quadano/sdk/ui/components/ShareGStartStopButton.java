/*
 * Styles a start/stop control and an optional ShareGSeekArc together, from either a local
 * four-value state or a VpnStateService.State. Each changeState overload sets a background
 * drawable and the enabled flag. When an arc has been attached through setSeekArc, it also sets
 * the arc's enabled flag, progress colour and scrubber drawable. Every constructor applies a state
 * at once, before any arc can be attached, so the arc is styled only from the next changeState
 * call.
 */
package co.quadano.sdk.ui.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.widget.i;
import android.util.AttributeSet;

import co.quadano.sdk.R;
import co.quadano.sdk.utils.Constants;

import org.strongswan.android.logic.VpnStateService;

public class ShareGStartStopButton extends i {
    /**
     * States for the first changeState overload: START and STOP leave the button clickable,
     * LOADING and DISABLED do not.
     */
    public enum ShareGState {START, STOP, LOADING, DISABLED}

    private boolean isStart = true;

    /**
     * Stays null until setSeekArc is called, and every arc update below is skipped while it is
     * null.
     */
    private ShareGSeekArc seekArc;

    public ShareGStartStopButton(Context context) {
        super(context);
        changeState(ShareGState.START);
    }

    public ShareGStartStopButton(Context context, ShareGState state) {
        super(context);
        changeState(state);
    }

    public ShareGStartStopButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        changeState(ShareGState.START);
    }

    public ShareGStartStopButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        changeState(ShareGState.START);
    }

    @TargetApi(21)
    public void changeState(ShareGState state) {
        switch (state) {
            case START:
                setBackground(getContext().getResources().getDrawable(R.drawable.button_enabled));
                // The flag is read on every call, so changing it relabels the button only at the
                // next START or STOP.
                if(Constants.isChines)
                    setText("开始");
                else
                    setText("Start");
                setEnabled(true);
                if(seekArc != null) {
                    seekArc.setEnabled(true);
                    seekArc.setArcProgressColor(getResources().getColor(R.color.green));
                    seekArc.setArcScrubber(getResources().getDrawable(R.drawable.home_scrollergreen1));
                }
                break;
            case STOP:
                // The button stays enabled so it can be pressed, but the arc is disabled, so the
                // arc can only be dragged in the START state.
                setBackground(getContext().getResources().getDrawable(R.drawable.button_disabled));
                if(Constants.isChines)
                    setText("停止");
                else
                    setText("Stop");
                setEnabled(true);
                if(seekArc != null) {
                    seekArc.setEnabled(false);
                    seekArc.setArcProgressColor(getResources().getColor(R.color.orange));
                    seekArc.setArcScrubber(getResources().getDrawable(R.drawable.home_scrollered1));
                }
                break;
            // loading disables the button just like DISABLED
            case LOADING:
            case DISABLED:
                // Background and text keep whatever the previous state set.
                setEnabled(false);
                if(seekArc != null) {
                    seekArc.setEnabled(false);
                }
                break;
        }
    }

    @TargetApi(21)
    public void changeState(VpnStateService.State state) {
        // Unlike the first overload, this never changes the text and uses other colour and
        // scrubber resources. An enum value with no case here changes nothing, and a null state
        // throws NullPointerException at the switch.
        switch (state) {
            case CONNECTED:
                setBackground(getContext().getResources().getDrawable(R.drawable.button_disabled));
                setEnabled(true);
                if(seekArc != null) {
                    seekArc.setEnabled(false);
                    seekArc.setArcProgressColor(getResources().getColor(R.color.arc_stop));
                    seekArc.setArcScrubber(getResources().getDrawable(R.drawable.scrubber_stop));
                }
                break;
            case DISABLED:
                setBackground(getContext().getResources().getDrawable(R.drawable.button_enabled));
                setEnabled(true);
                if(seekArc != null) {
                    seekArc.setEnabled(true);
                    seekArc.setArcProgressColor(getResources().getColor(R.color.arc_start));
                    seekArc.setArcScrubber(getResources().getDrawable(R.drawable.scrubber_start));
                }
                break;
            // transitional states lock the controls
            case CONNECTING:
            case DISCONNECTING:
                if(seekArc != null) {
                    seekArc.setEnabled(false);
                }
                setEnabled(false);
                break;
        }
    }

    /**
     * Only stores the arc, which keeps its current look until the next changeState call.
     */
    public void setSeekArc(ShareGSeekArc arc) {
        seekArc = arc;
    }
}
