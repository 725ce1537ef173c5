/*
 * Drives a start/stop Button and an optional ShareGSeekArc from a local four-value state or from a
 * VpnStateService.State, setting background, enabled flags, arc colour and scrubber per state.
 * Transitions of the local state are logged under the "TestConnection" tag. Labels are always
 * English. LOADING only logs, so the controls keep the look of the state before it. Constructors
 * apply a state before setSeekArc can run, so the first call styles the button alone.
 */
package co.quadano.sdk.ui.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import co.quadano.sdk.R;

import org.strongswan.android.logic.VpnStateService;

public class ShareGStartStopButtonData extends Button {
    public enum ShareGState {START, STOP, LOADING, DISABLED}

    private boolean isStart = true;

    private ShareGSeekArc seekArc;
    /**
     * Set only by the two constructors that take no AttributeSet; the inflation constructors leave
     * it null.
     */
    SharedPreferences prefs;

    public ShareGStartStopButtonData(Context context) {
        super(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        changeState(ShareGState.START);
    }

    public ShareGStartStopButtonData(Context context, ShareGState state) {
        super(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        changeState(state);
    }

    public ShareGStartStopButtonData(Context context, AttributeSet attrs) {
        super(context, attrs);
        changeState(ShareGState.START);
    }

    public ShareGStartStopButtonData(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        changeState(ShareGState.START);
    }

    /**
     * The four-argument Button constructor exists from API 21, which is why it is annotated.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShareGStartStopButtonData(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        changeState(ShareGState.START);
    }

    @TargetApi(21)
    public void changeState(ShareGState state) {
        switch (state) {
            case START:
                // The Log calls in this method only trace which branch ran and do not affect the
                // styling.
                Log.d("TestConnection", "Start");
                setBackground(getContext().getResources().getDrawable(R.drawable.button_enabled));
                setText("Start");
                setEnabled(true);
                if(seekArc != null) {
                    seekArc.setEnabled(true);
                    seekArc.setArcProgressColor(getResources().getColor(R.color.green));
                    seekArc.setArcScrubber(getResources().getDrawable(R.drawable.home_scrollergreen1));
                }
                break;
            case STOP:
                Log.d("TestConnection", "stop");
                setBackground(getContext().getResources().getDrawable(R.drawable.button_disabled));
                setText("Stop");
                // STOP keeps the button pressable while the arc is disabled, so the arc can only
                // be dragged in START.
                setEnabled(true);
                if(seekArc != null) {
                    Log.d("TestConnection", "have seek");
                    seekArc.setEnabled(false);
                    seekArc.setArcProgressColor(getResources().getColor(R.color.orange));
                    seekArc.setArcScrubber(getResources().getDrawable(R.drawable.home_scrollered1));
                } else {
                    Log.d("TestConnection", "No seek arc");
                }
                break;
            // LOADING changes neither the button nor the arc, so both keep the enabled flag and
            // look of the previous state.
            case LOADING:
                Log.d("TestConnection", "loading");
                break;
            case DISABLED:
                Log.d("TestConnection", "disabled");
                // Only the enabled flags change; background and text stay as the previous state
                // set them.
                setEnabled(false);
                if(seekArc != null) {
                    seekArc.setEnabled(false);
                }
                break;
        }
    }

    @TargetApi(21)
    public void changeState(VpnStateService.State state) {
        // This overload never touches the text and uses other colour and scrubber resources than
        // the local one. An enum value with no case here changes nothing, and a null state throws
        // NullPointerException at the switch.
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
                // Background is left as the last steady state set it, only the enabled flag drops.
                setEnabled(false);
                break;
        }
    }

    /**
     * Only stores the arc; its colour and scrubber change at the next changeState call.
     */
    public void setSeekArc(ShareGSeekArc arc) {
        seekArc = arc;
    }


}
