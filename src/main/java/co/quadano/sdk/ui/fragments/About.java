/*
 * Builds the about screen. getInstance hands out a new mInstance on every call. Its onCreateView
 * inflates the normal or the Chinese layout depending on Constants.isChines, and shows the app's
 * version name and the number of days since first install. It also wires a back button and a link
 * to the terms and privacy screen. Package info is looked up inside onCreateView before the text
 * fields are filled, and the two helper methods read that looked-up value.
 */
package co.quadano.sdk.ui.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.aa;
import android.support.v4.c.ad;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.utils.UserInterface;

import java.text.SimpleDateFormat;
import java.util.Date;

public class About {
    private About() {
    }
    private final String TAG = "ShareG AboutResponse";
    /**
     * Despite the Singleton naming, every call builds a fresh instance and nothing is cached.
     */
    public static ad getInstance() {
        return Singleton.mInstance.getInstance();
    }



    private static class Singleton {
        public final static class mInstance extends ad {
            private final String TAG = "ShareG About UserInterface";
            private static final mInstance getInstance() {
                mInstance instance = new mInstance();
                return instance;
            }

            private ImageView ivBack;
            private TextView tvVersion, tvTimeSinceInstalled;
            public TextView topBarTitle;
            public RelativeLayout tvTermsConditionsPP;
            /**
             * Set only in onCreateView. getTimeSinceInstalled and getVersion read it directly.
             */
            private PackageInfo pinfo=null;

            /**
             * Turns firstInstallTime, in milliseconds since the epoch, into a timestamp string in
             * the pattern handed to UserInterface.getNoOfDaysFromToday.
             */
            private String getTimeSinceInstalled() {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                return dateFormat.format(new Date(pinfo.firstInstallTime));
            }

            private String getVersion() {
                return pinfo.versionName;
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

            }

            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View root;
                // Both layouts must contain every view ID looked up below.
                if(!Constants.isChines)
                    root = inflater.inflate(R.layout.about, container, false);
                else
                    root =inflater.inflate(R.layout.chines_about, container, false);
                ivBack = (ImageView) root.findViewById(R.id.iv_back);
                tvVersion = (TextView) root.findViewById(R.id.tv_version);
                tvTimeSinceInstalled = (TextView) root.findViewById(R.id.tv_time_since_installed);
                tvTermsConditionsPP = (RelativeLayout) root.findViewById(R.id.rl_tcandpp);
                topBarTitle= (TextView) root.findViewById(R.id.textView_top_bar_title);

                // In SDK mode the title size comes from a dimension resource, in pixels, replacing
                // the layout's size.
                if (ShareGApplication.isSDK) {
                    topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.top_bar_title_size_sdk));

                }

                // Looks up this app's own package. A NameNotFoundException is only printed, which
                // leaves pinfo null.
                try {
                    pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                tvVersion.setText(getVersion());
                // The result of getNoOfDaysFromToday is negated before display, e.g. -12 is shown
                // as "12 Days".
                tvTimeSinceInstalled.setText(-UserInterface.getNoOfDaysFromToday(getTimeSinceInstalled()) + " Days");

                ivBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().e();
                    }
                });

                // Passes a new TermsAndConditionsAndPrivacyPolicy instance and the
                // shareg_main_container id to the fragment manager's chained calls.
                tvTermsConditionsPP.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager()
                                .a()
                                .b(R.id.shareg_main_container, TermsAndConditionsAndPrivacyPolicy.getInstance())
                                .a("").h();
                    }
                });


                return root;
            }
        }
    }
}
