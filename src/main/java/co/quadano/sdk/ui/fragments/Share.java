/*
 * Shows a two-row list of Facebook and Twitter with their icons, using the same SettingsAdapter
 * and SettingsObject rows as the settings menu. getInstance returns a new mInstance on each call.
 * Its onCreateView inflates the share layout, fills the list through getSettings and wires the
 * back arrow to call e() on the fragment manager.
 */
package co.quadano.sdk.ui.fragments;

import android.os.Bundle;
import android.support.annotation.aa;
import android.support.v4.c.ad;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import co.quadano.sdk.R;
import co.quadano.sdk.adapters.SettingsAdapter;
import co.quadano.sdk.pojo.SettingsObject;

import java.util.ArrayList;

public class Share {
    private final String TAG = "ShareG ShareResponse";

    private Share() {

    }

    public static ad getInstance() {
        return new Singleton.mInstance();
    }

    private static class Singleton {
        public static final class mInstance extends ad {

            /**
             * title and icons are read together by index, so they must share one order, and icons
             * needs at least as many entries as title.
             */
            String[] title = {"Facebook",
                    "Twitter"};
            int[] icons = {R.drawable.facebook_icon,
                    R.drawable.twitter_icon
            };
            private SettingsAdapter settingsAdapter;
            private ListView lvShare;
            private ImageView ivBack;
            private final String TAG = "ShareG Share UserInterface";

            public mInstance() {
            }


            /**
             * Builds one SettingsObject per title entry, two here, and sets a new adapter on
             * lvShare each time it runs.
             */
            private void getSettings() {
                ArrayList<SettingsObject> alSettings = new ArrayList<>();
                SettingsObject settingsShare;
                for (int i = 0; i < title.length; i++) {
                    settingsShare = new SettingsObject();
                    settingsShare.setTitle(title[i]);
                    settingsShare.setIcon(icons[i]);
                    alSettings.add(settingsShare);
                }
                settingsAdapter = new SettingsAdapter(getActivity(), alSettings);
                lvShare.setAdapter(settingsAdapter);
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);


            }

            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // Inflate the layout for this fragment
                View view = inflater.inflate(R.layout.share, container, false);
                // The share layout uses the lv_settings id for its list, the same id the settings
                // layout uses.
                lvShare = (ListView) view.findViewById(R.id.lv_settings);
                ivBack = (ImageView) view.findViewById(R.id.iv_back);
                getSettings();
                ivBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        getFragmentManager().e();


                    }
                });
                return view;
            }
        }
    }
}
