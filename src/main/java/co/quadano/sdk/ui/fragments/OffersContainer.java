/*
 * Builds the offers screens: a main screen with a page switcher and two tab labels, plus a
 * trending list and a popular list. The static factories pack their input into a Bundle, and each
 * screen reads it back in onCreateView. The main screen joins the offers and recommendations into
 * one list and builds slimmed Recommendation copies, then hands both lists to OffersPagerAdapter.
 * Pulling to refresh runs meStatus, which posts carrier codes and location to "me/status". When
 * the reply has an "offers" key, meStatus rebuilds the pager and reselects the popular tab if that
 * was the last tab chosen.
 */
package co.quadano.sdk.ui.fragments;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.aa;
import android.support.v4.c.ad;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.adapters.OffersPagerAdapter;
import co.quadano.sdk.adapters.OffersPopularAdapter;
import co.quadano.sdk.adapters.OffersTrendingAdapter;
import co.quadano.sdk.network.CallBackListener;
import co.quadano.sdk.network.NetworkTask;
import co.quadano.sdk.pojo.BoughtDataPlansResponse;
import co.quadano.sdk.pojo.DataPlanResponse;
import co.quadano.sdk.pojo.Offer;
import co.quadano.sdk.pojo.Offers;
import co.quadano.sdk.pojo.Recommendation;
import co.quadano.sdk.ui.components.NoSwipeViewPager;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.utils.GsonUtils;
import co.quadano.sdk.utils.ServerError;

import com.d.a.p;
import com.d.a.z;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OffersContainer {

    private final String TAG="ShareG Offers";
    /**
     * Private, so the class is used only through its static factories.
     */
    private OffersContainer(){

    }

    /**
     * main.onCreateView reads back exactly these two keys, "offers" and "sessionType", so a key
     * renamed here must be renamed there too.
     */
    public static ad getMain(Offers offers, String sessionType) {
        Singleton.main main = new Singleton.main();
        Bundle bundle = new Bundle();
        bundle.putSerializable("offers", offers);
        bundle.putString("sessionType", sessionType);
        main.setArguments(bundle);
        return main;
    }

    /**
     * The caller's bundle is attached unchanged; popular reads an ArrayList of Offer from the
     * "Offers" key (capital O), and a bundle without it shows the empty message.
     */
    public static ad getPopular(Bundle bundle) {
        Singleton.popular data = new Singleton.popular();
        data.setArguments(bundle);
        return data;
    }

    /**
     * trending reads an ArrayList of Recommendation from the "Recommendations" key.
     */
    public static ad getTrending(Bundle bundle) {
        Singleton.trending data = new Singleton.trending();
        data.setArguments(bundle);
        return data;
    }


    /**
     * Holds the three screen classes; since this holder is private, outside code reaches them only
     * through the factories above.
     */
    private static class Singleton {

        /**
         * Lists trending recommendations from its arguments, or shows a fixed message when there
         * are none.
         */
        public static class trending extends ad {
            private final String TAG = "ShareG Trending Offers";
            public ArrayList<Recommendation> offers;
            public RecyclerView recycler_view;
            public OffersTrendingAdapter adapter;
            public TextView text_error;

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // Shares the shareg_data_plan layout with popular, so both depend on the
                // recycler_view and text_error ids in it.
                View view = inflater.inflate(R.layout.shareg_data_plan, container, false);
                recycler_view = (RecyclerView) view.findViewById(R.id.recycler_view);
                text_error = (TextView) view.findViewById(R.id.text_error);
                recycler_view.setHasFixedSize(true);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                recycler_view.setLayoutManager(mLayoutManager);
                // Unchecked cast, so the stored value must really be an ArrayList of
                // Recommendation; missing arguments or a missing key give null.
                offers = getArguments() != null ? (ArrayList<Recommendation>) getArguments().getSerializable("Recommendations") : null;
                // Null and empty take the same branch, so an adapter is created only when there is
                // at least one item.
                if (offers != null && !offers.isEmpty()) {
                    adapter = new OffersTrendingAdapter(getActivity(), offers);
                    adapter.setMode(Attributes.Mode.Single);
                    recycler_view.setAdapter(adapter);
                    text_error.setVisibility(View.GONE);
                } else {
                    text_error.setText("No trending offers");
                    text_error.setVisibility(View.VISIBLE);
                }
                return view;
            }


        }


        public static class popular extends ad {
            private final String TAG = "ShareG Popular Offers";
            public ArrayList<Offer> offers;
            public RecyclerView recycler_view;
            public OffersPopularAdapter adapter;
            public TextView text_error;

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View view = inflater.inflate(R.layout.shareg_data_plan, container, false);
                recycler_view = (RecyclerView) view.findViewById(R.id.recycler_view);
                text_error = (TextView) view.findViewById(R.id.text_error);
                recycler_view.setHasFixedSize(true);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                recycler_view.setLayoutManager(mLayoutManager);
                // Same pattern as trending, but with the "Offers" key and an ArrayList of Offer.
                offers = getArguments() != null ? (ArrayList<Offer>) getArguments().getSerializable("Offers") : null;
                if (offers != null && !offers.isEmpty()) {
                    adapter = new OffersPopularAdapter(getActivity(), offers);
                    adapter.setMode(Attributes.Mode.Single);
                    recycler_view.setAdapter(adapter);
                    text_error.setVisibility(View.GONE);
                } else {
                    // The empty message follows the global Constants.isChines language flag.
                    if (Constants.isChines)
                        text_error.setText("没有受欢迎的优惠");
                    else
                        text_error.setText("No popular offers");
                    text_error.setVisibility(View.VISIBLE);
                }
                return view;
            }


        }

        /**
         * Hosts the two-tab pager and refreshes its data from the server on pull-down.
         */
        public static class main extends ad {
            private final String TAG = "ShareG Offers";
            public ImageView back;
            public TextView view_popular;
            public NoSwipeViewPager pager;
            public TextView view_trending;
            public OffersPagerAdapter adapter;
            public SwipeRefreshLayout mSwipeRefreshLayout;
            private DataPlanResponse dataPlanResponse;
            public co.quadano.sdk.pojo.Offers offers;
            public BoughtDataPlansResponse boughtDataPlansResponse;
            public co.quadano.sdk.ShareGApplication sharegApplication;
            /**
             * Last tab chosen by tapping a label (0 trending, 1 popular); meStatus reads it to
             * restore the popular tab after rebuilding the pager. Page changes in onPageSelected
             * only recolour the labels and do not update it.
             */
            private int tabPos = 0;
            TextView txtTitle;
            String sessionType;

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View view = inflater.inflate(R.layout.shareg_offers_main, container, false);
                pager = (NoSwipeViewPager) view.findViewById(R.id.offers_pager);
                back = (ImageView) view.findViewById(R.id.iv_back);
                view_trending = (TextView) view.findViewById(R.id.offers_trending);
                view_popular = (TextView) view.findViewById(R.id.offers_popular);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                if (Constants.isChines)
                    txtTitle.setText("折扣");
                else
                    txtTitle.setText("Offers");
                offers = getArguments() != null ? (Offers) getArguments().getSerializable("offers") : null;
                // With arguments present but no "sessionType" key, this is null; the "data"
                // default applies only when there are no arguments at all.
                sessionType = getArguments() != null ? getArguments().getString("sessionType") : "data";


                // Without offers the pager gets no adapter, and both label handlers check for
                // that, so taps do nothing until a refresh delivers data.
                if (offers != null){
                    ArrayList<Offer> offersList = new ArrayList<>();
                    // offersList holds the offers followed by the recommendations; for example, 3
                    // offers and 2 recommendations give 5 entries, while recommendationArrayList
                    // holds only those 2.
                    offersList.addAll(offers.getOffers());
                    offersList.addAll(offers.getRecommendation());
                    ArrayList<Recommendation> recommendationArrayList = new ArrayList<>();
                    // Each copy carries only event name, id and unit price; every other field of
                    // the new Recommendation keeps its default.
                    for (int i = 0; i < offers.getRecommendation().size(); i++) {
                        Recommendation recommendation = new Recommendation();
                        recommendation.setEventName(offers.getRecommendation().get(i).getEventName());
                        recommendation.setId(offers.getRecommendation().get(i).getId());
                        recommendation.setUnitPrice(offers.getRecommendation().get(i).getUnitPrice());
                        recommendationArrayList.add(recommendation);

                    }
                    adapter = new OffersPagerAdapter(getChildFragmentManager(), 1, offersList, recommendationArrayList);
                    pager.setAdapter(adapter);


                    // Highlights the trending label to match the pager's first page.
                    view_trending.setTextColor(getResources().getColor(R.color.green));
                }
                // Cached for meStatus, which reads carrier codes and location from it.
                sharegApplication = (co.quadano.sdk.ShareGApplication) getActivity().getApplication();
                mSwipeRefreshLayout = UI.initSwipeRefreshLayout(view);
                // A pull-down starts meStatus; the spinner is turned off in that request's
                // callback.
                mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.b_2() {
                    @Override
                    public void onRefresh() {
                        meStatus();
                    }
                });

                // Each label moves the pager to its page and records the choice in tabPos, but
                // only once an adapter exists.
                view_trending.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pager.getAdapter() != null) {
                            pager.setCurrentItem(0);
                            tabPos = 0;
                        }
                    }
                });
                view_popular.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pager.getAdapter() != null) {
                            pager.setCurrentItem(1);
                            tabPos = 1;
                        }
                    }
                });


                pager.addOnPageChangeListener(new ViewPager.f() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        if (position == 0) {
                            view_trending.setTextColor(getResources().getColor(R.color.green));
                            view_popular.setTextColor(getResources().getColor(R.color.grey));

                        } else if (position == 1) {
                            view_popular.setTextColor(getResources().getColor(R.color.green));
                            view_trending.setTextColor(getResources().getColor(R.color.grey));
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });


                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().e();
                    }
                });
                return view;
            }

            @Override
            public void onResume() {
                super.onResume();

            }

            /**
             * Builds a JSON body with a "carrier" object (mnc, mcc), a "location" object and
             * "currentSessionID". It sends the body through NetworkTask to "me/status" and
             * rebuilds the pager from the "offers" field of the reply.
             */
            public void meStatus() {
                Map<String, String> mncMCC = sharegApplication.getMncMcc(getActivity());
                Location location = sharegApplication.getLocation();
                JSONObject jsonObject = new JSONObject();
                JSONObject locObject = new JSONObject();
                try {
                    // This inner catch covers any failure while reading the carrier map, such as a
                    // null map, so the location can still be added.
                    try {
                        jsonObject.put("mnc", mncMCC.get("mnc"));
                        jsonObject.put("mcc", mncMCC.get("mcc"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Without a known location, "location" is sent as an empty object.
                    if (location != null) {
                        locObject.put("lat", location.getLatitude());
                        locObject.put("long", location.getLongitude());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                JSONObject body = new JSONObject();
                try {
                    body.put("carrier", jsonObject);
                    body.put("location", locObject);
                    body.put("currentSessionID", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                z request = new p().a("", body.toString()).a();

                NetworkTask bindingReqTask = new NetworkTask(getActivity(), request, false, 2);
                bindingReqTask.setCallbackListener(new CallBackListener() {
                    @Override
                    public void callback(String result, ServerError error) {
                        // The screen may have left its activity while the request ran, so the
                        // callback stops before touching views or resources.
                        if (getActivity() == null)
                            return;
                        // The spinner is cleared before the result is checked, so it stops on
                        // errors too.
                        if (mSwipeRefreshLayout != null)
                            mSwipeRefreshLayout.setRefreshing(false);
                        // On an error or a null result nothing else happens, and the current pages
                        // stay as they are.
                        if (result != null && error == null) {
                            try {
                                JSONObject response = new JSONObject(result.toString());
                                // A reply without "offers" also leaves the pager untouched.
                                if (response.has("offers")) {
                                    Log.d("OffersGet", response.getString("offers") + " d");
                                    // Replaces the offers field, then rebuilds both lists in the
                                    // same way onCreateView does.
                                    offers = GsonUtils.getInstance().fromJson(response.getString("offers"), Offers.class);
                                    ArrayList<Offer> offersList = new ArrayList<>();
                                    offersList.addAll(offers.getOffers());
                                    offersList.addAll(offers.getRecommendation());
                                    ArrayList<Recommendation> recommendationArrayList = new ArrayList<>();
                                    for (int i = 0; i < offers.getRecommendation().size(); i++) {
                                        Recommendation recommendation = new Recommendation();
                                        recommendation.setEventName(offers.getRecommendation().get(i).getEventName());
                                        recommendation.setId(offers.getRecommendation().get(i).getId());
                                        recommendation.setUnitPrice(offers.getRecommendation().get(i).getUnitPrice());
                                        recommendationArrayList.add(recommendation);
                                    }
                                    adapter = new OffersPagerAdapter(getChildFragmentManager(), 2, offersList, recommendationArrayList);
                                    pager.setAdapter(adapter);
                                    // performClick runs the popular label's listener, which moves
                                    // the pager back to page 1 and sets tabPos again.
                                    if (tabPos == 1)
                                        view_popular.performClick();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    }
                });
                bindingReqTask.execute("me/status");
            }

        }

    }


}
