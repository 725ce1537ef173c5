/*
 * Shows the user's account summary: phone number, join date, credit balance, session totals and
 * the current data plan. onCreateView fills the phone and join date from default shared
 * preferences, then posts an initial load that calls getSummary. getSummary requests "me/profile"
 * through NetworkTask. On success handleSummry parses the JSON into a SummaryResponse, and
 * populateSummary writes it into the views and stores the join date the first time. On error a
 * snackbar offers a retry, or for response code 401 the Splash screen replaces the main container;
 * the refresh spinner stops when each callback ends.
 */
package co.quadano.sdk.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.aa;
import android.support.v4.c.ad;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.network.CallBackListener;
import co.quadano.sdk.network.NetworkTask;
import co.quadano.sdk.pojo.SummaryResponse;
import co.quadano.sdk.utils.ConnectionUtils;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.utils.GsonUtils;
import co.quadano.sdk.utils.OnNetworkStateChange;
import co.quadano.sdk.utils.ServerError;
import co.quadano.sdk.utils.UserInterface;

import java.text.DecimalFormat;

/**
 * Outer holder only; the private constructor leaves getInstance as the way to obtain the screen.
 */
public class MyAccount {
    private final String TAG = "ShareG MyAccountResponse";
    private MyAccount() {
        //This class is not publicly instantiable
    }
    /**
     * Each call builds a new mInstance; no instance is cached or reused.
     */
    public static ad getInstance() {
        return  new Singleton.mInstance();
    }

    private static class Singleton {
        /**
         * The screen itself; its view fields are assigned in onCreateView, so they are null before
         * the view is inflated.
         */
        public static final class mInstance extends ad {

            private final String TAG = "ShareG MyAccount UserInterface";


            public TextView joinDate;
            private LinearLayout llFogg;
            private SeekBar sbFoggDataUsage;

            private ImageView ivBack;
            private TextView tvPhoneNo;
            private TextView tvFoggData;
            private TextView tvFoggDaysLeft;

            private TextView tvTotalSessions;
            private TextView tvTotalSessionsData;

            private TextView tvProfit;
            private TextView tvPlanName;
            private ImageView ivChangePassword;
            private SharedPreferences preferences;
            private SwipeRefreshLayout mSwipeRefreshLayout;

            private LinearLayout llSavingsContainer;

            private LinearLayout cvMSavings;

            private String phoneNo;
            /**
             * Join date read from preferences; null means none is stored yet, which tells
             * populateSummary to save the server's value.
             */
            public String joinedD;
            TextView txtCredits;
            /**
             * Last parsed profile; handleSummry sets it just before populateSummary reads it.
             */
            private SummaryResponse summeryResponse;
            public TextView topBarTitle;

            public ShareGApplication sharegApplication;

            public mInstance() {
            }


            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // The cast requires the hosting application to be a ShareGApplication, otherwise a
                // ClassCastException is thrown here.
                sharegApplication = (ShareGApplication) getActivity().getApplication();
            }


            /**
             * Each call starts a new request, so a pull-to-refresh during a pending load sends a
             * second one; the callback runs when the response or error arrives.
             */
            private void getSummary() {
                final NetworkTask networkTask = new NetworkTask(getActivity(), false, 1);
                networkTask.setCallbackListener(new CallBackListener() {
                    @Override
                    public void callback(String val, final ServerError error) {
                        Log.d("Responserom",val + " g");
                        // With no error but a null body neither branch runs, and only the spinner
                        // is stopped below.
                        if (error == null && val != null) {
                            handleSummry(val);

                        } else if (error != null) {
                            UserInterface.showSnack(error.getResponseMessage(), true, getView(), Constants.isChines?"重试":"RETRY", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A 401 sends the user to Splash.getInstance(2) in
                                    // shareg_main_container through the application's child
                                    // fragment manager; any other code retries the load.
                                    if(error.getResponseCode()==401){
                                        android.support.v4.c.ad fragment = Splash.getInstance(2);
                                        ((ShareGApplication) getActivity().getApplication()).getChildFragmentManager().a().b(R.id.shareg_main_container, fragment).h();
                                    }else {
                                        // The retry turns the spinner back on before
                                        // re-requesting, because the callback that showed this
                                        // snackbar has already turned it off.
                                        mSwipeRefreshLayout.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mSwipeRefreshLayout.setRefreshing(true);
                                                getSummary();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        // Runs after success and failure alike, so the spinner stops once any
                        // response is handled.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
                networkTask.execute("me/profile");
            }

            /**
             * Does nothing when a connection exists and does not reload the summary; when offline,
             * its snackbar's retry calls it again, so the prompt keeps returning until
             * connectivity is back.
             */
            public void checkConnection() {
                if(!ConnectionUtils.isConnectedToInternet(getActivity())) {
                    // The two branches differ only in message language; inside each branch the
                    // label ternary can yield only one value.
                    if(Constants.isChines) {
                        UserInterface.showSnack("没有互联网连接", true, getView(), Constants.isChines?"重试":"RETRY", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                checkConnection();
                            }
                        });
                    }
                    else{
                        UserInterface.showSnack("No internet connectivity.", true, getView(), Constants.isChines?"重试":"RETRY", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                checkConnection();
                            }
                        });
                    }
                }
            }

            /**
             * Every state change first dismisses any visible snackbar, so coming back online
             * clears the offline prompt; only a disconnect shows a new one.
             */
            private OnNetworkStateChange onNetworkStateChange = new OnNetworkStateChange() {
                @Override
                public void onStateChanged(Boolean connected) {
                    UserInterface.dismissSnack();
                    if (!connected) {
                        if(Constants.isChines) {
                            UserInterface.showSnack("没有互联网连接", true, getView(), Constants.isChines?"重试":"RETRY", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    checkConnection();
                                }
                            });
                        }
                        else{
                            UserInterface.showSnack("No internet connectivity.", true, getView(), Constants.isChines?"重试":"RETRY", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    checkConnection();
                                }
                            });
                        }
                    }
                }
            };

            /**
             * Any exception, from parsing or from populateSummary reading a missing nested object,
             * is printed and swallowed, leaving the views unchanged or only partly filled.
             */
            public void handleSummry(String str) {
                try {
                    summeryResponse = GsonUtils.getInstance().fromJson(str, SummaryResponse.class);
                    populateSummary();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }



            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

                // The container is passed only for layout parameters; it is not attached here.
                final View view = inflater.inflate(R.layout.my_accounts, container, false);

                ivBack=(ImageView)view.findViewById(R.id.iv_back);

                tvPhoneNo=(TextView)view.findViewById(R.id.tv_phone_header);
                ivChangePassword=(ImageView)view.findViewById(R.id.iv_changepass);
                sbFoggDataUsage=(SeekBar)view.findViewById(R.id.sb_fogg_data_usage);
                tvFoggData=(TextView)view.findViewById(R.id.tv_fogg_data);
                tvFoggDaysLeft=(TextView)view.findViewById(R.id.tv_fogg_days_left);
                tvTotalSessions=(TextView)view.findViewById(R.id.tv_total_session);
                tvTotalSessionsData=(TextView)view.findViewById(R.id.tv_total_session_data);
                tvProfit=(TextView)view.findViewById(R.id.tv_profit);

                llFogg=(LinearLayout)view.findViewById(R.id.ll_fogg);

                tvPlanName=(TextView)view.findViewById(R.id.tv_plan_name);
                txtCredits=(TextView)view.findViewById(R.id.tv_total_credits);

                llSavingsContainer=(LinearLayout)view.findViewById(R.id.ll_savings_container);

                cvMSavings=(LinearLayout)view.findViewById(R.id.card_view);

                topBarTitle = (TextView) view.findViewById(R.id.textView_top_bar_title);

                joinDate = (TextView) view.findViewById(R.id.tv_joined);

                // In SDK mode the title size comes from a dimension resource; getDimension already
                // returns pixels, hence COMPLEX_UNIT_PX.
                if(ShareGApplication.isSDK) {
                    topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.top_bar_title_size_sdk));
                }

                // populateSummary writes "joined" to this same default preferences file, so on
                // later visits the join date appears before the network answers.
                preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                phoneNo = preferences.getString("phone", null);

                joinedD = preferences.getString("joined", null);

                if(phoneNo !=null)
                    tvPhoneNo.setText(phoneNo);
                if(joinedD!=null) {
                    if(Constants.isChines)
                            joinDate.setText("加入 "+ UserInterface.getDateString(joinedD));
                    else
                        joinDate.setText("JOINED " + UserInterface.getDateString(joinedD));
                }

                mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refreshView);

                // The spinner cycles through these three colours.
                mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.toolbar_bottom), getResources().getColor(R.color.bottom_icon_text), getResources().getColor(R.color.button_color));
                mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.b_2() {
                    @Override
                    public void onRefresh() {
                        getSummary();
                    }
                });

                // Posting defers the first load until the layout is attached, so the spinner shows
                // while the initial request runs.
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                        getSummary();
                    }
                });

                // Opens ChangePassword in shareg_main_container.
                ivChangePassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        android.support.v4.c.ad fragment = ChangePassword.getInstance();
                        getFragmentManager().a().b(R.id.shareg_main_container, fragment).a("").h();
                    }
                });

                ivBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().e();
                    }
                });

                return view;
            }


            @Override
            public void onPause() {
                super.onPause();
                // Clears any pending snackbar so it does not stay over the next screen.
                UserInterface.dismissSnack();
            }

            /**
             * Requires summeryResponse and its ShareG object to be non-null; a missing one throws,
             * and handleSummry catches the exception.
             */
            public void populateSummary()
            {

                // Only when no join date was stored: it saves getDoj with apply, an asynchronous
                // write, and shows it. joinedD itself stays null, so every later refresh on this
                // screen repeats the save.
                if(joinedD==null)
                {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString("joined", summeryResponse.getDoj());
                    editor.apply();
                    if(Constants.isChines)
                            joinDate.setText("加入 "+UserInterface.getDateString(summeryResponse.getDoj()));
                    else
                        joinDate.setText("JOINED "+UserInterface.getDateString(summeryResponse.getDoj()));

                }

                // "#.##" keeps at most two decimals and drops trailing zeros: 3.456 becomes
                // "3.46", 12.5 stays "12.5", 7.0 becomes "7".
                DecimalFormat df = new DecimalFormat("#.##");
                txtCredits.setText(""+df.format(summeryResponse.getCredits()));

                // Concatenation with "" turns the count into text.
                tvTotalSessions.setText(""+summeryResponse.getShareG().getCount());
                // byte counts shown in MB
                tvTotalSessionsData.setText((( int)(summeryResponse.getShareG().getConsumed().longValue()/1048576L)+" MB"));

                // The plan section is made visible only when a plan exists; otherwise llFogg keeps
                // whatever visibility it already has.
                if(summeryResponse.getPlan()!=null)
                {
                    llFogg.setVisibility(View.VISIBLE);
                    // The remaining days are computed from the plan's expiry value by
                    // UserInterface.getNoOfDaysFromToday.
                    tvFoggDaysLeft.setText(UserInterface.getNoOfDaysFromToday(summeryResponse.getPlan().getExpires())+" days left");
                    // Bytes become whole megabytes by integer division, which truncates: 5,500,000
                    // bytes gives 5, since one MB is 1,048,576 bytes.
                    int max =(int)(summeryResponse.getPlan().getLimit().longValue()/1048576L);
                    int progress=(int)(summeryResponse.getPlan().getConsumed().longValue()/1048576L);

                    sbFoggDataUsage.setMax(max);
                    sbFoggDataUsage.setProgress(progress);
                    // Remaining data is max minus progress: a 2048 MB limit with 512 MB used shows
                    // "1536 MB". If usage exceeds the limit the text turns negative while the bar
                    // stops at its maximum.
                    tvFoggData.setText(max-progress+" MB");
                    tvPlanName.setText(summeryResponse.getPlan().getPlanName());
                    // usage bar is display-only
                    sbFoggDataUsage.setOnTouchListener(new View.OnTouchListener() {
                        // Returning true consumes every touch before the SeekBar sees it, so the
                        // thumb cannot be dragged.
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });

                }

            }

        }

    }
}
