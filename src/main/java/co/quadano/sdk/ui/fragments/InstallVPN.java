/*
 * Sets up the device VPN: a button press downloads a CA certificate from "certificate/android",
 * stores it in strongSwan's local certificate store, and replaces every saved VPN profile with one
 * IKEv2 EAP profile named "ShareG". The profile uses the stored "phone" and "pass" credentials and
 * the "vpn_gateway" preference. Then it asks for VPN permission through VpnService.prepare, or
 * treats it as granted right away. onActivityResult waits one second, then either hands
 * UI.getInstance(2) to the child fragment manager or, on refusal, deletes all profiles and shows
 * an alert.
 */
package co.quadano.sdk.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.aa;
import android.support.v4.c.ad;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.network.CertificateDownloadTask;
import co.quadano.sdk.network.FileDownloadListener;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.utils.UserInterface;

import com.b.a.a.n;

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

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.security.LocalCertificateStore;

public class InstallVPN {

    private static class Singleton {

        /**
         * All of the flow runs in this class; InstallVPN only hands out new instances.
         */
        public final static class installVPN extends ad {

            private final String TAG = "ShareG Install VPN";
            /**
             * Holds the profile that installCertificate last inserted.
             */
            public VpnProfile vpnProfile;
            /**
             * Read from preferences each time the view is built; null when the preference is
             * absent, and in that case the button will not start a download.
             */
            public String userName, password;
            public Button button_install_vpn;

            /**
             * Disables the button so a second download cannot start, and re-enables it when the
             * callback arrives with or without a stream. A null stream shows a snack whose retry
             * starts the download again.
             */
            private void downloadCertificate() {

                button_install_vpn.setEnabled(false);

                CertificateDownloadTask certificateDownloadTask = new CertificateDownloadTask(getActivity(), true);

                certificateDownloadTask.setFileDownloadListener(new FileDownloadListener() {
                    @Override
                    public void onSuccess(InputStream inputStream) {

                        button_install_vpn.setEnabled(true);

                        if (inputStream != null) {

                            com.b.a.a.b_2.c().a(new n("VPN profile installed"));

                            installCertificate(inputStream);

                        } else {

                            UserInterface.showSnack("Certificate download failed", true, getView(), Constants.isChines ? "重试" : "RETRY", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    downloadCertificate();
                                }
                            });
                        }
                    }
                });

                certificateDownloadTask.execute("certificate/android");

            }

            /**
             * Exceptions in the keystore step are only printed, and the profile setup below still
             * runs; if parsing fails, certificate is still null when its alias is looked up.
             */
            private void installCertificate(InputStream inputStream) {

                KeyStore store = null;

                X509Certificate certificate = null;

                try {

                    // "LocalCertificateStore" is the keystore type registered by strongSwan;
                    // load(null, null) initialises it empty before the entry is written.
                    store = KeyStore.getInstance("LocalCertificateStore");
                    store.load(null, null);

                    CertificateFactory cf = CertificateFactory.getInstance("X.509");

                    certificate = (X509Certificate) cf.generateCertificate(inputStream);

                    // Every install writes the certificate under the alias "ShareG"; the reset
                    // makes TrustedCertificateManager read its certificates again on its next
                    // load.
                    store.setCertificateEntry("ShareG", certificate);

                    TrustedCertificateManager.getInstance().reset();

                } catch (KeyStoreException e) {

                    e.printStackTrace();
                } catch (CertificateException e) {

                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {

                    e.printStackTrace();
                } catch (IOException e) {

                    e.printStackTrace();
                }

                // Deletes every saved profile before inserting the new one, so after this step
                // exactly one profile exists.
                VpnProfileDataSource dataSource = new VpnProfileDataSource(getActivity());
                dataSource.open();
                List<VpnProfile> list = dataSource.getAllVpnProfiles();

                if (list.size() > 0) {
                    for (VpnProfile vpnProfile1 : list) {

                        dataSource.deleteVpnProfile(vpnProfile1);
                    }
                }

                vpnProfile = new VpnProfile();

                vpnProfile.setName("ShareG");

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

                // An empty string is stored as the gateway when the "vpn_gateway" preference is
                // missing.
                vpnProfile.setGateway(preferences.getString("vpn_gateway", ""));

                vpnProfile.setVpnType(VpnType.IKEV2_EAP);

                vpnProfile.setUsername(userName);
                vpnProfile.setPassword(password);

                // The alias comes from the certificate itself through LocalCertificateStore, which
                // links the profile to the entry stored above.
                String alias = new LocalCertificateStore().getCertificateAlias(certificate);

                vpnProfile.setCertificateAlias(alias);

                dataSource.insertProfile(vpnProfile);

                dataSource.close();

                // VpnService.prepare returns an Intent when the user still has to grant consent
                // and null when consent already exists. The request code 0 used here is the one
                // onActivityResult checks.
                Intent intent = VpnService.prepare(getActivity());

                if (intent != null) {

                    startActivityForResult(intent, 0);
                } else {

                    // VPN permission is already granted
                    onActivityResult(0, Activity.RESULT_OK, null);
                }

                try {

                    for (Map.Entry<String, X509Certificate> entry : TrustedCertificateManager.getInstance().load().getCACertificates(TrustedCertificateManager.TrustedCertificateSource.LOCAL).entrySet()) {
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            /**
             * Work is posted with a 1000 ms delay and skipped if the activity is gone by then.
             * Request code 0 with RESULT_OK hands UI.getInstance(2) to the child fragment manager;
             * request code 0 with any other result deletes all saved profiles and shows an alert;
             * every other request code is ignored.
             */
            @Override
            public void onActivityResult(final int requestCode, final int resultCode, Intent data) {

                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (getActivity() != null) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (requestCode == 0 && resultCode == Activity.RESULT_OK) {

                                        ((ShareGApplication) getActivity().getApplication()).getChildFragmentManager().a().b(R.id.shareg_main_container, UI.getInstance(2)).h();

                                    } else if (requestCode == 0) {

                                        VpnProfileDataSource dataSource = new VpnProfileDataSource(getActivity());
                                        dataSource.open();
                                        List<VpnProfile> list = dataSource.getAllVpnProfiles();

                                        if (list.size() > 0) {
                                            for (VpnProfile vpnProfile : list) {

                                                dataSource.deleteVpnProfile(vpnProfile);
                                            }
                                        }

                                        dataSource.close();

                                        UserInterface.showOKAlert(getActivity(), "You have not given permission to connect to vpn. A vpn connection is needed to use ShareG.", true, null);
                                    }
                                }
                            });
                        }
                    }
                }, 1000);
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

                // The layout depends on Constants.isChines; it is inflated with no parent.
                View view = null;

                if (Constants.isChines) {
                    view = inflater.inflate(R.layout.chinese_install_vpn, null);
                } else {
                    view = inflater.inflate(R.layout.install_vpn, null);
                }

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

                userName = preferences.getString("phone", null);
                password = preferences.getString("pass", null);

                button_install_vpn = (Button) view.findViewById(R.id.button_install_vpn);

                button_install_vpn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Both credentials must be present before a download starts; if either is
                        // missing, only a snack without an action is shown.
                        if (userName != null && password != null) {

                            downloadCertificate();

                        } else {

                            UserInterface.showSnack("VPN credentials missing", false, getView(), "", null);
                        }
                    }
                });

                return view;
            }
        }
    }

    /**
     * Each call builds a new instance; nothing is cached.
     */
    public static ad getInstallVPN() {
        return new Singleton.installVPN();
    }
}
