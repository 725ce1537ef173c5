/*
 * Shows a two-row list of device permissions, location and VPN, each with a description and an
 * on/off status, and opens the matching system screen when a row is tapped. getInstance hands out
 * a new nested mInstance. Its onCreateView inflates one of two layouts and wires the back button
 * and the row clicks. On each resume, getPermissions runs VpnService.prepare, rebuilds both rows
 * and installs a fresh PermissionAdapter. The intent it keeps in serviceIntent is the one the VPN
 * row click launches, while location state comes from isLocationEnabled.
 */
package co.quadano.sdk.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.aa;
import android.support.v4.c.ad;
import android.text.TextUtils;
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
import co.quadano.sdk.adapters.PermissionAdapter;
import co.quadano.sdk.pojo.PermissionObject;
import co.quadano.sdk.utils.Constants;

import java.util.ArrayList;

public class Permission {
    private final String TAG = "Northwind PermissionResponse";

    /**
     * Private, so the outer class is never instantiated; callers go through the static
     * getInstance.
     */
    private Permission() {
    }

    /**
     * Builds a new mInstance on every call instead of caching one, so each caller gets its own
     * list, adapter and serviceIntent.
     */
    public static ad getInstance() {
        return new Singleton.mInstance();
    }

    private static class Singleton {
        public static final class mInstance extends ad {
            PermissionAdapter adapter;
            ImageView ivBack;
            ListView lvPermission;
            public TextView topBarTitle;

            /**
             * Index order is relied on elsewhere: row 0 is always handled as location and row 1 as
             * VPN, both in getPermissions and in the click handler, and title_chines must keep the
             * same order and length.
             */
            String[] title = {"Location", "VPN Permission"};
            String[] title_chines = {"位置", "VPN 许可"};
            private final String TAG = "Northwind Permission UserInterface";
            /**
             * Holds the result of the latest VpnService.prepare call. Non-null means the user
             * still has to approve this app as a VPN, and the value is the consent screen to
             * launch; null means approval is already in place.
             */
            Intent serviceIntent;

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View view;
                // Both layouts must define lv_permission, iv_back and textView_top_bar_title,
                // because the lookups below are used without null checks.
                if (!Constants.isChines)
                    view = inflater.inflate(R.layout.permission, container, false);
                else
                    view = inflater.inflate(R.layout.chinese_permission, container, false);
                lvPermission = (ListView) view.findViewById(R.id.lv_permission);
                ivBack = (ImageView) view.findViewById(R.id.iv_back);
                topBarTitle = (TextView) view.findViewById(R.id.textView_top_bar_title);
                // getDimension already returns pixels scaled for the screen density, so the size
                // is applied as COMPLEX_UNIT_PX to avoid scaling it twice.
                if(ShareGApplication.isSDK)
                    topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.top_bar_title_size_sdk));
                ivBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().e();

                    }
                });

                lvPermission.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Row 0 opens the system location settings. The empty onActivityResult
                        // ignores the result, and the row's status is refreshed by onResume when
                        // the user comes back.
                        if (position == 0) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 0);
                        }
                        if (position == 1) {
                            // A non-null serviceIntent launches the system VPN consent screen.
                            // When it is null, consent was already given, and the direct
                            // onActivityResult call reaches the same empty method, so the tap has
                            // no visible effect.
                            if (serviceIntent != null) {
                                startActivityForResult(serviceIntent, 0);
                            } else {
                                onActivityResult(0, Activity.RESULT_OK, null);
                            }
                        }

                    }
                });


                return view;
            }

            /**
             * Left empty: results from both system screens are picked up in onResume, which
             * re-reads the current state instead of relying on result codes.
             */
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
            }

            @Override
            public void onResume() {
                super.onResume();
                // Runs on every resume, so changes made in the location or VPN system screens show
                // up as soon as the user returns.
                getPermissions();
            }

            public void getPermissions() {
                // Refreshes serviceIntent before the rows are built, because the VPN row's status
                // below and the later VPN row click both read it.
                serviceIntent = VpnService.prepare(getActivity());
                ArrayList<PermissionObject> permissionArray = new ArrayList<>();
                // The two branches differ only in their texts. Each array has two entries, so
                // exactly two rows are built; for example, with location on and VPN not yet
                // approved, the rows are Location=true and VPN Permission=false.
                if (!Constants.isChines) {
                    for (int i = 0; i < title.length; i++) {
                        PermissionObject permissionObject = new PermissionObject();
                        permissionObject.setTitle(title[i]);
                        if (i == 0) {
                            permissionObject.setDescription("We use your device location to send you location specific offers");
                            if (isLocationEnabled(getActivity())) {
                                permissionObject.setStatus(true);
                            } else {
                                permissionObject.setStatus(false);
                            }
                        }
                        if (i == 1) {
                            permissionObject.setDescription("Permission to connect your VPN service");
                            if (serviceIntent != null) {
                                // The status is the inverse of serviceIntent: a pending consent
                                // intent means the permission is not granted.
                                permissionObject.setStatus(false);
                            } else {
                                permissionObject.setStatus(true);
                            }
                        }
                        permissionArray.add(permissionObject);

                    }
                } else {
                    for (int i = 0; i < title_chines.length; i++) {
                        PermissionObject permissionObject = new PermissionObject();
                        permissionObject.setTitle(title_chines[i]);
                        if (i == 0) {
                            permissionObject.setDescription("我们使用您的定位信息来保证我们的定位功能");
                            if (isLocationEnabled(getActivity())) {
                                permissionObject.setStatus(true);
                            } else {
                                permissionObject.setStatus(false);
                            }
                        }
                        if (i == 1) {
                            permissionObject.setDescription("连接VPN服务的权限");
                            if (serviceIntent != null) {
                                permissionObject.setStatus(false);
                            } else {
                                permissionObject.setStatus(true);
                            }
                        }
                        permissionArray.add(permissionObject);

                    }
                }

                // A new adapter replaces the old one on each refresh, so the list shows only the
                // latest two rows.
                adapter = new PermissionAdapter(getActivity(), permissionArray);
                lvPermission.setAdapter(adapter);
            }

            /**
             * Reports whether any location source is on, using the location mode setting on KitKat
             * and later and the allowed-providers list on older releases.
             */
            public boolean isLocationEnabled(Context context) {
                int locationMode = 0;
                String locationProviders;
                boolean isEnabled = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

                    } catch (Settings.SettingNotFoundException e) {
                        // If the mode setting is missing, locationMode keeps its initial 0, which
                        // equals LOCATION_MODE_OFF, so location is reported as off.
                        e.printStackTrace();
                    }

                    isEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

                } else {
                    locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                    // The older setting is a comma-separated provider list such as "gps,network";
                    // a null or empty value means no provider is allowed, so location counts as
                    // off.
                    isEnabled = !TextUtils.isEmpty(locationProviders);
                }


                return isEnabled;
            }
        }
    }
}
