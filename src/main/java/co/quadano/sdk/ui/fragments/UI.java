/*
 * Builds the two-page main screen. getInstance creates the host with a starting tab index in its
 * arguments. The host inflates a toolbar with two navigation icons above a pager, and
 * onViewCreated gives that pager an adapter holding History at position 0 and a HomeVpn at
 * position 1. Icon clicks and page changes drive each other, so the highlighted icon follows the
 * visible page, and the tabIndex field tracks the current page. The index is written back to the
 * arguments on pause and before opening settings or support, then read again on resume.
 * initSwipeRefreshLayout is a standalone helper that fails fast on a missing view.
 */
package co.quadano.sdk.ui.fragments;

import android.os.Bundle;
import android.support.annotation.aa;
import android.support.v4.c.ad;
import android.support.v4.c.ai_2;
import android.support.v4.c.am;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.ui.components.NavigationIcons;
import co.quadano.sdk.ui.components.NoSwipeViewPager;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.vpn.HomeVpn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UI {
    private final String TAG = "ShareG Home";

    /**
     * Stores the index under the key "tabIndex" in the arguments bundle; onResume reads that key,
     * so the value passed here picks the first page shown (for example, getInstance(0) opens on
     * History).
     */
    public static ad getInstance(int tabIndex) {
        ad instance = new Singleton.mInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("tabIndex", tabIndex);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Throws NullPointerException instead of returning null when either the given view or its
     * R.id.refreshView child is missing, so callers can use the result without a check.
     */
    public static SwipeRefreshLayout initSwipeRefreshLayout(View v) {
        // Initialize Swipe Refresh Layout
        if (v == null)
            throw new NullPointerException("View is NULL");

        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refreshView);

        if (mSwipeRefreshLayout == null)
            throw new NullPointerException("Swipe Refresh Layout is NULL");

        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.toolbar_bottom,
                R.color.bottom_icon_text,
                R.color.button_color
        );
        return mSwipeRefreshLayout;
    }

    @SuppressWarnings("serial")
    public static class ShareGViewPageAdapter extends am implements Serializable {
        private List<ad> _fragmentCollection;

        public ShareGViewPageAdapter(ai_2 fragmentManager) {
            super(fragmentManager);

            _fragmentCollection = new ArrayList<ad>();
        }

        /**
         * Keeps the caller's list itself rather than a copy, so later changes to that list and
         * calls to add here affect each other.
         */
        public ShareGViewPageAdapter(ai_2 fragmentManager, List<ad> fragmentCollection) {
            super(fragmentManager);
            _fragmentCollection = fragmentCollection;
        }

        /**
         * Nothing here notifies a pager already using this adapter; the host adds both pages
         * before calling setAdapter.
         */
        public void add(ad fragment)
        {
            _fragmentCollection.add(fragment);
        }

        @Override
        public int getCount() {
            return _fragmentCollection.size();
        }

        @Override
        public ad getItem(int i) {
            return _fragmentCollection.get(i);
        }
    }

    private static class Singleton {
        /**
         * Holds the pager and toolbar views found in onCreateView, plus tabIndex, the page last
         * selected, which is the value saved to the arguments bundle.
         */
        public static final class mInstance extends ad {

            private final String TAG = "ShareG Home UserInterface";
            public NoSwipeViewPager mViewPager;

            public int tabIndex;

            private String getFragmentName(int viewPagerId, int fragmentPosition)
            {
                return "android:switcher:" + viewPagerId + ":" + fragmentPosition;
            }

            private ImageView ivSettings;
            public ImageView ivSupport;
            public TextView topBarTitle;

            public mInstance() {
                // Required empty public constructor
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            @Override
            @aa
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // Inflate the layout for this fragment
                View rootView = inflater.inflate(R.layout.fragment_shareg, container, false);

                // Views are looked up by id in fragment_shareg; a missing id yields null, and the
                // listener setup below would then throw.
                mViewPager = (NoSwipeViewPager) rootView.findViewById(R.id.pager);
                ivSettings = (ImageView) rootView.findViewById(R.id.iv_settings);
                ivSupport = (ImageView) rootView.findViewById(R.id.iv_support);

                topBarTitle = (TextView) rootView.findViewById(R.id.textView_top_bar_title);

                // getDimension already returns pixels, so COMPLEX_UNIT_PX applies the SDK title
                // size without scaling it again.
                if (ShareGApplication.isSDK) {
                    topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.top_bar_title_size_sdk));
                }

                LinearLayout toolbarIcons = (LinearLayout) rootView.findViewById(R.id.toolbar_icons);

                String historyS;
                String homeS;

                if (Constants.isChines) {
                    historyS = "历史";
                    homeS = "首页";
                } else {
                    historyS = "History";
                    homeS = "Home";
                }

                // Only the last argument differs: History starts highlighted and Home does not; if
                // onResume then moves the pager to another page, onPageSelected corrects the
                // highlight.
                final NavigationIcons historyIcon = new NavigationIcons(getActivity(), historyS, R.drawable.history_icon_white, R.drawable.history_icon_green, true);
                final NavigationIcons homeIcon = new NavigationIcons(getActivity(), homeS, R.drawable.home_icon_white, R.drawable.home_icon_green, false);

                mViewPager.addOnPageChangeListener(new ViewPager.f() {
                    @Override
                    public void onPageScrolled(int i, float v, int i2) {

                    }

                    @Override
                    public void onPageSelected(int i) {
                        // Position 0 maps to History and 1 to Home; performClick runs that icon's
                        // listener, which sets the highlight and asks the pager for the page it
                        // already shows. Any other position only updates tabIndex.
                        tabIndex = i;

                        switch (i){
                            case 0:
                                historyIcon.performClick();
                                break;
                            case 1:
                                homeIcon.performClick();
                                break;
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                });

                historyIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Selects page 0 with smooth scrolling, then turns History on and Home
                        // off, so exactly one icon stays highlighted; the Home listener below
                        // mirrors this for page 1.
                        mViewPager.setCurrentItem(0, true);
                        historyIcon.setState(true);
                        homeIcon.setState(false);
                    }
                });

                homeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mViewPager.setCurrentItem(1, true);
                        historyIcon.setState(false);
                        homeIcon.setState(true);
                    }
                });


                ivSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ShareGApplication shareGApplication = (ShareGApplication) getActivity().getApplication();

                        // The selected promo in the application object is cleared before settings
                        // opens.
                        shareGApplication.setSelectedPromo(null);

                        // Saving tabIndex into the arguments first lets onResume put the pager
                        // back on the same page when this screen returns.
                        getArguments().putInt("tabIndex", tabIndex);

                        // Chains a, b, a and h on getFragmentManager(), passing the main container
                        // id with the settings screen and an empty string; the support button
                        // repeats the chain with the support screen.
                        getFragmentManager().a().
                                b(R.id.shareg_main_container, SettingsMe.getInstance()).
                                a("").
                                h();
                    }
                });

                ivSupport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        getArguments().putInt("tabIndex", tabIndex);

                        getFragmentManager().a().
                                b(R.id.shareg_main_container, Support.getHome()).
                                a("").
                                h();
                    }
                });

                // History is added before Home, matching the page order 0 then 1.
                toolbarIcons.addView(historyIcon);
                toolbarIcons.addView(homeIcon);

                return rootView;
            }

            @Override
            public void onPause() {
                super.onPause();

                // Writes the current tab back so it outlives the pause; this needs non-null
                // arguments, which getInstance always sets.
                getArguments().putInt("tabIndex", tabIndex);
            }

            @Override
            public void onResume() {
                super.onResume();

                // Missing arguments fall back to 1 (Home), but a bundle without the key yields
                // getInt's default of 0 (History).
                tabIndex = (getArguments() != null) ? getArguments().getInt("tabIndex") : 1;

                // Runs on every resume, including the first, so it also applies the tab passed to
                // getInstance; onViewCreated has already attached the adapter by then.
                mViewPager.setCurrentItem(tabIndex);
            }

            @Override
            public void onViewCreated(View view, @aa Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);

                // The pages are managed by this screen's child fragment manager, and a new adapter
                // is built each time the view is created.
                ShareGViewPageAdapter adapterViewPager = new ShareGViewPageAdapter(getChildFragmentManager());

                // Insertion order fixes the positions (History at 0, HomeVpn at 1) that the icon
                // listeners and onPageSelected rely on.
                adapterViewPager.add(History.getInstance());
                adapterViewPager.add(new HomeVpn());

                // After the adapter is attached, the pager is also handed to the application
                // object through setUIPager.
                mViewPager.setAdapter(adapterViewPager);

                ((ShareGApplication) getActivity().getApplication()).setUIPager(mViewPager);
            }
        }
    }
}
