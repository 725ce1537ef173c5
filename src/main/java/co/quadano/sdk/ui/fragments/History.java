/*
 * Shows the user's list of past sessions with pull-to-refresh, loading it through a NetworkTask
 * call to "me/history" and binding the parsed array to a HistoryAdapter. On creation the screen
 * registers two callbacks with ShareGApplication: a network-state listener that offers a retry
 * snack when connectivity drops, and a bill-rated listener that clears the "history" cache entry
 * and reloads. onDestroy unregisters both. When ShareGApplication.historyFlag is set as the view
 * is built, the screen also fetches the last session by id and opens a BillDialog for it.
 */
package co.quadano.sdk.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.aa;
import android.support.v4.c.ad;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.util.Attributes;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.adapters.HistoryAdapter;
import co.quadano.sdk.network.CallBackListener;
import co.quadano.sdk.network.NetworkTask;
import co.quadano.sdk.pojo.HistoryResponse;
import co.quadano.sdk.pojo.StopResponse;
import co.quadano.sdk.utils.ConnectionUtils;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.utils.GsonUtils;
import co.quadano.sdk.utils.OnBillRated;
import co.quadano.sdk.utils.OnNetworkStateChange;
import co.quadano.sdk.utils.ServerError;
import co.quadano.sdk.utils.UserInterface;

public class History {
    private final String TAG = "ShareG History";

    private static class Singleton {

        /**
         * Static, so every instance shares it; each onCreate stores the application object here,
         * and onDestroy depends on that having happened to unregister its listeners.
         */
        private static ShareGApplication sharegApplication;

        /**
         * All loading, error display and listener wiring for the history screen live in this
         * class; History itself only hands out new instances.
         */
        public final static class mInstance extends ad {

            private final String TAG = "ShareG History";
            /**
             * Made visible when the history list comes back empty or the last session cannot be
             * parsed, and hidden after a non-empty load.
             */
            public TextView text_error;
            /**
             * A new adapter replaces this one on every non-empty load; an empty result leaves the
             * previous adapter attached.
             */
            public HistoryAdapter historyAdapter;
            private RecyclerView mRecyclerView;
            private SwipeRefreshLayout mSwipeRefreshLayout;
            private OnNetworkStateChange onNetworkStateChange;
            private OnBillRated onbillRated;

            public mInstance() {
                // Ignores events while not attached, because the snack needs getView(); every
                // event dismisses the current snack, and only a false flag shows a new one whose
                // retry calls checkConnection.
                onNetworkStateChange = new OnNetworkStateChange() {
                    @Override
                    public void onStateChanged(Boolean flag) {

                        if (isAdded()) {

                            UserInterface.dismissSnack();

                            if (!flag) {

                                if (Constants.isChines) {
                                    UserInterface.showSnack("没有互联网连接", true, getView(), Constants.isChines ? "重试" : "RETRY", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            checkConnection();
                                        }
                                    });
                                } else {
                                    UserInterface.showSnack("No internet connectivity.", true, getView(), Constants.isChines ? "重试" : "RETRY", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            checkConnection();
                                        }
                                    });
                                }
                            }
                        }
                    }
                };

                // Clears the "history" cache entry, then reloads; posting to the refresh layout
                // queues the spinner and load on its message queue instead of running them inside
                // the caller's stack.
                onbillRated = new OnBillRated() {
                    @Override
                    public void onRated() {

                        ShareGApplication.clearFromCache("history");

                        mSwipeRefreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(true);
                                load();
                            }
                        });
                    }
                };
            }

            /**
             * Does nothing when no "last_session_id" preference exists. Otherwise it fetches
             * "data/session/<id>", parses a single HistoryResponse, copies its nine billing fields
             * into a StopResponse, and passes that as the Serializable "stopResponse" argument of
             * a new BillDialog.
             */
            private void getSessionDetails() {

                String session_id = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("last_session_id", null);

                if (session_id != null) {

                    NetworkTask networkTask = new NetworkTask(getActivity(), false, 1);

                    networkTask.setCallbackListener(new CallBackListener() {
                        @Override
                        public void callback(String result, final ServerError error) {

                            // The reply can arrive after the screen has detached; with no activity
                            // the whole result is dropped.
                            if (getActivity() != null) {

                                if (result != null && error == null) {

                                    HistoryResponse historyResponse = GsonUtils.getInstance().fromJson(result, HistoryResponse.class);

                                    if (historyResponse != null) {
                                        StopResponse stopResponse = new StopResponse();

                                        stopResponse.setId(historyResponse.getId());
                                        stopResponse.setCharges(historyResponse.getCharges());
                                        stopResponse.setUnitPrice(historyResponse.getUnitPrice());
                                        stopResponse.setTotalDataConsumed(historyResponse.getTotalDataConsumed());
                                        stopResponse.setTotalSessionCost(historyResponse.getTotalSessionCost());
                                        stopResponse.setStartedAt(historyResponse.getStartedAt());
                                        stopResponse.setStoppedAt(historyResponse.getStoppedAt());
                                        stopResponse.setRating(historyResponse.getRating());
                                        stopResponse.setSessionType(historyResponse.getSessionType());

                                        BillDialog billDialog = new BillDialog();

                                        Bundle ssidBundle = new Bundle();

                                        ssidBundle.putSerializable("stopResponse", stopResponse);

                                        billDialog.setArguments(ssidBundle);


                                        billDialog.show(((ShareGApplication) getActivity().getApplication()).getChildFragmentManager(), "Bill Fragment");

                                    } else {

                                        // A reply that parses to null shows the error text instead
                                        // of a bill.
                                        text_error.setVisibility(View.VISIBLE);
                                    }


                                    mSwipeRefreshLayout.setRefreshing(false);

                                } else {

                                    // The error snack appears only when the application's UIPager
                                    // exists and is on page 0; in every other case the failure
                                    // passes silently.
                                    if (((ShareGApplication) getActivity().getApplication()).getUIPager() != null && ((ShareGApplication) getActivity().getApplication()).getUIPager().getCurrentItem() == 0) {

                                        UserInterface.showSnack(error.getResponseMessage(), true, getView(), Constants.isChines ? "重试" : "RETRY", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                // On a 401 the retry action hands
                                                // Splash.getInstance(2) to the application's child
                                                // fragment manager; any other code retries load(),
                                                // not the session lookup.
                                                if (error.getResponseCode() == 401) {

                                                    ((ShareGApplication) getActivity().getApplication()).getChildFragmentManager().a().b(R.id.shareg_main_container, Splash.getInstance(2)).h();
                                                } else {

                                                    load();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    });

                    networkTask.execute("data/session/" + session_id);
                }
            }

            /**
             * Fetches "me/history" and parses it as a HistoryResponse array. For example, three
             * entries build a new adapter and hide the error text, while zero entries show the
             * error text. Both successful branches stop the spinner, and the failure branch stops
             * it before deciding on a snack.
             */
            private void load() {

                NetworkTask networkTask = new NetworkTask(getActivity(), false, 1);

                networkTask.setCallbackListener(new CallBackListener() {
                    @Override
                    public void callback(String result, final ServerError error) {

                        if (getActivity() != null) {

                            if (result != null && error == null) {

                                Log.d("HistoryRsponse", result + " d");

                                HistoryResponse[] responses = GsonUtils.getInstance().fromJson(result, HistoryResponse[].class);

                                if (responses.length != 0) {

                                    historyAdapter = new HistoryAdapter(getActivity(), responses);
                                    // In the swipe library's Single mode, opening one row's swipe
                                    // layout closes any other, so at most one row is open at a
                                    // time.
                                    historyAdapter.setMode(Attributes.Mode.Single);
                                    mRecyclerView.setAdapter(historyAdapter);
                                    text_error.setVisibility(View.GONE);

                                } else {

                                    text_error.setVisibility(View.VISIBLE);
                                }

                                mSwipeRefreshLayout.setRefreshing(false);

                            } else {

                                mSwipeRefreshLayout.setRefreshing(false);

                                if (((ShareGApplication) getActivity().getApplication()).getUIPager() != null && ((ShareGApplication) getActivity().getApplication()).getUIPager().getCurrentItem() == 0) {

                                    UserInterface.showSnack(error.getResponseMessage(), true, getView(), Constants.isChines ? "重试" : "RETRY", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // The same 401 rule as in getSessionDetails: a 401
                                            // hands Splash.getInstance(2) to the child fragment
                                            // manager, and any other error reloads the list.
                                            if (error.getResponseCode() == 401) {

                                                ((ShareGApplication) getActivity().getApplication()).getChildFragmentManager().a().b(R.id.shareg_main_container, Splash.getInstance(2)).h();
                                            } else {

                                                load();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                });

                networkTask.execute("me/history");
            }

            /**
             * While offline it shows the no-connection snack again, and the snack's retry calls
             * this method, so the user can keep checking. When online it does nothing and leaves
             * any current snack as it is.
             */
            public void checkConnection() {

                if (!ConnectionUtils.isConnectedToInternet(getActivity())) {
                    if (Constants.isChines) {
                        UserInterface.showSnack("没有互联网连接", true, getView(), Constants.isChines ? "重试" : "RETRY", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                checkConnection();
                            }
                        });
                    } else {
                        UserInterface.showSnack("No internet connectivity.", true, getView(), Constants.isChines ? "重试" : "RETRY", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                checkConnection();
                            }
                        });
                    }
                }
            }

            /**
             * The activity's application must be a ShareGApplication, or the cast throws.
             */
            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                sharegApplication = (ShareGApplication) getActivity().getApplication();

                // The bill-rated slot holds a single listener, so this replaces whatever an
                // earlier instance set; onDestroy clears the slot only if this listener still
                // holds it.
                sharegApplication.setOnBillRated(onbillRated);

                // onDestroy later removes this listener from the collection returned by
                // getOnNetworkStateChange, so the two calls must stay paired.
                sharegApplication.setOnNetworkStateChange(onNetworkStateChange);
            }

            @Override
            public void onResume() {
                super.onResume();
            }

            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

                // attachToRoot is false, so the view is returned without being added to the
                // container.
                View v = inflater.inflate(R.layout.shareg_history, container, false);

                text_error = (TextView) v.findViewById(R.id.text_error);

                mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
                mRecyclerView.setHasFixedSize(true);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                mRecyclerView.setLayoutManager(mLayoutManager);

                if (Constants.isChines) {

                    // Only the Chinese text is set here; otherwise the text comes from the layout.
                    text_error.setText("没有历史");
                }

                mSwipeRefreshLayout = UI.initSwipeRefreshLayout(v);
                mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.b_2() {

                    @Override
                    public void onRefresh() {

                        // A manual pull clears the cached history first, so the following load
                        // asks for current data.
                        ShareGApplication.clearFromCache("history");
                        load();
                    }
                });

                // historyFlag asks this view creation to also open the last session's bill.
                // BillDialog.showBill is set before the request is made.
                if (ShareGApplication.historyFlag) {

                    BillDialog.showBill = true;

                    getSessionDetails();

                    // This Handler is tied to the thread that runs onCreateView. The flag stays
                    // set for 200 ms, so any view built in that window also sees it.
                    Handler handler = new Handler();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            ShareGApplication.historyFlag = false;
                        }
                    }, 200);
                }


                // Runs on every view creation, so the list reloads each time the view is rebuilt;
                // the post queues the spinner and load() on the layout's message queue.
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                        load();
                    }
                });

                return v;
            }

            @Override
            public void onPause() {
                super.onPause();

                // Removes any connection or error snack so it does not stay on screen after the
                // user leaves this screen.
                UserInterface.dismissSnack();
            }

            @Override
            public void onDestroy() {
                // The identity check keeps a listener from a newer instance, set after this one,
                // from being cleared.
                if (sharegApplication.getOnBillRated() == onbillRated)
                    sharegApplication.setOnBillRated(null);

                sharegApplication.getOnNetworkStateChange().remove(onNetworkStateChange);

                super.onDestroy();
            }
        }
    }

    /**
     * The private constructor means callers use getInstance and never create a History.
     */
    private History() {
    }

    /**
     * Each call builds a new instance; nothing is cached.
     */
    public static ad getInstance() {
        return new Singleton.mInstance();
    }
}
