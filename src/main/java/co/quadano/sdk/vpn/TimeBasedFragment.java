/*
 * Shows the time-based screen: a dial whose steps map to minutes, a text field that shows the
 * chosen duration, a Start/Stop button and a launch-offer link. The dial range comes from the
 * TIME_* preferences and is pushed into the static ShareGSeekArcTime.mMax. Dial changes and button
 * taps write into the shared HomeVpn.thisSession, but only while its id is still "0". Control then
 * passes to HomeVpn.homeVpnApp. HomeVpn calls back through the OnseekArcTimeChangeListener methods
 * to enable or disable controls and to resync the dial.
 */
package co.quadano.sdk.vpn;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.c.ad;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.ui.components.ShareGSeekArcTime;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.utils.MyViewpager;
import co.quadano.sdk.utils.UserInterface;

import java.text.DecimalFormat;

public class TimeBasedFragment extends ad implements HomeVpn.OnseekArcTimeChangeListener {

    private Button connect_disconnect;
    public TextView txtMaxLimit;
    TextView txtMaxLimitType;
    public ShareGSeekArcTime seekArc;
    /**
     * These are static, so they always refer to the views of the most recently created instance,
     * and other classes can reach them without a reference to this fragment.
     */
    public static ImageView imgPrevious, imgNext;
    public static LinearLayout lyt_launch_offer;
    public TextView txtUseNow;
    public static TextView txtOfferText;
    /**
     * Dial configuration read from preferences in onCreateView: dial step i maps to startValue + i
     * × incrementValue minutes.
     */
    int dialerMax, startValue, endValue, incrementValue;
    SharedPreferences prefs;
    /**
     * The minute value last passed to display; the Start button stores it as the session's max
     * limit.
     */
    private double progress;

    public TimeBasedFragment() {
    }

    @Override
    public void disableStart(boolean b) {
        connect_disconnect.setEnabled(!b);
    }

    @Override
    public void disableUI() {
        connect_disconnect.setEnabled(false);
        if (seekArc != null)
            seekArc.setEnabled(false);
    }

    public void display(double value) {
        progress = value;
        DecimalFormat decimalFormat = new DecimalFormat("##.##");
        // Splits the minutes into whole hours and leftover minutes; for example, 90 gives "1.30"
        // with the HOUR label, while 45 gives "45 " with the MIN label. The leftover is not
        // zero-padded, so 65 shows "1.5".
        double converted = value / (double) 60;
        double remainder = value % (double) 60;
        String result = "";
        if (converted >= 1) {
            result = (int) converted + "." + (int) remainder;
            if (getActivity() != null)
                txtMaxLimitType.setText(getActivity().getResources().getString(R.string.maxlimit) + "(HOUR)");
        } else {
            result = (int) remainder + " ";
            if (getActivity() != null)
                txtMaxLimitType.setText(getActivity().getResources().getString(R.string.maxlimit) + "(MIN)");

        }
        txtMaxLimit.setText(result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_time_based, container, false);
        seekArc = (ShareGSeekArcTime) rootView.findViewById(R.id.seekArc);
        imgPrevious = (ImageView) rootView.findViewById(R.id.imgPrevious);
        imgNext = (ImageView) rootView.findViewById(R.id.imgNext);
        txtMaxLimitType = (TextView) rootView.findViewById(R.id.txtMaxLimitType);
        txtMaxLimit = (TextView) rootView.findViewById(R.id.textview_max_data_limit);
        lyt_launch_offer = (LinearLayout) rootView.findViewById(R.id.lyt_free_offer);
        txtUseNow = (TextView) rootView.findViewById(R.id.txtUseNow);
        txtOfferText = (TextView) rootView.findViewById(R.id.txtOfferText);
        connect_disconnect = (Button) rootView.findViewById(R.id.connect_disconnect_button);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());


        // The offer text embeds the raw launchOfferValueInMinutes preference string, which is
        // empty when the preference is unset.
        txtOfferText.setText(getActivity().getResources().getString(R.string.free) + prefs.getString("launchOfferValueInMinutes", "") + getActivity().getResources().getString(R.string.min_session));
        txtUseNow.setText(R.string.use_now);

        lyt_launch_offer.setVisibility(View.GONE);

        endValue = (int) (prefs.getInt(Constants.TIME_END_VALUE, 0));
        startValue = (int) (prefs.getInt(Constants.TIME_BASE_VALUE, 0));
        incrementValue = (int) (prefs.getInt(Constants.TIME_INCREMENT, 0));

        // For example, start 30, end 180 and increment 15 give 10 dial steps.
        dialerMax = (int) (endValue - startValue) / incrementValue;

        // mMax is static, so this sets the maximum for every ShareGSeekArcTime, not only this
        // fragment's dial.
        ShareGSeekArcTime.mMax = dialerMax;

        display(startValue);
        // Overrides the label set by display, so the first draw always reads MIN, even if
        // startValue is 60 or more.
        txtMaxLimitType.setText(getActivity().getResources().getString(R.string.maxlimit) + "(MIN)");
        // Only a not-yet-started session takes the start value; otherwise progress keeps whatever
        // display just stored.
        if (HomeVpn.thisSession.getSessionId().equals("0"))
            progress = (double) startValue;
        connect_disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings are fixed only before a session exists; during a session the button
                // just hands off to HomeVpn.
                if (HomeVpn.thisSession.getSessionId().equals("0")) {
                    HomeVpn.thisSession.setLaunchOfferAvailable(false);
                    HomeVpn.thisSession.setPromoId(null);
                    HomeVpn.thisSession.setMaxDataLimit(progress);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(Constants.SESSION_TYPE, "time");
                    editor.commit();
                }
                // The launch-offer flag was cleared above only for new sessions, so a running
                // offer session still routes to startLaunchOfferSession.
                if (HomeVpn.thisSession.isLaunchOfferAvailable())
                    HomeVpn.homeVpnApp.startLaunchOfferSession();
                else

                    HomeVpn.homeVpnApp.connect_disconnect_time();
            }
        });
        HomeVpn.setOnseekArcChangeListener(this);
        int progressWidth = UserInterface.getPixelsFromDensity(getActivity(), 13);
        seekArc.setArcWidth(progressWidth);
        seekArc.setProgressWidth(progressWidth);
        final ShareGSeekArcTime.onSeekArcProgress time = new ShareGSeekArcTime.onSeekArcProgress() {

            @Override
            public void onChanged(ShareGSeekArcTime seekArc, int percentage, boolean fromuser) {
                // Maps the dial step back to minutes; for example, step 4 with increment 15 and
                // start 30 gives 90.
                int time = (int) (percentage * incrementValue + startValue);

                if (HomeVpn.thisSession.getSessionId().equals("0")) {

                    // The price is prorated from the per-minute rate; for example, 90 minutes at
                    // 0.5 per minute gives 0.75.
                    HomeVpn.thisSession.setCost(((double) time * HomeVpn.thisSession.getCostPerMin()) / (double) 60);
                    HomeVpn.homeVpnApp.updateTimeSession(time);
                }

                display(time);
            }
        };
        seekArc.setOnSeekArcProgress(time);

        seekArc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stops the pager from swiping while the dial is being dragged. Swiping
                        // comes back on release only when SESSION_COUNT is 2, the case where both
                        // pages exist.
                        MyViewpager.haveScroll = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (prefs.getInt(Constants.SESSION_COUNT, 2) == 2) {
                            MyViewpager.haveScroll = true;

                        }
                        break;
                    case MotionEvent.ACTION_MOVE:

                        break;
                }
                // Returning false lets the arc still receive the event and handle the drag itself.
                return false;
            }
        });


        imgPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeVpn.mPager.setCurrentItem(0);
            }
        });

        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeVpn.mPager.setCurrentItem(1);
            }
        });

        txtUseNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (prefs.getString("launchOfferValueInMinutes", null) != null) {
                    // This line runs before the session-id check, so tapping the link changes the
                    // limit even while a session is active.
                    HomeVpn.thisSession.setMaxDataLimit(Double.parseDouble(prefs.getString("launchOfferValueInMinutes", "0")));

                    if (HomeVpn.thisSession.getSessionId().equals("0")) {
                        HomeVpn.thisSession.setLaunchOfferAvailable(true);
                        HomeVpn.thisSession.setSessionType("time");
                        HomeVpn.thisSession.setPromoId(null);
                        HomeVpn.thisSession.setMaxDataLimit(Double.parseDouble(prefs.getString("launchOfferValueInMinutes", "0")));
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(Constants.SESSION_TYPE, "time");
                        editor.commit();
                    }
                    HomeVpn.homeVpnApp.startLaunchOfferSession();
                }
            }
        });

        Log.d("Values", prefs.getInt(Constants.SESSION_COUNT, 0) + " " + prefs.getString(Constants.SESSION_FIRST, ""));

        // With two session types, the arrows point only toward the other page: if time is shown
        // first, only Next is visible, otherwise only Previous. With a single type, both are
        // hidden.
        if (prefs.getInt(Constants.SESSION_COUNT, 2) == 2) {
            if (prefs.getString(Constants.SESSION_FIRST, "").equals("time")) {
                imgPrevious.setVisibility(View.GONE);
                imgNext.setVisibility(View.VISIBLE);
            } else {
                imgPrevious.setVisibility(View.VISIBLE);
                imgNext.setVisibility(View.GONE);
            }
        } else {
            imgPrevious.setVisibility(View.GONE);
            imgNext.setVisibility(View.GONE);
        }


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void updateMaxLimit(double progress) {
        // The dial position comes from the session's stored limit, not from the argument; for
        // example, a limit of 90 with start 30 and increment 15 gives step 4. The text uses the
        // argument.
        int dialerProgress = ((int) HomeVpn.thisSession.getMaxDataLimit() - startValue) / incrementValue;
        seekArc.setProgress(dialerProgress);
        display(progress);
    }

    @Override
    public void updateUI(boolean b) {
        // Broad catch, because getContext() can return null once the fragment is detached when
        // HomeVpn calls back.
        try {
            if (b) {
                connect_disconnect.setBackground(getContext().getResources().getDrawable(R.drawable.button_enabled));
                if (Constants.isChines)
                    connect_disconnect.setText("开始");
                else
                    connect_disconnect.setText("Start");

                connect_disconnect.setEnabled(true);
                if (seekArc != null) {
                    seekArc.setEnabled(true);
                    seekArc.setArcProgressColor(getResources().getColor(R.color.green));
                    seekArc.setArcScrubber(getResources().getDrawable(R.drawable.home_scrollergreen1));
                }
            } else {
                connect_disconnect.setBackground(getContext().getResources().getDrawable(R.drawable.button_disabled));
                if (Constants.isChines)
                    connect_disconnect.setText("停止");
                else
                    connect_disconnect.setText("Stop");
                // The button stays enabled in the Stop state, so the user can still disconnect;
                // only the dial is locked.
                connect_disconnect.setEnabled(true);
                if (seekArc != null) {
                    seekArc.setEnabled(false);
                    seekArc.setArcProgressColor(getResources().getColor(R.color.orange));
                    seekArc.setArcScrubber(getResources().getDrawable(R.drawable.home_scrollered1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
