/*
 * Drives the SDK's startup screen. While "run_first" is unset it shows the welcome screen once.
 * Otherwise it makes sure a Firebase phone sign-in exists, then sends device details to the
 * "device/status" endpoint. handleDeviceResponse parses the reply, stores tokens, gateway, session
 * values and data/time range settings in default shared preferences, and picks the next screen
 * from the device status code and registration state. A failed status call is retried after a
 * two-second delay, up to three attempts in total, before a retry snack can appear. In parallel,
 * onCreate builds a Google API client when Play services are available; once connected, it stores
 * the last known location in the application object.
 */
package co.quadano.sdk.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.aa;
import android.support.v4.c.ad;
import android.support.v7.app.f;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.network.CallBackListener;
import co.quadano.sdk.network.NetworkTask;
import co.quadano.sdk.pojo.DeviceResponse;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.utils.GsonUtils;
import co.quadano.sdk.utils.ServerError;
import co.quadano.sdk.utils.UserInterface;
import co.quadano.sdk.vpn.HomeVpn;

import com.d.a.u;
import com.d.a.z;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.i;
import com.google.android.gms.f.g;
import com.google.android.gms.location.n;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.r;
import com.google.firebase.auth.s;
import com.parse.ParseInstallation;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;

public class Splash {
    /**
     * Runtime permissions checked together by hasPermissions and requested as one batch from
     * onCreateView when any of them is missing.
     */
    public static String[] PERMISSIONS = {"android.permission.RECEIVE_SMS", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"};
    public static int PERMISSION_ALL = 1;
    public static NetworkTask networkTask;

    /**
     * Returns true below API 23, and also when context or permissions is null; otherwise it
     * returns false at the first permission not granted, so an empty array yields true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {
            for (String permission : permissions) {
                if (android.support.v4.c.d_2.b(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Creates a new splash screen and stores tabIndex in its arguments under "tabIndex";
     * onCreateView reads it back and UI.getInstance receives it once the device is ready. Example:
     * getInstance(0) puts 0 in the arguments.
     */
    public static ad getInstance(int tabIndex) {
        ad splashFragment = new splash();
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("tabIndex", tabIndex);
            splashFragment.setArguments(bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return splashFragment;
    }

    /**
     * Startup screen whose state is shared between lifecycle callbacks, the network callback and
     * the delayed retry thread: retryCount, the Google API client, the progress bar and the tab to
     * open.
     */
    public static final class splash extends ad {

        /**
         * Request code used for the sign-in activity launched from onResume and from the retry
         * snack.
         */
        public int RC_SIGN_IN = 123;
        public int tabIndex;
        /**
         * Counts consecutive failed status calls; reset to 0 on success and when the snack's retry
         * action is tapped.
         */
        public int retryCount = 0;
        public i mGoogleApiClient;
        private ProgressBar progress;
        /**
         * When connected, copies the last known location into the application object through
         * setLocation.
         */
        private i.b_2 connectionCallbacks = new i.b_2() {

            @Override
            public void onConnected(Bundle connectionHint) {

                ShareGApplication shareGApplication = (ShareGApplication) getActivity().getApplication();
                shareGApplication.setLocation(getLastKnownLocation());
            }

            @Override
            public void onConnectionSuspended(int cause) {

            }
        };
        /**
         * Connection failures are ignored, so the application's location is simply not updated.
         */
        private i.c_2 connectionFailedListener = new i.c_2() {
            @Override
            public void onConnectionFailed(com.google.android.gms.common.b_2 result) {
            }
        };

        /**
         * Builds the status request body: carrier name from TelephonyManager, device model,
         * manufacturer, OS release, the Parse installation id and an isInAppPurchase flag fixed at
         * true. A JSONException keeps whatever fields were put before it. Any other exception, for
         * example with no activity attached, makes the method return null, and that null is handed
         * to NetworkTask as the body.
         */
        private z getDeviceInfo() {
            try {

                TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                String carrierName = manager.getNetworkOperatorName();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("carrier", carrierName);
                    jsonObject.put("model", Build.MODEL);
                    jsonObject.put("manufacturer", Build.MANUFACTURER);
                    jsonObject.put("version", Build.VERSION.RELEASE);
                    jsonObject.put("os", "Android");
                    jsonObject.put("installationId", ParseInstallation.c().e());
                    jsonObject.put("isInAppPurchase", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                z body = z.create(u.a("application/json; charset=utf-8"), jsonObject.toString());
                return body;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Sends the device info to "device/status" through NetworkTask. A successful reply resets
         * retryCount and goes to handleDeviceResponse; a failure schedules another attempt.
         */
        private void getDeviceStatus() {
            NetworkTask task = new NetworkTask(getActivity(), getDeviceInfo(), 2);
            task.setCallbackListener(new CallBackListener() {
                @Override
                public void callback(String result, ServerError serverError) {

                    // Only a non-null result together with no server error counts as success.
                    if (serverError == null && result != null) {
                        Log.d("ResponseDeviceStatus", result.length() + " d");
                        retryCount = 0;
                        handleDeviceResponse(result);
                    } else {

                        Log.d("ResponseDeviceStatus", (serverError != null ? serverError.getResponseMessage() : null) + " d");
                        // Trace: the first failure moves the count from 0 to 1 and retries, and
                        // the second moves it from 1 to 2 and retries. The third failure sees 2,
                        // shows the snack (only when a serverError exists), and the count becomes
                        // 3, so the delayed thread skips the call. A null result with no
                        // serverError still counts as a failure but shows no snack.
                        if (retryCount == 2 && serverError != null) {

                            progress.setVisibility(View.GONE);
                            UserInterface.showSnack(serverError.getResponseMessage(), true, getView(),
                                    Constants.isChines ? "重试" : "RETRY",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            // The retry action resets the counter and restarts
                                            // phone sign-in with RC_SIGN_IN instead of calling the
                                            // status endpoint directly; the status call then
                                            // follows from the sign-in result.
                                            retryCount = 0;
                                            progress.setVisibility(View.VISIBLE);
                                            getActivity().startActivityForResult(
                                                    com.firebase.ui.auth.a_2.a().c().b(
                                                            Arrays.asList(new com.firebase.ui.auth.a_2.b_2[]{
                                                                    new com.firebase.ui.auth.a_2.b_2.a_3("phone").a()
                                                            })).a(R.style.ShareGTheme).b(R.drawable.logo_new_test).a(), RC_SIGN_IN);
                                        }
                                    });
                        }
                        // Incremented before the delayed thread starts, so its check after the
                        // sleep sees the new value.
                        retryCount++;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    Thread.sleep(2000);
                                    // The retryCount < 3 check caps one round at three attempts;
                                    // the snack's reset to 0 allows a fresh round.
                                    if (retryCount < 3) {
                                        getDeviceStatus();
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            });
            task.execute("device/status");
        }

        /**
         * True only when an active network exists and reports connected; a null active network
         * counts as offline.
         */
        private boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return false;
            }
            return true;
        }

        /**
         * Places the welcome screen from WelcomeFragment.getMain in shareg_main_container;
         * onResume calls this only while "run_first" is still false.
         */
        private void showHelp() {
            ad helpPage = WelcomeFragment.getMain();
            getFragmentManager().a().b(R.id.shareg_main_container,
                    helpPage).a((String) null).h();
        }

        /**
         * Wires the connection callbacks above and the location API into mGoogleApiClient, which
         * makes it non-null for the guarded calls in onStart and onStop.
         */
        protected synchronized void buildGoogleApiClient() {

            mGoogleApiClient = new i.a_2(getActivity())
                    .a(connectionCallbacks)
                    .a(connectionFailedListener)
                    .a(n.a).c();
        }

        /**
         * Reads the last known location for mGoogleApiClient, so the client must already be built;
         * onConnected is where this is called.
         */
        public Location getLastKnownLocation() {

            Location location = n.b.a(mGoogleApiClient);
            return location;
        }

        /**
         * Builds the client only when Google Play services reports SUCCESS; on any other result
         * mGoogleApiClient stays null and no location is stored.
         */
        public void getLocation() {

            int response = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
            if (response == ConnectionResult.SUCCESS) {
                buildGoogleApiClient();
            }
        }

        /**
         * Parses the reply with GsonUtils into a DeviceResponse, writes its values to default
         * shared preferences, then chooses the next screen from getDeviceStatus. Any exception
         * along the way, such as bad JSON or a missing nested object, is printed and no screen
         * change happens. If the exception comes before apply, nothing from this reply is saved.
         */
        public void handleDeviceResponse(String response) {

            try {
                DeviceResponse deviceResponse = GsonUtils.getInstance().fromJson(response, DeviceResponse.class);
                final String vpnGateway = deviceResponse.getVpn_gateway();

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                final String token = deviceResponse.getToken();
                final String jwtToken = deviceResponse.getJwt_token();
                final String phoneNo = deviceResponse.getRegisteredNumber();
                int baseValue, increments, endValue;

                int tbaseValue, tincrements, tendValue;

                // Data and time ranges come from services; when services or its entry is absent,
                // the defaults apply: data base 200, increments 200, end 5120; time base 10,
                // increments 10, end 120.
                DeviceResponse data = deviceResponse.getServices() != null ? deviceResponse.getServices().getData() : null;

                baseValue = data != null ? data.getBaseValue() : 200;
                increments = data != null ? data.getIncrements() : 200;
                endValue = data != null ? data.getEndValue() : 5120;

                DeviceResponse timeval = deviceResponse.getServices() != null ? deviceResponse.getServices().getTime() : null;
                tbaseValue = timeval != null ? timeval.getBaseValue() : 10;
                tincrements = timeval != null ? timeval.getIncrements() : 10;
                tendValue = timeval != null ? timeval.getEndValue() : 120;

                editor.putInt(Constants.DATA_BASE_VALUE, baseValue);
                editor.putInt(Constants.DATA_INCREMENT, increments);
                editor.putInt(Constants.DATA_END_VALUE, endValue);
                editor.putInt(Constants.TIME_BASE_VALUE, tbaseValue);
                editor.putInt(Constants.TIME_INCREMENT, tincrements);
                editor.putInt(Constants.TIME_END_VALUE, tendValue);

                // SESS_COUNT and dHomeScreen keep 0 and "data" when services is missing; otherwise
                // they take the services total and the values' getOne entry.
                int SESS_COUNT = 0;

                String dHomeScreen = "data";

                if (deviceResponse.getServices() != null) {
                    SESS_COUNT = deviceResponse.getServices().getTotal();
                    dHomeScreen = deviceResponse.getServices().getValues().getOne();
                }

                editor.putString("token", token);
                editor.putString("phone", phoneNo);
                editor.putString("jwt_token", jwtToken);
                editor.putString("vpn_gateway", vpnGateway);

                Log.d("SessionValues", dHomeScreen + " " + SESS_COUNT);

                // Compares the previously stored session count with the new one. Only a change
                // from 1 to 2 sets HomeVpn.dynamic_screen_changed, and it is set to the previously
                // stored SESSION_FIRST. Example: stored 1 and "data", reply total 2 with "time",
                // gives "data"; stored 2 and reply 2 gives null.
                int cVal = sharedPreferences.getInt(Constants.SESSION_COUNT, 0);
                if (cVal == 1 && SESS_COUNT == 2) {
                    HomeVpn.dynamic_screen_changed = sharedPreferences.getString(Constants.SESSION_FIRST, "");
                } else
                    HomeVpn.dynamic_screen_changed = null;

                // Written after the comparison above, so the old values are read before being
                // replaced.
                editor.putInt(Constants.SESSION_COUNT, SESS_COUNT);
                editor.putString(Constants.SESSION_FIRST, dHomeScreen);
                // All the writes, including token, phone and vpn_gateway, are applied here
                // together; Support reads "phone" from the same preferences.
                editor.apply();
                /**
                 * Record device status
                 * */
                Log.d("DeviceResponse", deviceResponse.getDeviceStatus() + " d");
                // Codes 101 and 102 lead to another screen; 103 and any unlisted code leave the
                // splash screen in place with the progress bar still visible.
                switch (deviceResponse.getDeviceStatus()) {
                    case 101:
                        // A registered device goes to the password screen with its registered
                        // number and linked flag; otherwise registration opens with phoneNo.
                        if (deviceResponse.getIsRegistered()) {
                            getFragmentManager().a().b(R.id.shareg_main_container,
                                    Registration.getEnterPassword(deviceResponse.getRegisteredNumber(),
                                            deviceResponse.getIsLinked())).h();
                        } else
                            getFragmentManager().a().b(R.id.shareg_main_container,
                                    Registration.getRegisterMain(phoneNo)).h();
                        break;
                    case 102:

                        if (deviceResponse.getIsRegistered()) {

                            // Reads the strongSwan profile store; the source is closed before the
                            // returned list is checked.
                            VpnProfileDataSource dataSource = new VpnProfileDataSource(getActivity());
                            dataSource.open();
                            List<VpnProfile> allProfiles = dataSource.getAllVpnProfiles();
                            dataSource.close();
                            // With at least one VPN profile, statusProgOn is cleared and the main
                            // UI opens on tabIndex; with none, the VPN install screen is shown.
                            if (allProfiles.size() > 0) {

                                ShareGApplication shareGApplication = (ShareGApplication) getActivity().getApplication();
                                shareGApplication.statusProgOn = false;
                                getFragmentManager().a().b(R.id.shareg_main_container,
                                        UI.getInstance(tabIndex)
                                ).h();
                            } else
                                getFragmentManager().a().b(R.id.shareg_main_container,
                                        InstallVPN.getInstallVPN()).h();
                        } else
                            getFragmentManager().a().b(R.id.shareg_main_container,
                                    Registration.getRegisterMain(phoneNo)).h();
                        break;
                    case 103:
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * On API 19+ reads LOCATION_MODE; a missing setting leaves 0, which equals
         * LOCATION_MODE_OFF, so the result is false. Older versions count location as enabled when
         * the allowed-providers string is non-empty.
         */
        public boolean isLocationEnabled(Context context) {

            if (Build.VERSION.SDK_INT >= 19) {
                int locationMode = 0;
                try {
                    locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } else {
                String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                return !TextUtils.isEmpty(locationProviders);
            }
        }

        /**
         * Handles the sign-in result. A non-OK result, null data, or extras without
         * "extra_idp_response" finish the host activity.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            Log.d("onActivityResult", requestCode + " d " + resultCode + " v " + data);
            if (resultCode == Activity.RESULT_OK && data != null) {

                if (data.getExtras().containsKey("extra_idp_response")) {
                    com.firebase.ui.auth.d_2 response = data.getParcelableExtra("extra_idp_response");
                    if (response != null) {
                        Log.d("IntentValues", response.g() + " f");
                        Log.d("IntentValues", (response.e() != null) + " f");

                        // Both values are stored before branching; a null value passed to
                        // putString removes the stored key, as SharedPreferences defines.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(Constants.FIREBASE_AUTH_PHONE, response.d());
                        editor.putString(Constants.FIREBASE_AUTH_TOKEN, response.e());
                        editor.apply();

                        // When the response carries a token, the status call starts at once;
                        // otherwise the token is taken from the signed-in user's completed task.
                        if (response.e() != null) {

                            getDeviceStatus();
                        } else {

                            r currentUser = FirebaseAuth.getInstance().a();
                            if (currentUser != null) {
                                currentUser.d(true)
                                        .a(new com.google.android.gms.f.b_2<s>() {
                                            @Override
                                            public void onComplete(@android.support.annotation.z g<s> task) {
                                                // Only a successful task stores idToken and starts
                                                // the status call; a failed task, or no current
                                                // user, leaves the screen with progress showing.
                                                if (task.b()) {
                                                    String idToken = task.c().a();

                                                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                                    editor.putString(Constants.FIREBASE_AUTH_TOKEN, idToken);
                                                    editor.apply();
                                                    Log.d("TokenFB", (idToken != null) + " f");

                                                    getDeviceStatus();
                                                }

                                            }
                                        });
                            }

                        }

                    }
                } else
                    getActivity().finish();

            } else
                getActivity().finish();
        }


        /**
         * getLocation runs here, before onStart, so the client already exists when onStart checks
         * it.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getLocation();
        }

        @Override
        @aa
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.splash, null);
            // Falls back to tab 1 when the screen was created without arguments.
            tabIndex = getArguments() != null ? getArguments().getInt("tabIndex") : 1;

            // Hides the host's action bar, checking the f host type first and a plain Activity
            // otherwise; a null bar is skipped.
            if (getActivity() instanceof f) {
                if (((f) getActivity()).l() != null)
                    ((f) getActivity()).l().n();
            } else if (getActivity() instanceof Activity) {
                if (((Activity) getActivity()).getActionBar() != null)
                    ((Activity) getActivity()).getActionBar().hide();
            }
            progress = (ProgressBar) view.findViewById(R.id.progress_splash);
            progress.setVisibility(View.VISIBLE);

            // Requests all three permissions if any one is missing; the view is returned without
            // waiting for the answer.
            if (!hasPermissions(getActivity(), PERMISSIONS)) {
                android.support.v4.c.d_2.a(getActivity(), PERMISSIONS, PERMISSION_ALL);
            }
            return view;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Removes any retry snack when the screen pauses.
            UserInterface.dismissSnack();
        }

        @Override
        public void onResume() {
            super.onResume();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // "run_first" reads false until the first resume writes it; commit writes it
            // synchronously, so a later resume reads true.
            boolean doReg = preferences.getBoolean("run_first", false);

            if (!doReg) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("run_first", true);
                editor.commit();

                showHelp();
                return;
            }

            FirebaseAuth auth = FirebaseAuth.getInstance();
            r currentUser = auth.a();
            // Without a signed-in user, the phone sign-in flow starts with RC_SIGN_IN and the
            // status call waits for its result; with a user, the status call starts right away.
            if (currentUser == null) {
                getActivity().startActivityForResult(
                        com.firebase.ui.auth.a_2.a().c().b(
                                Arrays.asList(new com.firebase.ui.auth.a_2.b_2[]{
                                        new com.firebase.ui.auth.a_2.b_2.a_3("phone").a()
                                })
                        ).a(R.style.ShareGTheme).b(R.drawable.logo_new_test).a(), RC_SIGN_IN);
                return;
            } else
                getDeviceStatus();
        }

        @Override
        public void onStart() {
            // mGoogleApiClient is null when Play services were unavailable, so both lifecycle
            // calls are guarded.
            if (mGoogleApiClient != null)
                mGoogleApiClient.e();
            super.onStart();
        }

        @Override
        public void onStop() {
            if (mGoogleApiClient != null)
                mGoogleApiClient.g();
            super.onStop();
        }
    }

}
