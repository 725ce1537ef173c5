/*
 * Builds the settings menu and routes each row to its screen. onCreateView fills title with seven
 * string resources, and getSettings pairs them by index with icons into SettingsObject rows for
 * the ListView. The item listener maps each position to a screen passed with shareg_main_container
 * through the a(), b(), a(""), h() chain on the fragment manager. The static
 * showAccountSummaryPage flag is shared with Promos, which sets it when a code is applied;
 * onResume consumes it to pass MyAccount to the same chain. onResume also calls e() whenever the
 * application reports a selected promo.
 */
package co.quadano.sdk.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.aa;
import android.support.v4.c.ad;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.adapters.SettingsAdapter;
import co.quadano.sdk.pojo.SettingsObject;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.utils.UserInterface;

import java.util.ArrayList;

public class SettingsMe {
    /**
     * Static so the value outlives the separate instances getInstance creates. Promos sets it to
     * true, and onResume clears it only when getActivity() is non-null.
     */
    public static boolean showAccountSummaryPage = false;
    private final String TAG = "ShareG SettingsResponse";

    private SettingsMe() {

    }

    public static ad getInstance() {
        // Returns a new mInstance on every call, not a shared one.
        return new Singleton.mInstance();
    }


    public static class Singleton {
        public static final class mInstance extends ad {

            public ListView lvSettings;
            public boolean myCarrierFirst;
            public TextView topBarTitle;
            Context context;
            SharedPreferences preferences;
            protected SettingsAdapter settingsAdapter;
            /**
             * Fixed at seven slots, filled in onCreateView. Position i indexes title, icons and
             * the switch in the item listener, so all three must keep the same order.
             */
            String[] title = new String[7];
            int[] icons = {R.drawable.carrier_icon,
                    R.drawable.gift_icon,
                    R.drawable.paymentmethod_icon,
                    R.drawable.promos_icon,
                    R.drawable.preferences_icon,
                    R.drawable.permission_icon,
                    R.drawable.about_icon};

            private TextView tvPhoneNo;
            private ImageView ivBack;
            private String phoneNo;
            private final String TAG = "ShareG SettingsMe UserInterface";

            public mInstance() {
            }

            /**
             * Loops title.length times and reads icons[i] at each step, so icons needs at least as
             * many entries as title. It must run after title is filled. For example, 7 titles give
             * 7 rows, and row 4 gets the repair_vpn string with preferences_icon.
             */
            private void getSettings() {
                ArrayList<SettingsObject> alSettings = new ArrayList<>();
                SettingsObject settingsMe;
                for (int i = 0; i < title.length; i++) {
                    settingsMe = new SettingsObject();
                    settingsMe.setTitle(title[i]);
                    settingsMe.setIcon(icons[i]);
                    alSettings.add(settingsMe);
                }
                settingsAdapter = new SettingsAdapter(getActivity(), alSettings);
                lvSettings.setAdapter(settingsAdapter);
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            @Override
            public void onPause() {
                super.onPause();
                UserInterface.dismissSnack();
            }

            @Override
            public void onResume() {
                super.onResume();
                // Both checks run 20 ms after onResume, when getActivity() may already be null,
                // and each one requires it to be non-null. The flag is cleared before the chain is
                // called, so it fires once per setting.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (showAccountSummaryPage && getActivity() != null) {
                            showAccountSummaryPage = false;

                            getFragmentManager().a().b(R.id.shareg_main_container, MyAccount.getInstance()).a("").h();
                        }
                        if (getActivity() != null) {
                            // As long as getSelectedPromo returns non-null, every resume of this
                            // screen calls e() on the fragment manager.
                            if (((ShareGApplication) getActivity().getApplication()).getSelectedPromo() != null) {
                                getFragmentManager().e();
                            }
                        }
                    }
                }, 20);

            }

            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // Inflate the layout for this fragment
                View view = inflater.inflate(R.layout.settings, container, false);
                lvSettings = (ListView) view.findViewById(R.id.lv_settings);
                tvPhoneNo = (TextView) view.findViewById(R.id.tv_phone_no);
                ivBack = (ImageView) view.findViewById(R.id.iv_back);
                topBarTitle = (TextView) view.findViewById(R.id.textView_top_bar_title);

                context = getActivity();
                title[0] = context.getResources().getString(R.string.my_account);
                title[1] = context.getResources().getString(R.string.free_data);
                title[2] = context.getResources().getString(R.string.buy_credit);
                title[3] = context.getResources().getString(R.string.promos);
                title[4] = context.getResources().getString(R.string.repair_vpn);
                title[5] = context.getResources().getString(R.string.permission);
                title[6] = context.getResources().getString(R.string.about);

                // Only the top bar title changes with Constants.isChines; the row titles come from
                // string resources.
                if (Constants.isChines) {
                    topBarTitle.setText("设置");
                }
                if (ShareGApplication.isSDK) {
                    topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.top_bar_title_size_sdk));
                }

                preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

                phoneNo = preferences.getString("phone", null);
                myCarrierFirst = preferences.getBoolean("mycarrier_first", false);
                // When no "phone" preference is stored, tvPhoneNo keeps the text from the layout.
                if (phoneNo != null) {
                    tvPhoneNo.setText(phoneNo);
                }
                getSettings();

                lvSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                        // Positions follow title order. Tapping position 3, the promos row, passes
                        // a new Promos to the chain. Five rows use a getInstance() screen and two
                        // construct one directly; an unmatched position does nothing.
                        switch (i) {
                            case 0:
                                getFragmentManager().a().b(R.id.shareg_main_container, MyAccount.getInstance()).a("").h();
                                break;
                            case 1:

                                getFragmentManager().a().b(R.id.shareg_main_container, FreeData.getInstance()).a("").h();
                                break;
                            case 2:

                                getFragmentManager().a().b(R.id.shareg_main_container, new
                                        BuyCredit()).a("").h();
                                break;
                            case 3:

                                getFragmentManager().a().b(R.id.shareg_main_container, new Promos()).a("").h();
                                break;
                            case 4:

                                getFragmentManager().a().b(R.id.shareg_main_container, RepairVPN.getInstance()).a("").h();
                                break;
                            case 5:

                                getFragmentManager().a().b(R.id.shareg_main_container, Permission.getInstance()).a("").h();
                                break;
                            case 6:

                                getFragmentManager().a().b(R.id.shareg_main_container, About.getInstance()).a("").h();
                                break;

                        }
                    }
                });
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
