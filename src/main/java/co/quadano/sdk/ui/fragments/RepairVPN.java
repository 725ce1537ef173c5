/*
 * Rebuilds the VPN setup from a downloaded CA certificate and the stored credentials. getInstance
 * returns a new mInstance on each call. Its onCreateView reads the "phone" and "pass" preferences
 * and opens a VpnProfileDataSource, which installCertificate or onDestroyView later closes.
 * Tapping the repair button runs downloadCertificate, and its listener passes the certificate
 * stream to installCertificate. That method stores the certificate, replaces the saved profiles
 * with one new profile unless the VPN is connected, and asks VpnService for permission.
 * onActivityResult ends the flow with a message and a call to e().
 */
package co.quadano.sdk.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.aa;
import android.support.v4.c.ad;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.network.CertificateDownloadTask;
import co.quadano.sdk.network.FileDownloadListener;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.utils.UserInterface;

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
import org.strongswan.android.logic.VpnStateService;

public class RepairVPN {
    private final String TAG = "ShareG RepairVPN";

    private RepairVPN() {

    }

    /**
     * Not cached: each call constructs a separate mInstance, so all of its fields start fresh.
     */
    public static ad getInstance() {
        return new Singleton.mInstance();
    }

    private static class Singleton {
        public static final class mInstance extends ad {

            /**
             * Assigned only in installCertificate, to the profile that was just inserted.
             */
            public VpnProfile vpnProfile;
            public VpnProfileDataSource vpnProfileDataSource;
            public ShareGApplication sharegApplication;
            TextView txtVpnWorking;
            private Button bRepairVpn;
            private ImageView ivBack;
            private SwipeRefreshLayout mSwipeRefreshLayout;
            private final String TAG = "ShareG RepairVPN UserInterface";
            public TextView topBarTitle;
            /**
             * userName and password are read in onCreateView from the "phone" and "pass"
             * preferences. Both must be non-null before the repair button starts a download, and
             * they become the new profile's credentials.
             */
            public String userName;
            public String password;

            public mInstance() {
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // Inflate the layout for this fragment
                View view;

                // Only the layout resource depends on Constants.isChines. Both layouts must
                // contain every id looked up below.
                if (!Constants.isChines) {
                    view = inflater.inflate(R.layout.repair_vpn, container, false);
                } else {
                    view = inflater.inflate(R.layout.chinese_repair_vpn, container, false);
                }

                ivBack = (ImageView) view.findViewById(R.id.iv_back);
                bRepairVpn = (Button) view.findViewById(R.id.b_reinstall_vpn);
                txtVpnWorking = (TextView) view.findViewById(R.id.txtVpnWorking);
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(getActivity());

                userName = sharedPreferences.getString("phone", null);
                password = sharedPreferences.getString("pass", null);

                mSwipeRefreshLayout = (SwipeRefreshLayout)
                        view.findViewById(R.id.refreshView);
                mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.toolbar_bottom),
                        getResources().getColor(R.color.bottom_icon_text),
                        getResources().getColor(R.color.button_color));

                topBarTitle = (TextView) view.findViewById(R.id.textView_top_bar_title);
                sharegApplication = (ShareGApplication) getActivity().getApplication();
                if (ShareGApplication.isSDK) {
                    topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.top_bar_title_size_sdk));
                }
                ivBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getFragmentManager().e();
                    }
                });


                // Opened for each new view and closed in onDestroyView. installCertificate also
                // closes it after inserting the new profile.
                vpnProfileDataSource = new VpnProfileDataSource(getActivity());
                vpnProfileDataSource.open();

                // The working notice is made visible only when at least one profile is already
                // stored. Missing credentials or a failed download hide it again.
                if (vpnProfileDataSource.getAllVpnProfiles().size() > 0) {
                    txtVpnWorking.setVisibility(View.VISIBLE);
                }


                bRepairVpn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The credential check runs in a Runnable posted to the refresh layout.
                        // When either credential is null, no download starts and only the snack is
                        // shown.
                        mSwipeRefreshLayout.post(new Runnable() {

                            @Override
                            public void run() {
                                if (userName != null && password != null) {
                                    mSwipeRefreshLayout.setRefreshing(true);
                                    downloadCertificate();
                                } else {
                                    txtVpnWorking.setVisibility(View.GONE);
                                    if (Constants.isChines) {
                                        UserInterface.showSnack("缺少VPN凭证", false, getView(), "", null);
                                    } else {
                                        UserInterface.showSnack("VPN credentials missing", false, getView(), "", null);
                                    }
                                }
                            }

                        });
                    }
                });

                return view;
            }

            /**
             * Disables the button while one download is in flight. onSuccess re-enables it and
             * stops the refresh indicator in both branches, including a null stream.
             */
            private void downloadCertificate() {
                bRepairVpn.setEnabled(false);
                CertificateDownloadTask certificateDownloadTask = new CertificateDownloadTask(getActivity(), false);

                certificateDownloadTask.setFileDownloadListener(new FileDownloadListener() {
                    @Override
                    public void onSuccess(InputStream certificateFiles) {
                        bRepairVpn.setEnabled(true);
                        // A null stream counts as a failed download. The notice is hidden and the
                        // snack's retry action calls downloadCertificate again, which disables the
                        // button anew.
                        if (certificateFiles != null) {

                            installCertificate(certificateFiles);

                        } else {

                            txtVpnWorking.setVisibility(View.GONE);

                            if (Constants.isChines) {
                                UserInterface.showSnack("证书下载失败", true, getView(), "重试", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        downloadCertificate();
                                    }
                                });
                            } else {
                                UserInterface.showSnack("Certificate download failed", true, getView(), Constants.isChines ? "重试" : "RETRY", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        downloadCertificate();
                                    }
                                });
                            }

                        }
                        mSwipeRefreshLayout.setRefreshing(false);
                    }


                });

                certificateDownloadTask.execute("certificate/android");
            }

            /**
             * Any keystore, parsing or I/O exception below is only printed. The profile steps
             * after the try still run whether or not the certificate was stored.
             */
            private void installCertificate(InputStream certificateFiles) {
                KeyStore androidCAStore;
                try {

                    androidCAStore = KeyStore.getInstance("LocalCertificateStore");
                    // load(null, null) initialises the keystore with no input stream and no
                    // password, which KeyStore requires before any entry can be set.
                    androidCAStore.load(null, null);


                    CertificateFactory factory = CertificateFactory.getInstance("X.509");
                    X509Certificate cert = (X509Certificate) factory.generateCertificate(certificateFiles);

                    // Writing the same alias again replaces the earlier entry, so repeated repairs
                    // keep one certificate under that name.
                    androidCAStore.setCertificateEntry("ShareG", cert);


                    // reset() follows the write so that the manager's next load() reflects the
                    // stored certificate.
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
                if (vpnProfileDataSource != null) {
                    List<VpnProfile> oldVpnProfiles = vpnProfileDataSource.getAllVpnProfiles();
                    // The connected check sits inside the loop. If the VPN is connected, the first
                    // iteration shows the working message and returns: no profile is deleted or
                    // created, the data source stays open and onActivityResult is not reached.
                    // Otherwise every stored profile is deleted in turn. With no stored profiles
                    // the state is never checked.
                    if (oldVpnProfiles.size() > 0) {
                        for (VpnProfile vpnProfile : oldVpnProfiles) {
                            if (sharegApplication.getVpnOperationHelper().getState() != null
                                    && sharegApplication.getVpnOperationHelper().getState() == VpnStateService.State.CONNECTED) {

                                if (Constants.isChines) {

                                    UserInterface.showSnack("您的VPN正在工作.", false, getView(), "", null);
                                } else {
                                    UserInterface.showSnack("Your VPN is working perfectly fine.", false, getView(), "", null);
                                }
                                return;
                            }
                            vpnProfileDataSource.deleteVpnProfile(vpnProfile);

                        }

                    }


                    // The replacement profile takes its gateway from the "vpn_gateway" preference,
                    // or an empty string when none is stored. It uses IKEV2_EAP with the
                    // credentials read in onCreateView.
                    vpnProfile = new VpnProfile();
                    vpnProfile.setName("ShareG");
                    SharedPreferences sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(getActivity());
                    Log.d("VPN_GATEWAY",sharedPreferences.getString("vpn_gateway", ""));
                    vpnProfile.setGateway(sharedPreferences.getString("vpn_gateway", ""));
                    vpnProfile.setVpnType(VpnType.IKEV2_EAP);
                    vpnProfile.setUsername(userName);
                    vpnProfile.setPassword(password);

                    vpnProfileDataSource.insertProfile(vpnProfile);
                    // VpnService.prepare returns an Intent when the user has not yet approved this
                    // app as a VPN and null when approval exists. In the null case
                    // onActivityResult is called directly with RESULT_OK, so both paths finish the
                    // same way.
                    Intent intent = VpnService.prepare(getActivity());
                    if (intent != null) {
                        startActivityForResult(intent, 0);
                    } else {
                        onActivityResult(0, Activity.RESULT_OK, null);
                    }
                    vpnProfileDataSource.close();


                    try {

                        TrustedCertificateManager certificateManager = TrustedCertificateManager.getInstance().load();

                        Map<String, X509Certificate> caCertificates = certificateManager.getCACertificates(TrustedCertificateManager.TrustedCertificateSource.LOCAL);

                        for (Map.Entry<String, X509Certificate> entry : caCertificates.entrySet()) {
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }

            /**
             * Pairs with the open in onCreateView, so each view's data source is closed when that
             * view is destroyed.
             */
            @Override
            public void onDestroyView() {
                super.onDestroyView();
                if (vpnProfileDataSource != null) {
                    vpnProfileDataSource.close();
                }
            }

            /**
             * Reached after the permission activity started with request code 0, or directly from
             * installCertificate. It does not read its arguments; it shows the reinstalled message
             * in the language chosen by Constants.isChines and calls e() on the fragment manager.
             */
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {

                if (Constants.isChines) {

                    UserInterface.showSnack("VPN配置文件已成功安装", false, getView(), "", null);
                } else {

                    UserInterface.showSnack("VPN Profile succesfully reinstalled", false, getView(), "", null);
                }
                getFragmentManager().e();
            }
        }
    }
}
