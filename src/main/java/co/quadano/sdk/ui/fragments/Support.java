/*
 * Builds the support screen: a comment box and a send button that opens an email app with the
 * comment plus a block of device diagnostics. onCreateView gathers the diagnostics once, from
 * TelephonyManager, ConnectivityManager, the package manager, system settings and the "phone"
 * value in default shared preferences, and the send listener captures them. Helper methods map
 * telephony constants to short labels and read the data roaming setting. The first keystroke and
 * each tap on send pass a named event to com.b.a.a.b_2.
 */
package co.quadano.sdk.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.aa;
import android.support.v4.c.ad;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.quadano.sdk.R;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.utils.UserInterface;

import com.b.a.a.n;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class Support {
    private static final String TAG = "ShareG Support";

    /**
     * Returns a new screen instance on every call; nothing is cached.
     */
    public static ad getHome() {
        return new Singleton.mInstance();
    }

    private static class Singleton {

        public static final class mInstance extends ad {

            public EditText leaveComment;
            public Button sendButt;
            public String phoneNo;
            public SharedPreferences preferences;
            TextView txtTitle;
            /**
             * Loaded in onCreateView from the package manager; stays null if the package lookup
             * fails.
             */
            private PackageInfo pinfo = null;
            /**
             * Set on the first text change, so the typing event is passed only once per screen
             * instance.
             */
            public boolean startType;

            /**
             * Groups TelephonyManager network type constants into "2G", "3G" or "4G"; any unlisted
             * type falls to "Unknown". Example: NETWORK_TYPE_HSPAP gives "3G".
             */
            private String getNetworkType(int type) {
                String typeS;
                switch (type) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        typeS = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        typeS = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        typeS = "4G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        typeS = "Unknown";
                        break;

                }
                return typeS;
            }

            /**
             * Returns pinfo's versionName, so it depends on onCreateView loading pinfo before
             * building the diagnostics.
             */
            private String getVersion() {
                int verCode = pinfo.versionCode;
                return pinfo.versionName;
            }

            /**
             * Maps phone type constants to labels; any value other than CDMA, GSM or NONE, for
             * example PHONE_TYPE_SIP, gives "UNKNOWN".
             */
            public String getPhoneType(int type) {
                String typeS;
                switch (type) {
                    case TelephonyManager.PHONE_TYPE_CDMA:
                        typeS = "CDMA";
                        break;
                    case TelephonyManager.PHONE_TYPE_GSM:
                        typeS = "GSM";
                        break;
                    case TelephonyManager.PHONE_TYPE_NONE:
                        typeS = "NONE";
                        break;
                    default:
                        typeS = "UNKNOWN";
                        break;
                }
                return typeS;
            }

            /**
             * Any exception while reading the setting reports roaming as off.
             */
            public final Boolean isDataRoamingEnabled(Context context){

                try {
                    //Returns a Boolean indicating whether data roaming has been enabled in the System.
                    if (Build.VERSION.SDK_INT<17){ //If the current device is running on android JB MR-0 (16) or older...
                        return Settings.Secure.getInt(context.getContentResolver(),
                                "data_roaming", 0) == 1; // 0 when it is turned off, and 1 when turned on.
                    } else { //If the current device is running on android JB MR-1 (17) or newer...
                        return Settings.Global.getInt(context.getContentResolver(),
                                Settings.Global.DATA_ROAMING, 0) == 1; // 0 when it is turned off, and 1 when turned on.
                    }
                } catch (Exception e) {
                    return false;
                }
            }


            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
            }

            @Override
            @aa
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

                View view;
                // Picks the Chinese or default layout from Constants.isChines; both layouts must
                // supply the view ids looked up below.
                if (Constants.isChines)
                    view = inflater.inflate(R.layout.chinese_support_home, null);
                else
                    view = inflater.inflate(R.layout.support_home, null);

                sendButt = (Button)view.findViewById(R.id.b_send_mail);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);

                leaveComment = (EditText) view.findViewById(R.id.et_leave_comment);
                ImageView backButton = (ImageView) view.findViewById(R.id.iv_back);
                leaveComment.setText("");
                leaveComment.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        // startType guards the event so later keystrokes on the same screen pass
                        // nothing.
                        if(!startType)
                        {
                            startType = true;
                            com.b.a.a.b_2.c().a(new n("Started typing on support page"));

                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });

                preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

                // "phone" is written by the splash screen's device status handling; if that never
                // ran, this is null and the text shows "null".
                phoneNo = preferences.getString("phone", null);

                TelephonyManager telephonyManager = ((TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE ));

                final  String carrierName = telephonyManager.getNetworkOperatorName();
                final int phoneType = telephonyManager.getPhoneType();
                int networkType = telephonyManager.getNetworkType();
                String networkCode = telephonyManager.getNetworkOperator();
                int mnc = 0, mcc = 0;

                // The operator string holds the MCC in its first three digits and the MNC in the
                // rest; for example "12345" gives mcc 123 and mnc 45. Strings of two or fewer
                // characters leave both at 0.
                if(networkCode != null && networkCode.length() > 2 ){
                    mcc = Integer.parseInt(networkCode.substring(0, 3));
                    mnc = Integer.parseInt(networkCode.substring(3));
                }

                try {
                    pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                 ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
                         .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // Stays empty when neither Wi-Fi nor mobile data is connected.
                String connectivityStr = "";
                if(wifi.isConnected())
                    connectivityStr = "WIFI";
                else if(mobile != null && mobile.isConnected())
                    connectivityStr = "mobile";

                new DecimalFormat("0.00").setRoundingMode(RoundingMode.UP);
               // Diagnostic block with one "label: value" per line; it is fixed when the view is
               // created, so later network or roaming changes are not reflected.
               final String support  = "Debug info: " + phoneNo + "\n" +
                       "Version: " + getVersion() + "\n" +
                        "Carrier: " + carrierName + "\n" +
                        "Manufacturer: " + Build.MANUFACTURER + "\n" +
                        "Model: " + Build.MODEL + "\n" +
                        "OS: " + Build.VERSION.RELEASE + "\n" +
                        "Network Type: " + getNetworkType(networkType) + "\n" +
                        "Phone Type: " + getPhoneType(phoneType) + "\n" +
                       "LC: " + getActivity().getResources().getConfiguration().locale.getCountry() + "\n" +
                       "SIM MCC-MNC: " + (mcc +"-"+ mnc) + "\n" +
                       "Data roaming: " + isDataRoamingEnabled(getActivity().getApplicationContext())
                       + "\nConnection: " + connectivityStr;
                // Adds a header and a trailing OS type line; this is the part appended to the
                // email body.
                final String se = "--Support Info-- \n" + support + "\n" + "OS type: Android";

                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The keyboard is hidden before the fragment manager call, while the view
                        // is still attached.
                        UserInterface.hideKeyboard(getActivity(), view);
                        getFragmentManager().e();
                    }
                });

                sendButt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        com.b.a.a.b_2.c().a(new n("Clicked on contact us button"));

                        UserInterface.hideKeyboard(getActivity(), view);

                        // Only a non-blank comment is sent; whitespace-only input shows the field
                        // error instead.
                        String info = leaveComment.getText().toString().trim();
                        if(info.length() > 0)
                        {
                            Intent myIntent = new Intent(Intent.ACTION_VIEW);
                            // Builds a mailto URI whose subject includes phoneNo and whose body is
                            // URL-encoded: the comment, three line breaks, then se.
                            myIntent.setData(Uri.parse("mailto:?subject=Support request from " + phoneNo +
                                    "&body=" + Uri.encode(info + "\n\n\n" + se) + "&to=" + "support@mail.example"));
                            try {

                                // ActivityNotFoundException is thrown when no app can handle the
                                // intent, and the toast reports that.
                                startActivityForResult(myIntent, 0);
                            } catch (ActivityNotFoundException exception) {
                                Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } else {

                            leaveComment.setError("Please enter your specific issue.");
                            leaveComment.requestFocus();
                        }

                    }
                });

                // Tapping the background hides the keyboard.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserInterface.hideKeyboard(getActivity(), view);
                    }
                });


                return view;
            }

            @Override
            public void onPause() {
                super.onPause();
                // Removes any snack still shown when the screen pauses.
                UserInterface.dismissSnack();
            }
        }
    }

}
