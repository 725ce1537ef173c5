/*
 * Provides a password-change screen that, once the server confirms the change, saves the new
 * password and rebuilds the device's IKEv2 VPN profile using a freshly downloaded certificate.
 * getInstance returns a new instance of the nested mInstance class on each call. Submit validates
 * the three fields, sends the old and new passwords to me/change-password, and on a
 * passwordChanged true reply stores the new password under pass and calls downloadCertificate.
 * That method fetches certificate/android, and installCertificate stores the certificate, replaces
 * all saved VPN profiles with one built from preferences, and asks the system for VPN consent. The
 * success alert comes from onActivityResult, reached through the consent screen or by a direct
 * call.
 */
package co.quadano.sdk.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.aa;
import android.support.v4.c.ad;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.network.CallBackListener;
import co.quadano.sdk.network.CertificateDownloadTask;
import co.quadano.sdk.network.FileDownloadListener;
import co.quadano.sdk.network.NetworkTask;
import co.quadano.sdk.utils.ConnectionUtils;
import co.quadano.sdk.utils.ServerError;
import co.quadano.sdk.utils.UserInterface;

import com.d.a.p;
import com.d.a.z;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.security.LocalCertificateStore;

public class ChangePassword {

    private final String TAG = "ShareG ChangePasswordResponse";

    private static class Singleton {

        /**
         * Static nested class, so getInstance can create it without an enclosing ChangePassword
         * instance.
         */
        public static final class mInstance extends ad {
            private final String TAG = "ShareG ChangePassword UserInterface";

            private ImageView ivBack;
            private Button bSubmit, tvCancel;
            private EditText etOldPassword, etNewPassword, etRepeatPassword;
            public TextView topBarTitle;
            public VpnProfileDataSource vpnProfileDataSource;
            public VpnProfile vpnProfile;

            public String userName, password;

            private int tag = 0;

            /**
             * A null stream shows a snackbar whose retry action calls this method again, so
             * downloads repeat for as long as the user keeps tapping retry and no stream arrives.
             */
            private void downloadCertificate() {
                CertificateDownloadTask certificateDownloadTask = new CertificateDownloadTask(getActivity(), true);
                certificateDownloadTask.setFileDownloadListener(new FileDownloadListener() {
                    @Override
                    public void onSuccess(InputStream inputStream) {
                        if (inputStream != null)
                            installCertificate(inputStream);
                        else
                            UserInterface.showSnack(getResources().getString(R.string.certificate_download_failed), true, getView(), getResources().getString(R.string.retry), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    downloadCertificate();
                                }
                            });
                    }
                });
                certificateDownloadTask.execute("certificate/android");
            }

            /**
             * Reads the saved phone and pass preferences as the VPN credentials, parses the stream
             * as an X.509 certificate, stores it under a fixed alias in the local keystore, and
             * then calls reset on TrustedCertificateManager. A keystore or certificate exception
             * is only printed and leaves cert null; the profile step below still runs.
             */
            private void installCertificate(InputStream inputStream) {
                SharedPreferences shareGSharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());

                userName = shareGSharedPreferences.getString("phone", null);
                password = shareGSharedPreferences.getString("pass", null);
                X509Certificate cert = null;
                KeyStore keystore = null;
                try {
                    // Needs a registered security provider offering this keystore type, otherwise
                    // KeyStoreException is thrown and caught below. load(null, null) initialises
                    // the empty keystore, which must happen before setCertificateEntry or that
                    // call throws.
                    keystore = KeyStore.getInstance("LocalCertificateStore");
                    keystore.load(null, null);

                    CertificateFactory certificatefactory = CertificateFactory
                            .getInstance("X.509");
                    cert = (X509Certificate) certificatefactory
                            .generateCertificate(inputStream);

                    keystore.setCertificateEntry("ShareG", cert);
                    TrustedCertificateManager.getInstance().reset();
                } catch (KeyStoreException e1) {
                    e1.printStackTrace();
                } catch (CertificateException e2) {
                    e2.printStackTrace();
                } catch (NoSuchAlgorithmException e3) {
                    e3.printStackTrace();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }

                // Runs only when onCreateView has created the data source. Every stored profile is
                // deleted before the new one is inserted, so only the new profile is left.
                if (null != vpnProfileDataSource) {
                    List<VpnProfile> vpnProfiles = vpnProfileDataSource.getAllVpnProfiles();
                    if (vpnProfiles.size() > 0) {
                        for (VpnProfile vpnProfile : vpnProfiles)
                            vpnProfileDataSource.deleteVpnProfile(vpnProfile);
                    }
                    vpnProfile = new VpnProfile();
                    vpnProfile.setName("ShareG");

                    SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    Log.d("VPN_GATEWAY", sharedpreferences.getString("vpn_gateway", ""));
                    // The gateway comes from the vpn_gateway preference and is an empty string if
                    // that preference was never saved.
                    vpnProfile.setGateway(sharedpreferences.getString("vpn_gateway", ""));
                    // EAP authentication uses the username and password set next, and the alias
                    // ties the profile to the certificate stored above.
                    vpnProfile.setVpnType(VpnType.IKEV2_EAP);
                    vpnProfile.setUsername(userName);
                    vpnProfile.setPassword(password);

                    vpnProfile.setCertificateAlias(new LocalCertificateStore().getCertificateAlias(cert));
                    System.out.println("ALIAS : " + new LocalCertificateStore().getCertificateAlias(cert));
                    vpnProfileDataSource.insertProfile(vpnProfile);

                    // VpnService.prepare returns an Intent when the user has not yet granted VPN
                    // consent and null when consent is already held. In the null case
                    // onActivityResult is called directly with RESULT_OK, so both paths reach the
                    // same alert.
                    Intent intent = VpnService.prepare(getActivity());
                    if (intent != null)
                        startActivityForResult(intent, 0);
                    else
                        onActivityResult(0, Activity.RESULT_OK, null);
                    vpnProfileDataSource.close();

                    try {
                        TrustedCertificateManager trustedCertificateManager = TrustedCertificateManager.getInstance().load();
                        for (Map.Entry<String, X509Certificate> entry : trustedCertificateManager.getCACertificates(TrustedCertificateManager.TrustedCertificateSource.LOCAL).entrySet()) {
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            /**
             * Checks old, then new, then the match, stopping at the first failure and giving that
             * field an error and focus. For example, new "abc" with repeat "abd" fails only the
             * match check. Lengths are checked on untrimmed text, so a field holding only spaces
             * passes here even though submit trims it.
             */
            private boolean validFields() {
                boolean validFields;

                if (etOldPassword.getText().length() == 0) {
                    etOldPassword.setError(getResources().getString(R.string.old_password));
                    etOldPassword.requestFocus();
                    validFields = false;
                } else if (etNewPassword.getText().length() == 0) {
                    etNewPassword.setError(getResources().getString(R.string.new_password));
                    etNewPassword.requestFocus();
                    validFields = false;
                } else if (!etNewPassword.getText().toString().equals(etRepeatPassword.getText().toString())) {
                    etRepeatPassword.setError(getResources().getString(R.string.password_do_not_match));
                    etRepeatPassword.requestFocus();
                    validFields = false;
                } else
                    validFields = true;
                return validFields;
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                UserInterface.showOKAlert(getActivity(), getResources().getString(R.string.password_changed_successfully), false, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        getFragmentManager().e();
                    }
                });
            }

            @Override
            public void onCreate(Bundle bundle) {
                super.onCreate(bundle);
            }

            @Override
            @aa
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View v = inflater.inflate(R.layout.password_reset, container, false);
                ivBack = (ImageView) v.findViewById(R.id.iv_back);
                bSubmit = (Button) v.findViewById(R.id.b_submit);
                etOldPassword = (EditText) v.findViewById(R.id.et_old_password);
                etNewPassword = (EditText) v.findViewById(R.id.et_new_password);
                etRepeatPassword = (EditText) v.findViewById(R.id.et_repeat_new_password);
                tvCancel = (Button) v.findViewById(R.id.tv_cancel);
                topBarTitle = (TextView) v.findViewById(R.id.textView_top_bar_title);

                // Cleared on each view creation so that a recreated view starts with empty fields.
                etOldPassword.setText("");
                etNewPassword.setText("");
                etRepeatPassword.setText("");
                // Opened here and closed in onDestroyView; installCertificate uses it to replace
                // the VPN profiles.
                vpnProfileDataSource = new VpnProfileDataSource(getActivity());
                vpnProfileDataSource.open();

                // getDimension returns pixels, so the size unit is given as COMPLEX_UNIT_PX.
                if (ShareGApplication.isSDK)
                    topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen
                            .top_bar_title_size_sdk));

                // Back and Cancel behave the same way: both clear all three fields, hide the
                // keyboard and call e() on the fragment manager.
                ivBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        etOldPassword.setText("");
                        etNewPassword.setText("");
                        etRepeatPassword.setText("");
                        UserInterface.hideKeyboard(getActivity(), v);
                        getFragmentManager().e();
                    }
                });

                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        etOldPassword.setText("");
                        etNewPassword.setText("");
                        etRepeatPassword.setText("");
                        UserInterface.hideKeyboard(getActivity(), v);
                        getFragmentManager().e();
                    }
                });

                // Hides the keyboard, then checks connectivity before validFields; when offline,
                // it shows a no-network snackbar whose action does nothing.
                bSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserInterface.hideKeyboard(getActivity(), v);
                        if (ConnectionUtils.isConnectedToInternet(getActivity())) {
                            if (validFields()) {
                                // The trimmed values are sent, and the trimmed new password is the
                                // one saved on success; for example, " pass1 " is sent and stored
                                // as "pass1".
                                final String oldPassword = etOldPassword.getText().toString().trim();
                                final String newPassword = etNewPassword.getText().toString().trim();
                                z requestBody = new p().a("oldPassword", oldPassword).a("newPassword", newPassword).a();
                                NetworkTask networkTask = new NetworkTask(getActivity(), requestBody, true, 3);
                                networkTask.setCallbackListener(new CallBackListener() {
                                    @Override
                                    public void callback(String response, ServerError error) {
                                        // All three fields are emptied on every reply, before the
                                        // reply is examined.
                                        etOldPassword.setText("");
                                        etNewPassword.setText("");
                                        etRepeatPassword.setText("");
                                        try {
                                            // A null response is treated as an empty object, which
                                            // has no passwordChanged key and so takes the
                                            // try-again branch; invalid JSON goes to the catch
                                            // block.
                                            JSONObject result = new JSONObject(response != null ? response : "{}");
                                            Log.d("ResponseChangePassword", result + " d");
                                            // Only an explicit passwordChanged true counts as
                                            // success. apply updates the in-memory preferences
                                            // immediately, so installCertificate reads the new
                                            // pass value back as the VPN password.
                                            if (result.has("passwordChanged") && result.getBoolean("passwordChanged")) {
                                                SharedPreferences mySharedPreferences = PreferenceManager
                                                        .getDefaultSharedPreferences(getActivity());
                                                SharedPreferences.Editor editor = mySharedPreferences.edit();
                                                editor.putString("pass", newPassword);
                                                editor.apply();
                                                downloadCertificate();
                                            } else
                                                UserInterface.showSnack(getResources().getString(R.string.try_again), true, getView(), "", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // On a 401 from the error, the action passes
                                                        // shareg_main_container and Splash.getInstance(2) to
                                                        // the application's child fragment manager; for any
                                                        // other code it clicks Submit again.
                                                        if (error.getResponseCode() == 401)
                                                            ((ShareGApplication) getActivity().getApplication()).getChildFragmentManager().a().b(R.id.shareg_main_container, Splash.getInstance(2)).h();
                                                        else
                                                            bSubmit.performClick();
                                                    }
                                                });
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // A JSON parse failure gets the same try-again
                                            // snackbar and the same action as a passwordChanged
                                            // false reply.
                                            UserInterface.showSnack(getResources().getString(R.string.try_again), true, getView(), "", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if (error.getResponseCode() == 401)
                                                        ((ShareGApplication) getActivity().getApplication()).getChildFragmentManager().a().b(R.id.shareg_main_container, Splash.getInstance(2)).h();
                                                    else
                                                        bSubmit.performClick();
                                                }
                                            });
                                        }
                                    }
                                });
                                networkTask.execute("me/change-password");
                            }
                        } else
                            UserInterface.showSnack(getResources().getString(R.string.no_network), true, getView(), "", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });
                    }
                });

                // Tapping the background of the form, outside the inputs, hides the keyboard.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserInterface.hideKeyboard(getActivity(), v);
                    }
                });

                return v;
            }

            @Override
            public void onPause() {
                super.onPause();
                // Dismisses any visible snackbar so it does not stay on screen after this screen
                // is paused.
                UserInterface.dismissSnack();
            }

            @Override
            public void onDestroyView() {
                // Closes the source opened in onCreateView; the null check covers the case where
                // it was never created.
                if (vpnProfileDataSource != null)
                    vpnProfileDataSource.close();
                super.onDestroyView();
            }
        }
    }

    /**
     * Private, so the class is reached only through getInstance.
     */
    private ChangePassword() {
    }

    /**
     * Nothing is cached; each call returns a new screen with empty fields and no VPN state.
     */
    public static android.support.v4.c.ad getInstance() {
        return new Singleton.mInstance();
    }
}
