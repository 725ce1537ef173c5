/*
 * Loads, shows and saves the user's notification settings. onCreateView posts an initial load that
 * calls getSettingsMe for "me/settings". handleSettingsResponse parses the reply into the static
 * Singleton.settingsResponse and fills default preferences when none are present. getCriteria then
 * turns the notification part into six NotificationItems for a NotificationAdapter. The save
 * button calls SetSettingsMe, which rebuilds the whole settings JSON from
 * Singleton.settingsResponse and sends it to the same path; on success the reply replaces the
 * shared copy. settingsResponse and tvSave are public static, so code outside this screen can read
 * or change them, and they outlive any one instance.
 */
package co.quadano.sdk.ui.fragments;

import android.os.Bundle;
import android.support.annotation.aa;
import android.support.v4.c.ad;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.adapters.NotificationAdapter;
import co.quadano.sdk.network.CallBackListener;
import co.quadano.sdk.network.NetworkTask;
import co.quadano.sdk.pojo.NotificationItems;
import co.quadano.sdk.pojo.NotificationResponse;
import co.quadano.sdk.pojo.PreferenceDefaultObject;
import co.quadano.sdk.pojo.SettingsResponseObject;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.utils.GsonUtils;
import co.quadano.sdk.utils.ServerError;
import co.quadano.sdk.utils.UserInterface;

import com.d.a.u;
import com.d.a.z;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outer holder only; the private constructor leaves getInstance as the way to obtain the screen.
 */
public class Notification {

    private final String TAG = "ShareG Notification";
    private Notification() {
        //This class is not publicly instantiable
    }
    /**
     * Each call builds a new mInstance; nothing is cached.
     */
    public static ad getInstance() {
        return  new Singleton.mInstance();
    }

    /**
     * Holds state shared across instances: the last loaded or saved settings, and the save button
     * of the most recently inflated view.
     */
    public static class Singleton {
        public static SettingsResponseObject settingsResponse;
        public static TextView tvSave;

        public static final class mInstance extends ad {
            private final String TAG = "ShareG Notification UserInterface";
            ListView listView;
            ImageView ivBack;
            public TextView topBarTitle;
            private SwipeRefreshLayout mSwipeRefreshLayout;
            NotificationAdapter adapter;
            NotificationResponse notificationResponse;

            /**
             * Six row titles. Their order must match the index branches in getCriteria, where
             * index 0 is the carrier row with sub-options and indexes 1 to 5 each map to one flag.
             */
            String items [] = {"Carrier Plan" ,"For new offers", "When referrals join","When session ends","When card charged", "Sound"};

            public mInstance() {
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            /**
             * Sends every field of Singleton.settingsResponse, so edits must already be on that
             * object. It needs a completed load: with settingsResponse null the getters throw a
             * NullPointerException, which the JSONException catch does not handle.
             */
            private void SetSettingsMe() {
                JSONObject jsonObject = new JSONObject();

                JSONObject settings = new JSONObject();
                JSONObject notification = new JSONObject();
                JSONObject shareG = new JSONObject();

                JSONObject carrier = new JSONObject();

                JSONObject preferences = new JSONObject();

                try {
                    // The carrier and shareG objects carry the same four keys, each read from its
                    // own sub-object.
                    carrier.put("lotsOfDataLeft", Singleton.settingsResponse.getNotification().getCarrier().getLotsOfDataLeft());
                    carrier.put("plan90Reached", Singleton.settingsResponse.getNotification().getCarrier().getPlan90Reached());
                    carrier.put("planLimitReached", Singleton.settingsResponse.getNotification().getCarrier().getPlanLimitReached());
                    carrier.put("anyKindOfActivity", Singleton.settingsResponse.getNotification().getCarrier().getAnyKindOfActivity());

                    shareG.put("lotsOfDataLeft", Singleton.settingsResponse.getNotification().getShareG().getLotsOfDataLeft());
                    shareG.put("plan90Reached", Singleton.settingsResponse.getNotification().getShareG().getPlan90Reached());
                    shareG.put("planLimitReached", Singleton.settingsResponse.getNotification().getShareG().getPlanLimitReached());
                    shareG.put("anyKindOfActivity", Singleton.settingsResponse.getNotification().getShareG().getAnyKindOfActivity());

                    notification.put("sound", Singleton.settingsResponse.getNotification().getSound());
                    notification.put("whenCardCharged", Singleton.settingsResponse.getNotification().getWhenCardCharged());
                    notification.put("whenSessionEnds", Singleton.settingsResponse.getNotification().getWhenSessionEnds());
                    notification.put("whenRefrralJoins", Singleton.settingsResponse.getNotification().getWhenRefrralJoins());
                    notification.put("forNewOffers", Singleton.settingsResponse.getNotification().getForNewOffers());
                    notification.put("shareG", shareG);
                    notification.put("carrier", carrier);

                    // handleSettingsResponse guarantees preferences are non-null after a load, so
                    // these two reads are reachable.
                    preferences.put("data_limit", Singleton.settingsResponse.getPreferences().getDataLimit());
                    preferences.put("time_limit", Singleton.settingsResponse.getPreferences().getTimeLimit());

                    settings.put("notification", notification);
                    settings.put("carrier", Singleton.settingsResponse.getCarrier());
                    settings.put("billing_cycle_day", Singleton.settingsResponse.getBillingCycleDay());
                    settings.put("stop_data", Singleton.settingsResponse.getStopData());
                    settings.put("data_limit", Singleton.settingsResponse.getDataLimit());
                    settings.put("preferences", preferences);

                    jsonObject.put("settings", settings);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                z body = z.create(u.a("application/json; charset=utf-8"), jsonObject.toString());
                // Same path as the load; the request body and the final argument distinguish this
                // save from the read in getSettingsMe.
                NetworkTask networkTask = new NetworkTask(getActivity(), body, false, 3);
                networkTask.setCallbackListener(new CallBackListener() {
                    @Override
                    public void callback(String val, final ServerError error) {
                        // A successful save goes to handleSettingsResponseUpdate, not to the
                        // list-building handler, so the list is not rebuilt.
                        if (error == null && val != null) {
                            handleSettingsResponseUpdate(val);

                        } else if (error != null) {
                            // Unlike the load, retry here ignores the response code and always
                            // resends the save, 401 included.
                            UserInterface.showSnack(error.getResponseMessage(), true, getView(), Constants.isChines?"重试":"RETRY", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mSwipeRefreshLayout.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSwipeRefreshLayout.setRefreshing(true);
                                            SetSettingsMe();
                                        }
                                    });
                                }
                            });
                        }
                        // Runs after success and failure alike, so the spinner always stops.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
                networkTask.execute("me/settings");
            }



            /**
             * Reads the current settings; each call starts a new request, and a reload replaces
             * Singleton.settingsResponse, dropping any unsaved edits on the old object.
             */
            private void getSettingsMe() {
                NetworkTask networkTask = new NetworkTask(getActivity(), false, 1);
                networkTask.setCallbackListener(new CallBackListener() {
                    @Override
                    public void callback(String val, final ServerError error) {
                        if (error == null && val != null) {
                            handleSettingsResponse(val);

                        } else if (error != null) {
                            UserInterface.showSnack(error.getResponseMessage(), true, getView(), Constants.isChines?"重试":"RETRY", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A 401 sends the user to Splash.getInstance(2) in the main
                                    // container; other codes retry the load.
                                    if(error.getResponseCode()==401){
                                        android.support.v4.c.ad fragment = Splash.getInstance(2);
                                        ((ShareGApplication) getActivity().getApplication()).getChildFragmentManager().a().b(R.id.shareg_main_container, fragment).h();
                                    }else {
                                        mSwipeRefreshLayout.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mSwipeRefreshLayout.setRefreshing(true);
                                                getSettingsMe();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
                networkTask.execute("me/settings");
            }

            /**
             * Requires notificationResponse to be set; with it null the first getter throws, and
             * handleSettingsResponse catches the exception.
             */
            public void getCriteria()
            {
                ArrayList<NotificationItems> list= new ArrayList<>();
                ArrayList<Boolean> carrierStatus = new ArrayList<>();
                // One item per title; the index picks which flag fills it.
                for(int i=0; i < items.length; i++) {

                    NotificationItems item = new NotificationItems();
                    if (i == 0) {
                        item.setTitle(items[i]);
                        // The carrier row has no status of its own and always starts off; its
                        // state lives in the four sub-statuses.
                        item.setStatus(false);
                        carrierStatus = new ArrayList<Boolean>();

                        // Sub-status order is fixed: index 0 anyKindOfActivity, 1
                        // planLimitReached, 2 plan90Reached, 3 lotsOfDataLeft.
                        for(int j=0; j < 4 ; j++)
                        {
                            if(j==0)
                            {
                                carrierStatus.add(notificationResponse.getCarrier().getAnyKindOfActivity());
                            }
                            else if(j==1)
                            {
                                carrierStatus.add(notificationResponse.getCarrier().getPlanLimitReached());
                            }
                            else if(j==2)
                            {
                                carrierStatus.add(notificationResponse.getCarrier().getPlan90Reached());
                            }
                            else if(j==3)
                            {
                                carrierStatus.add(notificationResponse.getCarrier().getLotsOfDataLeft());
                            }
                        }
                        item.setCarrierItemsStatus(carrierStatus);
                    } else if (i == 1) {
                        item.setTitle(items[i]);
                        item.setStatus(notificationResponse.getForNewOffers());
                        // A null sub-list marks rows that have a single switch.
                        item.setCarrierItemsStatus(null);
                    } else if (i == 2) {
                        item.setTitle(items[i]);
                        item.setStatus(notificationResponse.getWhenRefrralJoins());
                        item.setCarrierItemsStatus(null);
                    } else if (i == 3) {
                        item.setTitle(items[i]);
                        item.setStatus(notificationResponse.getWhenSessionEnds());
                        item.setCarrierItemsStatus(null);
                    } else if (i == 4) {
                        item.setTitle(items[i]);
                        item.setStatus(notificationResponse.getWhenCardCharged());
                        item.setCarrierItemsStatus(null);
                    } else if (i == 5) {
                        item.setTitle(items[i]);
                        item.setStatus(notificationResponse.getSound());
                        item.setCarrierItemsStatus(null);
                    }
                    list.add(item);
                }

                // A new adapter is built on each load, replacing the previous list contents.
                adapter = new NotificationAdapter(getActivity(),list);
                listView.setAdapter(adapter);

            }

            public void handleSettingsResponse(String str) {
                try {
                    Singleton.settingsResponse = GsonUtils.getInstance().fromJson(str, SettingsResponseObject.class);
                    // Without preferences the save would fail, so defaults are filled in: data
                    // limit 0 and time limit 1.
                    if(Singleton.settingsResponse.getPreferences()==null)
                    {
                        PreferenceDefaultObject def =  new PreferenceDefaultObject();
                        def.setDataLimit(0);
                        def.setTimeLimit(1);
                        Singleton.settingsResponse.setPreferences(def);
                    }
                    if(Singleton.settingsResponse!=null)
                    {
                        // Caches the notification part for getCriteria.
                        notificationResponse=Singleton.settingsResponse.getNotification();
                    }
                    getCriteria();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void handleSettingsResponseUpdate(String str) {
                try {
                    // The saved settings echoed by the server replace the shared copy before the
                    // fragment manager's e() is called.
                    Singleton.settingsResponse = GsonUtils.getInstance().fromJson(str, SettingsResponseObject.class);
                    getFragmentManager().e();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

                final View view = inflater.inflate(R.layout.notification, container, false);
                listView = (ListView)view.findViewById(R.id.notification_list);
                ivBack=(ImageView)view.findViewById(R.id.iv_back);
                // Stored in the static field, so code outside this screen can reach the current
                // button through Singleton.tvSave.
                tvSave=(TextView)view.findViewById(R.id.tv_save);
                topBarTitle = (TextView) view.findViewById(R.id.textView_top_bar_title);
                if(ShareGApplication.isSDK) {
                    topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.top_bar_title_size_sdk));
                }
                // Save starts disabled; no code in this file enables it.
                tvSave.setEnabled(false);


                mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refreshView);

                mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.toolbar_bottom), getResources().getColor(R.color.bottom_icon_text), getResources().getColor(R.color.button_color));
                // Pull-to-refresh reloads from the server, replacing any edits not yet saved.
                mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.b_2() {
                    @Override
                    public void onRefresh() {

                        getSettingsMe();

                    }
                });

                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                        getSettingsMe();
                    }
                });


                ivBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().e();
                    }
                });

                // Shows the spinner, then sends the full settings through SetSettingsMe.
                tvSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSwipeRefreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(true);
                                SetSettingsMe();
                            }
                        });
                    }
                });



                return view;
            }

        }
    }
}
