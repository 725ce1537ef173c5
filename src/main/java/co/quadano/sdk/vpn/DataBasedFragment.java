/*
 * Shows a dial for picking a VPN data limit in megabytes and starts data sessions from it.
 * onCreateView reads the start, end and step values from the default shared preferences, turns
 * each dial position into a megabyte amount and shows it in MB or GB. While the shared
 * HomeVpn.thisSession has id "0", dial moves also update its cost, and the start button and the
 * "use now" label fill in that session before handing off to HomeVpn.homeVpnApp. HomeVpn calls
 * back through the listener methods to move the dial and switch the button and dial between
 * states. The views held in static fields refer to whichever instance last ran onCreateView.
 */
package co.quadano.sdk.vpn;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.c.ad;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.ui.components.ShareGSeekArc;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.utils.MyViewpager;
import co.quadano.sdk.utils.UserInterface;

import java.text.DecimalFormat;

/**
 * Data based vpn fragment
 */
public class DataBasedFragment extends ad implements HomeVpn.OnseekArcDataChangeListener {


    /**
     * Set in onCreateView and read later by the touch and click listeners.
     */
    SharedPreferences prefs;
    public static ShareGSeekArc seekArc;
    TextView txtMaxLimitType;
    /**
     * Range and step of the dial in megabytes, read from preferences in onCreateView.
     */
    int endValue;
    int startValue;
    int incrementValue;
    /**
     * Number of dial steps between startValue and endValue.
     */
    int dialerMax;
    public static ImageView imgNext;
    public static ImageView imgPrevious;
    public static LinearLayout lyt_launch_offer;
    public TextView txtMaxLimit;
    public TextView txtUseNow;
    public static TextView txtOfferText;
    private Button connect_disconnect;
    /**
     * Last megabyte value passed to display; the start button stores it as the session's max data
     * limit.
     */
    private double progress;





    /**
     * Only switches the start button; the dial keeps its enabled state.
     */
    @Override
    public void disableStart(boolean disable){

                if(disable){
                    connect_disconnect.setEnabled(false);
                }else{
                    connect_disconnect.setEnabled(true);
                }


    }

    /**
     * Takes megabytes and shows values over 1024 as GB with up to two decimals, e.g. 1536 gives
     * "1.5" (GB) and 512 gives "512" (MB); exactly 1024 gives 1.0, which is not over 1, so it
     * shows "1024" (MB).
     */
    public void display(double progress){
        this.progress = progress;
        DecimalFormat df = new DecimalFormat("##.##");
        double value = progress/1024.0;
        String text="";
        if(value>1){
            text = df.format(value);
            // The unit label changes only while attached to an activity, but the number below is
            // always set.
            if(getActivity()!=null) {
                txtMaxLimitType.setText(getActivity().getResources().getString(R.string.maxlimit)+"(GB)");

            }
        }
        else {
            text = (int)progress + "";
            if(getActivity()!=null) {
                txtMaxLimitType.setText(getActivity().getResources().getString(R.string.maxlimit)+"(MB)");
            }
        }
        txtMaxLimit.setText(text);
    }

    /**
     * Unlike updateUI(false), this also disables the start button.
     */
    @Override
    public void disableUI() {

                connect_disconnect.setEnabled(false);
                if(seekArc!=null)
                    seekArc.setEnabled(false);


    }

    public DataBasedFragment() {
        // Required empty public constructor
    }


    @Override  public void onCreate(Bundle savedInstanceState) {  super.onCreate(savedInstanceState); }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_cost_based_fargment, container, false);
        seekArc = (ShareGSeekArc)v.findViewById(R.id.seekArc);
        txtMaxLimit = (TextView)v.findViewById(R.id.textview_max_data_limit);
        txtMaxLimitType = (TextView)v.findViewById(R.id.txtMaxLimitType);
        imgNext = (ImageView)v.findViewById(R.id.imgNext);
        imgPrevious = (ImageView)v.findViewById(R.id.imgPrevious);

        lyt_launch_offer = (LinearLayout)v.findViewById(R.id.lyt_free_offer);
        txtUseNow = (TextView) v.findViewById(R.id.txtUseNow);
        txtOfferText = (TextView) v.findViewById(R.id.txtLaunchofferLabel);
        connect_disconnect = (Button)v.findViewById(R.id.connect_disconnect_button);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        endValue = prefs.getInt(Constants.DATA_END_VALUE,0);
        startValue = prefs.getInt(Constants.DATA_BASE_VALUE,0);
        incrementValue = prefs.getInt(Constants.DATA_INCREMENT,0);
        // Integer division drops any remainder, e.g. start 100, end 5150, step 100 gives 50 steps;
        // the step value must be nonzero. mMax is static, so it applies to the class, not just
        // this dial.
        dialerMax = (endValue-startValue)/incrementValue;
        ShareGSeekArc.mMax = dialerMax;

        display(startValue);
        txtOfferText.setText(getResources().getString(R.string.free)+" "+prefs.getString("launchOfferValueInMBs","")+getResources().getString(R.string.min_session));
        txtUseNow.setText(R.string.use_now);
        lyt_launch_offer.setVisibility(View.GONE);
        // 13 dp in pixels, used as both the arc width and the progress width.
        int pixels = UserInterface.getPixelsFromDensity(getActivity(),13);

        seekArc.setArcWidth(pixels);
        seekArc.setProgressWidth(pixels);
        // Runs after display and sets the (MB) label whatever unit display chose.
        txtMaxLimitType.setText(getActivity().getResources().getString(R.string.maxlimit)+"(MB)");

        //register this fragment for seekArc data changes

        HomeVpn.setOnseekArcDataChangeListener(this);

        ShareGSeekArc.onSeekArcProgress o = new ShareGSeekArc.onSeekArcProgress() {
            @Override
            public void onChanged(ShareGSeekArc seekArc, int progress, boolean fromUser) {

                // Maps a position to megabytes, e.g. position 3 with start 100 and step 100 gives
                // 400, capped at 5120.
                int integerProgress = (progress*incrementValue)+startValue;
                if(integerProgress>5120){
                    integerProgress = 5120;
                }
                // Cost is updated only while the session id is "0", as megabytes times a 1024th of
                // the per-MB cost, e.g. 2048 at 0.01 gives 0.02.
                if(HomeVpn.thisSession.getSessionId().equals("0")){
                    HomeVpn.thisSession.setCost(integerProgress* (HomeVpn.thisSession.getCostPerMb()/1024));
                    HomeVpn.homeVpnApp.updateCostSession(integerProgress);
                }
                // The last position shows endValue itself, which can differ from the stepped
                // value, e.g. 5150 instead of 5100 in the example above.
                if(progress==dialerMax)
                    display(endValue);
                else
                    display(integerProgress);
            }
        };

        seekArc.setOnSeekArcProgress(o);

        seekArc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Pressing the dial turns off pager scrolling so a drag does not change pages;
                // releasing turns it back on only when the stored session count (default 2) is 2.
                // Returning false leaves the event to the dial.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        MyViewpager.haveScroll=false;
                        break;
                    case MotionEvent.ACTION_UP:
                        if(prefs.getInt(Constants.SESSION_COUNT,2)==2) {
                            MyViewpager.haveScroll = true;
                        }
                        break;

                }

                return false;
            }
        });


        if(HomeVpn.thisSession.getSessionId().equals("0"))
            progress = startValue;

        connect_disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // For a session not yet started: clears the offer and promo, marks it as a data
                // session with the shown value as its limit, and saves the type to preferences
                // with a blocking commit.
                if(HomeVpn.thisSession.getSessionId().equals("0")){
                    HomeVpn.thisSession.setLaunchOfferAvailable(false);
                    HomeVpn.thisSession.setPromoId(null);
                    HomeVpn.thisSession.setSessionType("data");
                    HomeVpn.thisSession.setMaxDataLimit(progress);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(Constants.SESSION_TYPE,"data");
                    editor.commit();
                }



                // A new session had the flag cleared just above, so it takes the data path; the
                // launch-offer path is reached only when a session whose id is not "0" still has
                // the flag set.
                if (HomeVpn.thisSession.isLaunchOfferAvailable()){
                    HomeVpn.homeVpnApp.startLaunchOfferSession();
                } else {
                    HomeVpn.homeVpnApp.connect_disconnect_data();
                }
            }
        });

        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                // Page 1 of the home pager.
                HomeVpn.mPager.setCurrentItem(1);
            }
        });

        imgPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 0 of the home pager.
                HomeVpn.mPager.setCurrentItem(0);
            }
        });


        txtUseNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when an offer amount is stored; it is parsed as megabytes, and a
                // non-numeric value would throw NumberFormatException.
                if(prefs.getString("launchOfferValueInMBs",null)!=null){
                    HomeVpn.thisSession.setMaxDataLimit(Double.parseDouble(prefs.getString("launchOfferValueInMBs","0")));

                    if (HomeVpn.thisSession.getSessionId().equals("0")) {
                        HomeVpn.thisSession.setLaunchOfferAvailable(true);
                        HomeVpn.thisSession.setSessionType("data");
                        HomeVpn.thisSession.setPromoId(null);
                        // Local preferences that shadow the field of the same name.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(Constants.SESSION_TYPE,"data");
                        editor.commit();
                    }
                    // The offer session starts whether or not the session id was "0".
                    HomeVpn.homeVpnApp.startLaunchOfferSession();
                }
            }
        });


        // Arrows show only when the session count is 2; if HomeVpn.first is "time" this page is
        // the second one, so only the back arrow is shown.
        if(prefs.getInt(Constants.SESSION_COUNT,2)==2){
            if(HomeVpn.first.equals("time")){
                    imgPrevious.setVisibility(View.VISIBLE);
                    imgNext.setVisibility(View.GONE);
              }
            else{
                    imgPrevious.setVisibility(View.GONE);
                    imgNext.setVisibility(View.VISIBLE);

            }
        }else {
            imgPrevious.setVisibility(View.GONE);
            imgNext.setVisibility(View.GONE);
        }


        return v;
    }


    /**
     * Shows the given limit, but places the dial from the session's stored max limit, e.g. 600
     * with start 100 and step 100 gives position 5.
     */
    @Override
    public void updateMaxLimit(double maxLimit) {

                display(maxLimit);
                int diff = ((int)HomeVpn.thisSession.getMaxDataLimit()-startValue)/incrementValue;
                seekArc.setProgress(diff);
    }

    /**
     * true shows "Start" with a green dial that can move; false shows "Stop" with an orange,
     * locked dial. The button stays enabled in both states.
     */
    @Override
    public void updateUI(boolean started) {
        // HomeVpn may still hold a page of an earlier home screen, detached and without a context.
        if (getContext() == null) {
            return;
        }
        if(started){

            connect_disconnect.setBackground(getContext().getResources().getDrawable(R.drawable.button_enabled));
            if(Constants.isChines)
            connect_disconnect.setText("开始");
            else
            connect_disconnect.setText("Start");
            connect_disconnect.setEnabled(true);
            if(seekArc!=null) {
                seekArc.setEnabled(true);
                seekArc.setArcProgressColor(getResources().getColor(R.color.green));
                seekArc.setArcScrubber(getResources().getDrawable(R.drawable.home_scrollergreen1));
            }
        }else{
            connect_disconnect.setBackground(getContext().getResources().getDrawable(R.drawable.button_disabled));
            if(Constants.isChines) {
                connect_disconnect.setText("停止");
            }else
                connect_disconnect.setText("Stop");

            connect_disconnect.setEnabled(true);
            if(seekArc!=null) {
                seekArc.setEnabled(false);
                seekArc.setArcProgressColor(getResources().getColor(R.color.orange));
                seekArc.setArcScrubber(getResources().getDrawable(R.drawable.home_scrollered1));
            }
        }

    }


    @Override
    public void onResume() {
        super.onResume();

    }

}
