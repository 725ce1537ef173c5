/*
 * Runs the home screen for starting and stopping a VPN session that is limited by data or by time,
 * with one pager page per session type in an order taken from the SESSION_FIRST preference.
 * meStatus posts device, carrier and location details to me/status. The reply sets the rates,
 * offers, launch offer and VPN gateway, and decides whether a new session may start. A start goes
 * through the checks in connect_disconnect_data, connect_disconnect_time or
 * startLaunchOfferSession; prepareVpnService then asks for VPN consent, and onActivityResult hands
 * thisSession to the application's VPN helper. VPN state callbacks in onShareGStateChanged then
 * update the static thisSession, the two seek-arc listeners and the summary labels.
 */
package co.quadano.sdk.vpn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.aa;
import android.support.v4.c.ad;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.adapters.HomeSliderAdapter;
import co.quadano.sdk.network.CallBackListener;
import co.quadano.sdk.network.CertificateDownloadTask;
import co.quadano.sdk.network.FileDownloadListener;
import co.quadano.sdk.network.NetworkTask;
import co.quadano.sdk.pojo.Data;
import co.quadano.sdk.pojo.HistoryResponse;
import co.quadano.sdk.pojo.Offer;
import co.quadano.sdk.pojo.Offers;
import co.quadano.sdk.pojo.PromoResponse;
import co.quadano.sdk.pojo.Session;
import co.quadano.sdk.pojo.StopResponse;
import co.quadano.sdk.ui.components.HistoryStartAgainListener;
import co.quadano.sdk.ui.components.PlanBuyListener;
import co.quadano.sdk.ui.fragments.AlertDialog;
import co.quadano.sdk.ui.fragments.BillDialog;
import co.quadano.sdk.ui.fragments.BuyCredit;
import co.quadano.sdk.ui.fragments.OffersContainer;
import co.quadano.sdk.ui.fragments.Registration;
import co.quadano.sdk.ui.fragments.Splash;
import co.quadano.sdk.utils.AlarmReceiver;
import co.quadano.sdk.utils.ConnectionUtils;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.utils.GPSTracker;
import co.quadano.sdk.utils.GsonUtils;
import co.quadano.sdk.utils.MyViewpager;
import co.quadano.sdk.utils.NetworkStateReceiver;
import co.quadano.sdk.utils.OnNetworkStateChange;
import co.quadano.sdk.utils.OnShareGNotificationRecieved;
import co.quadano.sdk.utils.ServerError;
import co.quadano.sdk.utils.SocketNotificationService;
import co.quadano.sdk.utils.UserInterface;

import com.b.a.a.n;
import com.d.a.u;
import com.d.a.z;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.i;
import com.google.android.gms.common.api.r;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.o;
import com.google.android.gms.location.q;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.logic.VpnStateService;

/**
 * Several static fields (thisSession, mPager, activity, homeVpnApp and the two seek-arc listeners)
 * are shared with other classes and outlive any one instance. onCreateView resets thisSession and
 * publishes activity and homeVpnApp again each time the view is built. Throughout the class, a
 * session id of "0" is read as no session running. The SESSION_TYPE preference (default "data")
 * picks which of the two listeners is told about state changes.
 */
public class HomeVpn extends ad implements LocationListener {

    private static final int ESTIMATED_TOAST_HEIGHT_DIPS = -28;
    /**
     * Loaded from the SESSION_COUNT preference in onCreateView. onDisconnected and onResume allow
     * swiping between the two pages only when this equals 2; any other value keeps scrolling off.
     */
    public static int sessionCount;
    /**
     * The tooltip toast from the info-icon click. It is kept in a field so that onPause can cancel
     * it while it is still on screen.
     */
    public Toast cheatSheet;

    /**
     * Implemented by the page for data sessions and registered through
     * setOnseekArcDataChangeListener. The code calls updateUI(true) when no session runs or one
     * has just ended, and updateUI(false) once a session of this type is running.
     * disableStart(true) is sent while a me/status request is in flight and disableStart(false)
     * when it answers. disableUI is sent when the status reply bars a new session, and
     * updateMaxLimit pushes a new limit into the control.
     */
    public interface OnseekArcDataChangeListener {
        void updateMaxLimit(double limit);

        void updateUI(boolean IsSessionStoped);

        void disableStart(boolean enabled);

        void disableUI();
    }

    /**
     * Same contract as OnseekArcDataChangeListener, for the time-session page. Call sites choose
     * between the two by the SESSION_TYPE preference, and only the value "time" selects this one.
     */
    public interface OnseekArcTimeChangeListener {
        void updateMaxLimit(double limit);

        void updateUI(boolean IsSessionStoped);

        void disableStart(boolean enabled);

        void disableUI();
    }


    public static boolean enableSessionVpnDataBased = false;
    /**
     * Static, so a listener registered by a page stays in place across rebuilds of this screen.
     * Every call site checks it for null, because a page may not have registered yet.
     */
    public static OnseekArcDataChangeListener onseekArcDataChangeListener;
    public static OnseekArcTimeChangeListener onseekArcTimeChangeListener;
    /**
     * Each flag guards one snack in handleMeStatusResponse. Within this class only
     * dataPlanExceeededErrorShown is ever set to true, right after code 55 shows its snack.
     */
    public boolean activePlanErrorShown;
    public boolean dataPlanExceeededErrorShown;
    public boolean noCarrierErrorShown;
    public boolean pendingChargesErrorShown;
    HomeSliderAdapter mPagerAdapter;
    public TextView cost, mbs_purchased, max_data_limit, txtUseNow, text_offers_count, text_cost_per_mb, txtConsemedIn, txtDataLabel,
            txtConsumedLabel, txtCostPerLabel;
    /**
     * Wi-Fi NetworkInfo fetched once in onCreate. The 2G checks in the start paths and the
     * connection type in updateAnswers call isConnected on this object, so onCreate must have run
     * before either of them.
     */
    NetworkInfo mWifi;
    ConnectivityManager connManager;
    public LinearLayout layout_offers, lyt_launch_offer;
    public LinearLayout root_layout;
    public LinearLayout infoContainer;
    public ImageView text_remove_offer;
    public ImageView rightArrow;
    public TextView text_offers;
    /**
     * Set to true at the start of meStatus and handleMeStatusResponse; only status code 52 sets it
     * to false. While it is false, the connect methods refuse a new session unless a launch offer,
     * a promo or a free offer covers it.
     */
    public static boolean havePaymentMethod;
    /**
     * Number of offers plus recommendations from the last me/status reply that carried offers. The
     * remove-offer handler shows the count badge again only when this is non-zero.
     */
    public int offercount = 0;
    /**
     * Megabytes left on the data plan: limit minus consumed, taken from the status data in
     * me/status, or -1 when the reply has no plan. The connect methods compare it with the chosen
     * limit only when it is above 0, so both -1 and 0 skip the cap.
     */
    public int dataPlanLeft = -1;
    /**
     * The session being set up or currently running, shared statically. onConnected replaces it
     * with the server's session and onDisconnected with a fresh object. onCreateView also replaces
     * it, which drops any setup done before the view was rebuilt.
     */
    public static SessionVpnDataBased thisSession = new SessionVpnDataBased();
    private Offers offers;
    /**
     * Set from getActivity() in onCreateView. getNetworkType, prepareVpnService,
     * displayLocationSettingsRequest and the version lookup in meStatus read it, so the view must
     * have been created at least once before they run.
     */
    public static Activity activity;
    public static HomeVpn homeVpnApp;
    public SharedPreferences prefs;
    /**
     * When this is non-null, onCreateView shows a one-off new-feature dialog built around its
     * value and then sets it back to null. The value "time" names time as the existing type; any
     * other value is read as data.
     */
    public static String dynamic_screen_changed = null;
    /**
     * Session type whose page sits at index 0. onCreateView reads it from SESSION_FIRST with a
     * default of "". Any value other than "data", including the empty default, puts the time page
     * first.
     */
    public static String first = "data";
    /**
     * When this is set and ShareGApplication.historyFlag is not, onCreateView clears it and
     * fetches the last session's bill through getSessionDetails.
     */
    public static boolean notificationClicked;
    /**
     * Set to true after the user confirms ending a session in any of the stop dialogs in this
     * class.
     */
    public static boolean isStopClicked;
    public static MyViewpager mPager;
    public static Location location;
    public NetworkStateReceiver connectionReciever;
    protected LocationManager locationManager;
    public ProgressBar progressStatus;
    public ShareGApplication sharegApplication;
    public ImageView info;
    private ProgressDialog progress;
    /**
     * Local copy of the application's selected offer, taken in onCreateView only when no session
     * runs. While it is set, the offers row stays disabled, the offer's unit price overrides the
     * default rate, and meStatus keeps the old offer lists.
     */
    private Offer selectedOffer = null;
    private PromoResponse selectedPromo = null;

    /**
     * Registered with the application in onCreate and removed in onDestroy. The isAdded check
     * drops callbacks that arrive while this screen is detached. When the network comes back,
     * status is refreshed; when it is lost, a persistent no-network snack appears whose retry
     * button runs checkConnection.
     */
    private OnNetworkStateChange onNetworkStateChange = new OnNetworkStateChange() {
        @Override
        public void onStateChanged(Boolean stateChanged) {
            if (isAdded()) {
                UserInterface.dismissSnack();
                if (stateChanged) {
                    enableSessionVpnDataBased = true;
                    meStatus();
                } else {
                    if (getActivity() != null) {
                        UserInterface.showSnack(getActivity().getResources().getString(R.string.no_network), true, root_layout, getActivity().getResources().getString(R.string.retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                checkConnection();
                            }
                        });
                    }
                }
            }
        }
    };

    private OnShareGNotificationRecieved onShareGNotificationRecieved = new OnShareGNotificationRecieved() {

        // After a payment notification, me/status is queried again, so the new payment state
        // reaches havePaymentMethod and the start controls.
        @Override
        public void onPaymentSucess() {
            enableSessionVpnDataBased = false;
            meStatus();
        }
    };


    /**
     * Receives VPN session events from the application. updateUI posts its rendering to the UI
     * thread, while the other callbacks touch views directly on the thread that calls them. Each
     * state change tells the listener chosen by SESSION_TYPE whether a session is active
     * (updateUI(false)) or not (updateUI(true)).
     */
    private OnShareGStateChanged onShareGStateChanged = new OnShareGStateChanged() {
        // Adds the certificate read from certContents to the local store under the alias "ShareG",
        // then resets TrustedCertificateManager so that later loads see it. Parse and store
        // failures are only printed, and the profile setup below continues either way. It then
        // rebuilds a single "ShareG" IKEv2-EAP profile from the stored phone, pass and vpn_gateway
        // preferences, and asks for VPN consent with request code 0.
        private void installCertificate(InputStream certContents) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String phone = prefs.getString("phone", null);
            String password = prefs.getString("pass", null);
            VpnProfileDataSource dataSource = new VpnProfileDataSource(getActivity());
            dataSource.open();
            KeyStore localTrusted;
            try {
                localTrusted = KeyStore.getInstance("LocalCertificateStore");
                localTrusted.load(null, null);

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(certContents);

                localTrusted.setCertificateEntry("ShareG", cert);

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

            if (dataSource != null) {
                List<VpnProfile> profiles = dataSource.getAllVpnProfiles();

                // If the VPN is already CONNECTED, the first profile visited shows the "working"
                // snack and the method returns with every profile left in place. Otherwise each
                // profile is deleted, so after the loop the new profile is the only one stored.
                if (profiles.size() > 0) {
                    for (VpnProfile vpnProfile : profiles) {

                        if (sharegApplication.getVpnOperationHelper().getState() != null && sharegApplication.getVpnOperationHelper().getState() == VpnStateService.State.CONNECTED) {
                            if (Constants.isChines) {
                                UserInterface.showSnack("您的VPN正在工作.", false, getView(), "", null);
                            } else {
                                UserInterface.showSnack("Your VPN is working perfectly fine.", false, getView(), "", null);
                            }

                            return;
                        } else {
                            dataSource.deleteVpnProfile(vpnProfile);
                        }
                    }
                }


                // The gateway comes from the vpn_gateway preference, which meStatus fills from the
                // vpn_url field. If no reply has stored it yet, the empty-string default goes into
                // the profile.
                VpnProfile vpnProfile = new VpnProfile();
                vpnProfile.setName("ShareG");
                SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(getActivity());
                Log.d("VPN_GATEWAY", prefs2.getString("vpn_gateway", ""));
                vpnProfile.setGateway(prefs2.getString("vpn_gateway", ""));
                vpnProfile.setVpnType(VpnType.IKEV2_EAP);
                vpnProfile.setUsername(phone);
                vpnProfile.setPassword(password);
                dataSource.insertProfile(vpnProfile);


                // VpnService.prepare returns null when consent was already given, so the result
                // path is entered directly with RESULT_OK. Otherwise the system consent screen
                // answers later in onActivityResult with request code 0, the same code
                // prepareVpnService uses.
                Intent intent = VpnService.prepare(getActivity());
                if (intent != null) {
                    startActivityForResult(intent, 0);
                } else {
                    onActivityResult(0, Activity.RESULT_OK, null);
                }
                dataSource.close();


                try {
                    for (Map.Entry<String, X509Certificate> cert : TrustedCertificateManager.getInstance().load()
                            .getCACertificates(TrustedCertificateManager.TrustedCertificateSource.LOCAL).entrySet()) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        // Fetches certificate/android through CertificateDownloadTask and installs the stream it
        // delivers. A null stream shows a persistent snack whose retry button calls this method
        // again, so the user can retry as many times as needed.
        private void downloadCertificate() {
            CertificateDownloadTask certDownloadTask = new CertificateDownloadTask(getActivity(), false);
            certDownloadTask.setFileDownloadListener(new FileDownloadListener() {
                @Override
                public void onSuccess(InputStream inputStream) {
                    if (inputStream != null) {
                        installCertificate(inputStream);
                    } else {
                        // Both branches offer the same retry; they differ only in the snack text
                        // and button label, which Constants.isChines selects.
                        if (Constants.isChines) {
                            UserInterface.showSnack("证书下载失败", true, getView(), "重试", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    downloadCertificate();
                                }
                            });
                        } else {
                            UserInterface.showSnack("Certificate download failed", true, getView(), Constants.isChines ? "重试" : "RETRY", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    downloadCertificate();
                                }
                            });
                        }
                    }
                }
            });
            certDownloadTask.execute(new String[]{"certificate/android"});
        }


        @Override
        public void updateUI(final SessionVpnDataBased session) {


            if (getActivity() != null) {
                Log.d("onConnectedStatus", "updateUI");
                // thisSession is assigned on the calling thread, and only rendering is posted to
                // the UI thread. The screen can close before the post runs, so it checks again.
                thisSession = session;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            render(session);
                        }
                    }
                });
            }
        }

        @Override
        public void onConnected(SessionVpnDataBased session) {
            // Adopts the server's session, records its type in SESSION_TYPE and turns the pager to
            // that page. It then locks the offer controls and clears the promo and offer
            // selections, both here and in the application, so that a later session does not reuse
            // them.
            Log.d("onConnectedStatus", "onConnected");

            thisSession = session;

            SharedPreferences.Editor editor = prefs.edit();
            // A null session type leaves SESSION_TYPE as it was, so the listener choice further
            // down follows the earlier preference, default "data".
            if (thisSession.getSessionType() != null) {
                if (thisSession.getSessionType().equalsIgnoreCase("data")) {
                    editor.putString(Constants.SESSION_TYPE, "data");
                    mPager.setCurrentItem(dataPosition);
                } else {
                    editor.putString(Constants.SESSION_TYPE, "time");
                    mPager.setCurrentItem(timePosition);
                }
                editor.commit();
            }


            // updateUI posts render through runOnUiThread, which runs it at once when called on
            // the UI thread and queues it when called from any other thread.
            updateUI(thisSession);
            hideProgress();


            // Reads the preference committed just above and picks the listener for the running
            // type. That listener gets the active state and the session's limit through
            // updateMaxLimit.
            if (prefs.getString(Constants.SESSION_TYPE, "data").equals("time")) {
                if (onseekArcTimeChangeListener != null) {
                    onseekArcTimeChangeListener.updateUI(false);
                    onseekArcTimeChangeListener.updateMaxLimit(thisSession.getMaxDataLimit());

                }
            } else {
                if (onseekArcDataChangeListener != null) {
                    onseekArcDataChangeListener.updateUI(false);
                    onseekArcDataChangeListener.updateMaxLimit(thisSession.getMaxDataLimit());

                }
            }


            if (selectedOffer != null) {
                layout_offers.setEnabled(false);
            }

            text_remove_offer.setEnabled(false);

            // During a launch offer the per-unit cost shows as $ 0.00 and both pages hide their
            // launch-offer banners. The banners are static fields of DataBasedFragment and
            // TimeBasedFragment, so both pages must have bound their views before this runs.
            if (thisSession.isLaunchOfferAvailable()) {
                text_cost_per_mb.setText("$ 0.00");

                DataBasedFragment.lyt_launch_offer.setVisibility(View.GONE);
                TimeBasedFragment.lyt_launch_offer.setVisibility(View.GONE);
            }

            // Swiping to the other page is blocked while a session runs. onDisconnected turns it
            // back on only when sessionCount is 2.
            disableViewpagerScrolling();

            selectedPromo = null;
            sharegApplication.setSelectedPromo(null);

            selectedOffer = null;
            sharegApplication.setSelectedOffer(null);

        }

        @Override
        public void onConnecting() {


            if (prefs.getString(Constants.SESSION_TYPE, "data").equals("time")) {
                if (onseekArcTimeChangeListener != null) {
                    onseekArcTimeChangeListener.updateUI(true);
                }
            } else {
                if (onseekArcDataChangeListener != null) {
                    onseekArcDataChangeListener.updateUI(true);
                }
            }
        }

        @Override
        public void onDisabled() {

            if (prefs.getString(Constants.SESSION_TYPE, "data").equals("time")) {
                if (onseekArcTimeChangeListener != null) {
                    onseekArcTimeChangeListener.updateUI(true);
                }
            } else {
                if (onseekArcDataChangeListener != null) {
                    onseekArcDataChangeListener.updateUI(true);
                }
            }


            layout_offers.setEnabled(true);
            text_remove_offer.setEnabled(true);
            hideProgress();
        }

        @Override
        public void onDisconnecting() {
            if (prefs.getString(Constants.SESSION_TYPE, "data").equals("time")) {
                if (onseekArcTimeChangeListener != null) {
                    onseekArcTimeChangeListener.updateUI(true);

                }
            } else {
                if (onseekArcDataChangeListener != null) {
                    onseekArcDataChangeListener.updateUI(true);

                }
            }
            // hideProgress is posted before showProgress, and each runnable reads or writes the
            // progress field when it runs. The old dialog is therefore dismissed before the field
            // points at the new disconnecting dialog. In the other order, the dismiss could close
            // the new dialog and leave the old one on screen.
            hideProgress();
            // The session can end while the home screen is away (the app closed, a server stop).
            if (getActivity() != null) {
                showProgress(getActivity().getResources().getString(R.string.disconnecting_session));
            }
        }

        @Override
        public void onError(ServerError serverError) {
            // A 401 response shows Splash.getInstance(2) in the main container and skips every
            // other step. Any other error resets the controls to idle, unlocks the offer row and
            // shows the server's message in a snack.
            if (serverError.getResponseCode() == 401) {
                ((ShareGApplication) getActivity()
                        .getApplication()).getChildFragmentManager()
                        .a()
                        .b(R.id.shareg_main_container, Splash.getInstance(2))
                        .h();
            } else {
                // Messages that contain "VPN" also build an event labelled "VPN authentication
                // failed" and pass it on. String.contains is case-sensitive, so a message with
                // only "vpn" does not match.
                if (serverError.getResponseMessage().contains("VPN")) {
                    com.b.a.a.b_2.c().a(new n("VPN authentication failed"));
                }
                hideProgress();
                if (prefs.getString(Constants.SESSION_TYPE, "data").equals("time")) {
                    if (onseekArcTimeChangeListener != null) {
                        onseekArcTimeChangeListener.updateUI(true);
                    }
                } else {
                    if (onseekArcDataChangeListener != null) {
                        onseekArcDataChangeListener.updateUI(true);

                    }
                }
                layout_offers.setEnabled(true);
                text_remove_offer.setEnabled(true);
                if (getActivity() != null) {
                    UserInterface.showSnack(serverError.getResponseMessage(), false, root_layout, "", null);
                }
            }
        }

        @Override
        public void onDisconnected(final SessionVpnDataBased session, final StopResponse stopResponse) {

            // With sessionCount at 2, swiping is turned back on and the adapter is kept.
            // Otherwise, when the ended session's type differs from first, the pager gets a new
            // adapter built on a blank session, and the positions are worked out again from first.
            // For example, first = "time" gives timePosition 0, dataPosition 1 and the
            // time-elapsed labels.
            if (sessionCount == 2) {
                enableViewpagerScrolling();
            } else {


                if (!session.getSessionType().equals(first)) {
                    mPagerAdapter = new HomeSliderAdapter(getActivity().j(), 2, getActivity(), new SessionVpnDataBased());
                    mPager.setAdapter(mPagerAdapter);


                    if (first.equals("data")) {
                        dataPosition = 0;
                        timePosition = 1;
                        txtConsumedLabel.setText("Data\nConsumed");
                        txtCostPerLabel.setText("Cost/MB");
                        txtConsemedIn.setText("(MB)");
                    } else {
                        timePosition = 0;
                        dataPosition = 1;
                        txtConsumedLabel.setText("Time\nElapsed");
                        txtCostPerLabel.setText("Cost/Hour");
                        txtConsemedIn.setText("(Min)");
                    }
                }
            }


            selectedOffer = null;
            sharegApplication.setSelectedOffer(null);
            text_remove_offer.setVisibility(View.GONE);

            // The launch-offer flag is cleared on the ending session object before the shared
            // field is replaced by a fresh SessionVpnDataBased.
            thisSession.setLaunchOfferAvailable(false);
            thisSession = new SessionVpnDataBased();
            if (prefs.getString(Constants.SESSION_TYPE, "data").equals("time")) {
                if (onseekArcTimeChangeListener != null) {
                    onseekArcTimeChangeListener.updateUI(true);

                }
            } else {
                if (onseekArcDataChangeListener != null) {
                    onseekArcDataChangeListener.updateUI(true);

                }
            }


            layout_offers.setEnabled(true);
            text_remove_offer.setEnabled(true);
            updateUI(thisSession);
            hideProgress();

            // The bill appears only while this screen is visible. BillDialog.showBill is raised
            // first. An IllegalStateException from show is printed rather than thrown, so in that
            // case the bill is skipped.
            if (getActivity() != null) {
                if (isVisible()) {
                    try {
                        BillDialog.showBill = true;
                        BillDialog billDailog = new BillDialog();
                        Bundle args = new Bundle();
                        args.putSerializable("stopResponse", stopResponse);
                        args.putSerializable("from", "home");
                        billDailog.setArguments(args);
                        billDailog.show(((ShareGApplication) getActivity().getApplication()).getChildFragmentManager(), "Bill Fragment");
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private HistoryStartAgainListener historyStartAgainListener = new HistoryStartAgainListener() {


        // Starts a session picked from history again, but only when no session is running. The
        // chosen session replaces thisSession, its type is stored and its page is shown, and then
        // the matching connect method applies its usual checks and confirmation dialog. A null
        // type adopts the session but starts nothing; a running session gets an OK alert instead.
        @Override
        public void onStart(SessionVpnDataBased session) {

            if (thisSession.getSessionId().equals("0")) {
                Log.d("onConnectedStatus", "onStart");
                thisSession = session;
                if (thisSession.getSessionType() != null) {
                    if (thisSession.getSessionType().equals("data")) {
                        mPager.setCurrentItem(dataPosition);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(Constants.SESSION_TYPE, "data");
                        editor.commit();

                        connect_disconnect_data();
                    } else {
                        mPager.setCurrentItem(timePosition);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(Constants.SESSION_TYPE, "time");
                        editor.commit();

                        connect_disconnect_time();
                    }
                }
            } else {
                UserInterface.showOKAlert(getActivity(), "A Session is already running. Please stop it to start a new one.", true, null);
            }

        }

        @Override
        public void onStart(Session session) {

        }

        @Override
        public void onStart(SessionVpn sessionVpn) {

        }

    };

    /**
     * Offer counts per type from the last me/status reply, shown in the offers badge for the
     * current page. offeData and offeTime hold the lists themselves. They stay null until a reply
     * with offers arrives while no offer is selected.
     */
    int time_offer_count = 0, data_offer_count = 0;
    ArrayList<Offer> offeData, offeTime;
    /**
     * Pager indexes of the data and time pages. onCreateView and onDisconnected swap them
     * according to first. Every place that picks a page or a unit compares the current item with
     * these fields rather than with a fixed 0 or 1.
     */
    int dataPosition = 0;
    int timePosition = 1;

    /**
     * Names the active connection for the network-type log, the analytics event and the 2G check.
     * Wi-Fi takes precedence: whenever ConnectionUtils.isWifiConnected is true, the result is
     * "WIFI" whatever type is passed. Only NETWORK_TYPE_IDEN maps to "2G", so the start paths
     * refuse only on that type. HSPAP and LTE become "3G" and "4G", and unlisted types become
     * "Unknown".
     */
    private String getNetworkType(int networkType) {
        String networkTypeName;
        if (ConnectionUtils.isWifiConnected(activity)) {
            networkTypeName = "WIFI";
        } else {
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    networkTypeName = "1xRTT";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    networkTypeName = "CDMA";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    networkTypeName = "EDGE";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    networkTypeName = "EHRPD";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    networkTypeName = "EVDO_0";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    networkTypeName = "EVDO_A";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    networkTypeName = "EVDO_B";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    networkTypeName = "GPRS";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    networkTypeName = "HSDPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    networkTypeName = "HSPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    networkTypeName = "HSUPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    networkTypeName = "UMTS";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkTypeName = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    networkTypeName = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkTypeName = "4G";
                    break;
                default:
                    networkTypeName = "Unknown";
                    break;
            }
        }
        return networkTypeName;
    }

    /**
     * Fetches data/session/<last_session_id>. When the reply parses and marks the session as
     * stopped, its fields are copied into a StopResponse and shown in a BillDialog. With no stored
     * id nothing is requested. A failed request, or a screen that has detached before the reply,
     * shows nothing.
     */
    private void getSessionDetails() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String lastSessionId = prefs.getString("last_session_id", null);
        Log.d("LastSessionId", lastSessionId + " f");

        if (lastSessionId != null) {
            NetworkTask history = new NetworkTask(getActivity(), false, 1);
            history.setCallbackListener(new CallBackListener() {
                @Override
                public void callback(String response, ServerError error) {
                    if (getActivity() != null) {
                        if (response != null && error == null) {
                            Log.d("ServerResponseHis", response + " f");
                            HistoryResponse historyResponse = GsonUtils.getInstance().fromJson(response, HistoryResponse.class);
                            if (historyResponse != null) {
                                StopResponse stopResponse = new StopResponse();
                                stopResponse.setId(historyResponse.getId());
                                stopResponse.setCharges(historyResponse.getCharges());
                                stopResponse.setUnitPrice(historyResponse.getUnitPrice());
                                stopResponse.setTotalDataConsumed(historyResponse.getTotalDataConsumed());
                                stopResponse.setTotalSessionCost(historyResponse.getTotalSessionCost());
                                stopResponse.setStartedAt(historyResponse.getStartedAt());
                                stopResponse.setStoppedAt(historyResponse.getStoppedAt());
                                stopResponse.setRating(historyResponse.getRating());
                                stopResponse.setSessionType(historyResponse.getSessionType());
                                stopResponse.setTimeLimit((double) historyResponse.getTimeLimit());

                                if (historyResponse.getIsStop()) {
                                    BillDialog billDailog = new BillDialog();
                                    Bundle args = new Bundle();
                                    args.putSerializable("stopResponse", stopResponse);
                                    billDailog.setArguments(args);
                                    billDailog.show(((ShareGApplication) getActivity().getApplication()).getChildFragmentManager(), "Bill Fragment");
                                }
                            }
                        }
                    }
                }
            });
            history.execute(new String[]{"data/session/" + lastSessionId});
        }
    }

    /**
     * When offline, a persistent no-network snack appears after 10 ms; its retry button calls this
     * method again, so the check repeats only when the user taps it. When online, status is
     * refreshed through meStatus.
     */
    public void checkConnection() {
        if (!ConnectionUtils.isConnectedToInternet(getActivity())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    UserInterface.showSnack(getActivity().getResources().getString(R.string.no_network), true, root_layout, Constants.isChines ? "重试" : "RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkConnection();

                        }
                    });

                }
            }, 10);
        } else {
            enableSessionVpnDataBased = true;
            meStatus();
        }
    }

    /**
     * Acts only when no session is running: it tells the listener for the SESSION_TYPE preference
     * to disable its controls. The controls of a running session are left untouched.
     */
    private void disableSessionVpnDataBasedControls() {
        if (thisSession.getSessionId().equals("0")) {
            if (prefs.getString(Constants.SESSION_TYPE, "data").equals("time")) {
                if (onseekArcTimeChangeListener != null) {
                    onseekArcTimeChangeListener.disableUI();
                }
            } else {
                if (onseekArcDataChangeListener != null) {
                    onseekArcDataChangeListener.disableUI();
                }
            }
        }
    }

    /**
     * Checks the device location settings against a location request. Going by the log text of
     * each case: 0 means the settings are satisfied and nothing more happens; 6 starts the system
     * resolution dialog against the static activity with request code 1; 8502 means they cannot be
     * resolved here and is only logged. Any other result is ignored.
     */
    private void displayLocationSettingsRequest(Context context) {

        i googleApiClient = new i.a_2(context)
                .a(com.google.android.gms.location.n.a).c();
        googleApiClient.e();

        LocationRequest locationRequest = LocationRequest.a();
        locationRequest.a(100);
        locationRequest.a(10000L);
        locationRequest.c(5000L);

        o.a_2 builder = new o.a_2().a(locationRequest);
        builder.a(true);

        com.google.android.gms.location.n.d.a(googleApiClient, builder.a()).a(new r<q>() {
            @Override
            public void onResult(q result) {
                final Status status = result.b();
                switch (status.g()) {
                    case 0:
                        Log.i("HOMElocation", "All location settings are satisfied.");
                        break;
                    case 6:
                        Log.i("HOMElocation", "Location settings are not satisfied. Show the user a dialog to " +
                                "upgrade location settings ");
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            status.a(activity, 1);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i("HOMElocation", "PendingIntent unable to execute request.");
                        }
                        break;
                    case 8502:
                        Log.i("HOMElocation", "Location settings are inadequate, and cannot be fixed here. Dialog " +
                                "not created.");
                        break;
                    default:
                        break;
                }
            }
        });
    }


    /**
     * Acts only when no session is running: it puts the listener for the SESSION_TYPE preference
     * into the idle, startable state.
     */
    private void enableSessionVpnDataBasedControls() {
        if (thisSession.getSessionId().equals("0")) {
            if (prefs.getString(Constants.SESSION_TYPE, "data").equals("time")) {
                if (onseekArcTimeChangeListener != null) {
                    onseekArcTimeChangeListener.updateUI(true);
                }
            } else {
                if (onseekArcDataChangeListener != null) {
                    onseekArcDataChangeListener.updateUI(true);
                }
            }

        }
    }


    /**
     * First puts both listeners into the state that matches thisSession: idle when no session
     * runs, active for the running type. It then acts on the status code. Codes 50 and 55 make the
     * controls startable again; 51, 53 and 54 disable them when no session runs; 52 clears
     * havePaymentMethod; other codes change nothing more.
     */
    private void handleMeStatusResponse(co.quadano.sdk.pojo.Status status) {

        havePaymentMethod = true;

        if (thisSession.getSessionId().equals("0")) {
            if (onseekArcTimeChangeListener != null) {
                onseekArcTimeChangeListener.updateUI(true);
            }
            if (onseekArcDataChangeListener != null) {
                onseekArcDataChangeListener.updateUI(true);
            }
        } else {
            if (thisSession.getSessionType().equals("time")) {
                if (onseekArcTimeChangeListener != null) {
                    onseekArcTimeChangeListener.updateUI(false);
                }
            } else {
                if (onseekArcDataChangeListener != null) {
                    onseekArcDataChangeListener.updateUI(false);
                }
            }
        }

        switch (status.getCode()) {
            case 50:
                enableSessionVpnDataBasedControls();
                break;

            case 54:
                disableSessionVpnDataBasedControls();
                // Snacks appear only when the application's UI pager exists and shows item 1. With
                // a null pager the snack is skipped, but the controls are still disabled.
                if (((ShareGApplication) getActivity().getApplication()).getUIPager() != null) {
                    if (((ShareGApplication) getActivity().getApplication()).getUIPager().getCurrentItem() == 1) {
                        if (!activePlanErrorShown) {
                            if (Constants.isChines) {
                                UserInterface.showSnack("活动计划错误", true, root_layout, "好", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        UserInterface.dismissSnack();
                                    }
                                });
                            } else {
                                UserInterface.showSnack(status.getMessage(), true, root_layout, "OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        UserInterface.dismissSnack();
                                    }
                                });
                            }

                        }
                    }
                }
                break;

            case 53:
                if (((ShareGApplication) getActivity().getApplication()).getUIPager() != null) {
                    if (((ShareGApplication) getActivity().getApplication()).getUIPager().getCurrentItem() == 1) {
                        if (!pendingChargesErrorShown) {
                            // The retry button queries me/status again, so a later reply can make
                            // the controls startable once the pending charges are settled.
                            UserInterface.showSnack(getActivity().getResources().getString(R.string.you_have_charges_pending_for_previous_session), true, root_layout, getActivity().getResources().getString(R.string.retry), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    enableSessionVpnDataBased = false;
                                    meStatus();
                                }
                            });
                        }
                    }
                }
                disableSessionVpnDataBasedControls();
                break;

            case 51:
                disableSessionVpnDataBasedControls();
                if (((ShareGApplication) getActivity().getApplication()).getUIPager() != null) {
                    if (((ShareGApplication) getActivity().getApplication()).getUIPager().getCurrentItem() == 1) {
                        if (!noCarrierErrorShown) {
                            if (Constants.isChines) {
                                UserInterface.showSnack("无载体", true, root_layout, "好", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        UserInterface.dismissSnack();
                                    }
                                });
                            } else {
                                UserInterface.showSnack(status.getMessage(), true, root_layout, "OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        UserInterface.dismissSnack();
                                    }
                                });
                            }


                        }
                    }
                }
                break;

            case 52:
                havePaymentMethod = false;
                break;

            case 55:
                enableSessionVpnDataBasedControls();
                if (((ShareGApplication) getActivity().getApplication()).getUIPager() != null) {
                    if (((ShareGApplication) getActivity().getApplication()).getUIPager().getCurrentItem() == 1) {
                        if (!dataPlanExceeededErrorShown) {
                            UserInterface.showSnack(getActivity().getResources().getString(R.string.your_data_plan_has_exceeded), true, root_layout, getActivity().getResources().getString(R.string.ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    UserInterface.dismissSnack();
                                }
                            });
                            // This is the only case that raises its shown-flag, so the exceeded
                            // snack and the onPlanExpired calls happen at most once per instance
                            // of this class. Every registered PlanBuyListener is told, and a null
                            // list is skipped.
                            dataPlanExceeededErrorShown = true;
                            ArrayList<PlanBuyListener> planBuyListeners = ((ShareGApplication) getActivity().getApplication()).getPlanBuyListener();
                            if (planBuyListeners != null) {
                                for (PlanBuyListener planBuyListener : planBuyListeners) {
                                    planBuyListener.onPlanExpired();
                                }
                            }
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Posts the dismiss to the UI thread. The runnable reads progress when it runs, so it closes
     * whichever dialog the field holds at that moment.
     */
    private void hideProgress() {
        if (getActivity() != null) {
            if (progress != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                    }
                });
            }
        }
    }


    /**
     * Starts DataMonitorServiceVpnDataBased unless its static isStarted flag is set. onResume
     * calls this on every resume.
     */
    private void startDataMonitorService() {
        if (!DataMonitorServiceVpnDataBased.isStarted) {
            Intent serviceIntent = new Intent(getActivity(), DataMonitorServiceVpnDataBased.class);
            getActivity().startService(serviceIntent);
        }
    }


    /**
     * One button both starts and stops a data session. The outer test passes when no session runs
     * or the stored type is "data". The checks then run in order: payment, internet, VPN helper, a
     * limit above 0 or a launch offer, and the plan-left cap. A VPN state other than null or
     * DISABLED leads to a stop dialog; otherwise a start confirmation appears whose OK button runs
     * prepareVpnService and logs "data-session".
     */
    public void connect_disconnect_data() {

        if (thisSession.getSessionId().equals("0") || prefs.getString(Constants.SESSION_TYPE, "data").equals("data")) {
            // 1 only when an offer is selected and its unit price parses to exactly 0.0, as "0" or
            // "0.00" do. A non-numeric price makes Double.parseDouble throw NumberFormatException.
            final int isFreeOffer = selectedOffer != null && selectedOffer.getUnitPrice() != null && Double.parseDouble(selectedOffer.getUnitPrice()) == 0.0 ? 1 : 0;

            // Without a payment method, a new session starts only if a launch offer, a promo or a
            // free offer pays for it. The snack's buy button sets the registration header flag and
            // shows BuyCredit. With a session running the test falls through, so stopping is never
            // blocked here.
            if (!havePaymentMethod && !thisSession.isLaunchOfferAvailable() && thisSession.getPromoId() == null && isFreeOffer == 0) {
                if (thisSession.getSessionId().equals("0")) {
                    UserInterface.showSnack(getActivity().getResources().getString(R.string.payment_method_not_found), false, root_layout, getActivity().getResources().getString(R.string.buy), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Registration.Singleton.addpaymentHeaderflag = true;
                            ((ShareGApplication) getActivity().getApplication())
                                    .getChildFragmentManager()
                                    .a()
                                    .b(R.id.shareg_main_container, new BuyCredit())
                                    .a((String) null)
                                    .h();
                        }
                    });
                    return;
                }
            }


            if (ConnectionUtils.isConnectedToInternet(getActivity())) {
                if (sharegApplication.getVpnOperationHelper() != null) {
                    if (thisSession.getMaxDataLimit() > 0.0 || thisSession.isLaunchOfferAvailable()) {
                        // Example: 300 MB left on the plan and a chosen limit of 500 MB bring up a
                        // dialog that offers 300. OK pushes 300 into the data listener with
                        // updateMaxLimit. Either way the method returns, so the user has to press
                        // start again. A launch offer skips this cap.
                        if (!thisSession.isLaunchOfferAvailable() && dataPlanLeft > 0 && thisSession.getMaxDataLimit() > dataPlanLeft) {

                            UserInterface.showOkCancelAlert(getActivity(), "Info", "Your data plan has only " + dataPlanLeft + " MBs left. Set " + dataPlanLeft + " as limit?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (onseekArcDataChangeListener != null) {
                                        onseekArcDataChangeListener.updateMaxLimit(dataPlanLeft);
                                    }

                                }
                            }, null);
                            return;
                        }
                        // Here the VPN state decides between stop and start. Any non-null state
                        // other than DISABLED means a tunnel exists, so the button offers to end
                        // it.
                        if (sharegApplication.getVpnOperationHelper().getState() != null && sharegApplication.getVpnOperationHelper().getState() != VpnStateService.State.DISABLED) {

                            // The remaining allowance is the limit minus the consumed value read
                            // back from the mbs_purchased label; above 1024 it is divided by 1024
                            // and shown in Gbs. Example: limit 2048 and label 512 give 1536, shown
                            // as 1.5 Gbs.
                            Double usedUp = thisSession.getMaxDataLimit() - Double.parseDouble(mbs_purchased.getText().toString().trim());
                            String usedUpString = UserInterface.round(usedUp, 3) + " Mbs";
                            if (usedUp > 1 * 1024) {
                                usedUpString = UserInterface.round(usedUp / 1024, 3) + " Gbs";
                            }
                            // More than 1 unit consumed gets the plain end-session confirmation,
                            // or during a launch offer a warning that names the free allowance
                            // still left. One unit or less gets the courtesy alert about very
                            // little use. Every OK handler stops the VPN, passes thisSession
                            // through operate and sets isStopClicked.
                            if (UserInterface.round(Double.parseDouble(mbs_purchased.getText().toString().trim()), 3) > 1) {

                                String title = "";
                                String message = "";
                                boolean sessionMessage = false;

                                if (thisSession.isLaunchOfferAvailable()) {
                                    title = getActivity().getResources().getString(R.string.warning);
                                    message = getActivity().getResources().getString(R.string.you_will_lose_the_remaining_free) + " \n" + usedUpString + getActivity().getResources().getString(R.string.if_you_cancel);
                                    sessionMessage = true;
                                } else {
                                    title = getActivity().getResources().getString(R.string.confirmation);
                                    message = getActivity().getResources().getString(R.string.are_you_sure_you_want_to_end_the_session);
                                }

                                AlertDialog.getInstance(title, message, "", "", sessionMessage, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.dismiss();
                                        sharegApplication.getVpnOperationHelper().stopVPN();
                                        sharegApplication.getVpnOperationHelper().operate(thisSession, getActivity());
                                        isStopClicked = true;
                                    }
                                }).show(getChildFragmentManager(), null);

                            } else {
                                String title = getActivity().getResources().getString(R.string.courtesy_alert);
                                String message = getActivity().getResources().getString(R.string.you_consumed_very_little);

                                if (thisSession.isLaunchOfferAvailable()) {
                                    title = getActivity().getResources().getString(R.string.warning);
                                    message = getActivity().getResources().getString(R.string.you_will_lose_the_remaining_free) + " \n" + usedUpString + getActivity().getResources().getString(R.string.if_you_cancel);
                                }
                                AlertDialog.getInstance(title, message, "", "", true, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.dismiss();
                                        sharegApplication.getVpnOperationHelper().stopVPN();
                                        sharegApplication.getVpnOperationHelper().operate(thisSession, getActivity());
                                        isStopClicked = true;
                                    }
                                }).show(getChildFragmentManager(), null);

                            }
                        } else {
                            TelephonyManager mTelephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                            int networkType = mTelephonyManager.getNetworkType();

                            // Refused only when getNetworkType returns "2G" (NETWORK_TYPE_IDEN)
                            // and the Wi-Fi info fetched in onCreate is not connected.
                            if (getNetworkType(networkType).equalsIgnoreCase("2g") && !mWifi.isConnected()) {
                                UserInterface.showSnack("2G network not suppported.", false, root_layout, "", null);
                            } else {
                                // The launch-offer flag is cleared before the paid start dialog,
                                // so the session handed on from this method carries no launch
                                // offer.
                                thisSession.setLaunchOfferAvailable(false);

                                // Limits of 1024 MB or more are shown in GB: 1536 is divided to
                                // 1.5 before the " GB" suffix is added, while 1023 stays in MB.
                                Double dataLimitDouble = thisSession.getMaxDataLimit();
                                String dataLimitMb = UserInterface.round(dataLimitDouble, 2) + " MB";
                                if (dataLimitDouble >= 1024) {
                                    dataLimitMb = UserInterface.round(dataLimitDouble / 1024, 2) + " GB";
                                }

                                AlertDialog.getInstance(getActivity().getResources().getString(R.string.confirmation), getActivity().getResources().getString(R.string.max_data_limit) + " : " + dataLimitMb,
                                        getActivity().getResources().getString(R.string.cost) + "/GB: $" + thisSession.getCostPerMb(),
                                        getActivity().getResources().getString(R.string.service_charge_per_session) + " : $0", false, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                AlertDialog.dismiss();
                                                prepareVpnService();
                                                updateAnswers("data-session");
                                            }
                                        }).show(getChildFragmentManager(), null);

                            }
                        }
                    } else {
                        UserInterface.showSnack(getActivity().getResources().getString(R.string.please_rotate_the_dialer), false, root_layout, "", null);
                    }
                }
            } else {
                UserInterface.showSnack(getActivity().getString(R.string.no_network), true, root_layout, getActivity().getResources().getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkConnection();
                    }
                });
            }
        } else {
            UserInterface.showSnack(getActivity().getResources().getString(R.string.you_already_have_a_running_session), false, root_layout, "", null);
        }
    }

    /**
     * Time-session counterpart of connect_disconnect_data, with the same order of checks.
     * Differences: the outer test's default for the stored type is "time"; a launch offer neither
     * bypasses the limit check nor skips the plan-left cap; the stop dialogs carry no launch-offer
     * warning; and the offline retry calls this method rather than checkConnection. The start
     * dialog shows the limit through calculateTime and the rate from getCostPerMin.
     */
    public void connect_disconnect_time() {

        if (thisSession.getSessionId().equals("0") || prefs.getString(Constants.SESSION_TYPE, "time").equals("time")) {
            final int isFreeOffer = selectedOffer != null && selectedOffer.getUnitPrice() != null && Double.parseDouble(selectedOffer.getUnitPrice()) == 0.0 ? 1 : 0;

            if (!havePaymentMethod && !thisSession.isLaunchOfferAvailable() && thisSession.getPromoId() == null && isFreeOffer == 0) {
                if (thisSession.getSessionId().equals("0")) {
                    UserInterface.showSnack(getActivity().getResources().getString(R.string.payment_method_not_found), false, root_layout, getActivity().getResources().getString(R.string.buy), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Registration.Singleton.addpaymentHeaderflag = true;
                            ((ShareGApplication) getActivity().getApplication())
                                    .getChildFragmentManager()
                                    .a()
                                    .b(R.id.shareg_main_container, new BuyCredit())
                                    .a((String) null)
                                    .h();
                        }
                    });
                    return;
                }
            }

            if (ConnectionUtils.isConnectedToInternet(getActivity())) {
                if (sharegApplication.getVpnOperationHelper() != null) {
                    if (thisSession.getMaxDataLimit() > 0.0) {
                        if (dataPlanLeft > 0 && thisSession.getMaxDataLimit() > dataPlanLeft) {
                            UserInterface.showOkCancelAlert(getActivity(), "Info", "Your data plan has only " + dataPlanLeft + " MBs left. Set " + dataPlanLeft + " as limit?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (onseekArcTimeChangeListener != null) {
                                        onseekArcTimeChangeListener.updateMaxLimit(dataPlanLeft);
                                    }

                                }
                            }, null);
                            return;
                        }

                        if (sharegApplication.getVpnOperationHelper().getState() != null && sharegApplication.getVpnOperationHelper().getState() != VpnStateService.State.DISABLED) {
                            if (UserInterface.round(Double.parseDouble(mbs_purchased.getText().toString().trim()), 3) > 1) {
                                AlertDialog.getInstance(getActivity().getResources().getString(R.string.confirmation), getActivity().getResources().getString(R.string.are_you_sure_to_end), "", "", false, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.dismiss();
                                        sharegApplication.getVpnOperationHelper().stopVPN();
                                        sharegApplication.getVpnOperationHelper().operate(thisSession, getActivity());
                                        isStopClicked = true;
                                    }
                                }).show(getChildFragmentManager(), null);

                            } else {
                                // Example: a getCostPerMin of 6 gives 10 × 6 / 60 + 0.49 = 1.49
                                // before rounding to two places.
                                minimun_cost_time = UserInterface.round((10 * (thisSession.getCostPerMin() / 60)) + 0.49, 2);
                                AlertDialog.getInstance(getActivity().getResources().getString(R.string.courtesy_alert), getActivity().getResources().getString(R.string.you_consumed_very_little), "", "", true, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.dismiss();
                                        sharegApplication.getVpnOperationHelper().stopVPN();
                                        sharegApplication.getVpnOperationHelper().operate(thisSession, getActivity());
                                        isStopClicked = true;
                                    }
                                }).show(getChildFragmentManager(), null);
                            }
                        } else {
                            TelephonyManager mTelephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                            int networkType = mTelephonyManager.getNetworkType();

                            if (getNetworkType(networkType).equalsIgnoreCase("2g") && !mWifi.isConnected()) {
                                UserInterface.showSnack("2G network not suppported.", false, root_layout, "", null);
                            } else {
                                // The limit is cast to int minutes for calculateTime, so 90.0
                                // shows as "1 hr 30 min" and any fraction of a minute is dropped.
                                AlertDialog.getInstance(getActivity().getResources().getString(R.string.confirmation), getActivity().getResources().getString(R.string.max_time_limit) + " : " + calculateTime((int) thisSession.getMaxDataLimit()),
                                        getActivity().getResources().getString(R.string.cost) + "/Hour : $" + thisSession.getCostPerMin(),
                                        getActivity().getResources().getString(R.string.service_charge_per_session) + " : $0", false, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                AlertDialog.dismiss();
                                                prepareVpnService();
                                                updateAnswers("time-session");
                                            }
                                        }).show(getChildFragmentManager(), null);
                            }
                        }
                    } else {
                        UserInterface.showSnack(getActivity().getResources().getString(R.string.please_rotate_the_dialer), false, root_layout, "", null);
                    }
                }
            } else {
                UserInterface.showSnack(getActivity().getResources().getString(R.string.no_network), true, root_layout, getActivity().getResources().getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        connect_disconnect_time();
                    }
                });
            }
        } else {
            UserInterface.showSnack(getActivity().getResources().getString(R.string.you_already_have_a_running_session), false, root_layout, "", null);
        }
    }

    /**
     * Only one time listener is held: a later call replaces the earlier one, and passing null
     * stops the notifications.
     */
    public static void setOnseekArcChangeListener(OnseekArcTimeChangeListener onseekArcTimeChangeListener) {

        HomeVpn.onseekArcTimeChangeListener = onseekArcTimeChangeListener;
    }

    public static void setOnseekArcDataChangeListener(OnseekArcDataChangeListener onSeekArcChangeDataListener) {

        HomeVpn.onseekArcDataChangeListener = onSeekArcChangeDataListener;
    }

    /**
     * Shows a loading dialog on the UI thread and keeps it in progress. A second call replaces the
     * reference, so hideProgress can reach only the newest dialog.
     */
    private void showProgress() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Constants.isChines) {
                        progress = ProgressDialog.show(getActivity(), "", "加载...");
                    } else {
                        progress = ProgressDialog.show(getActivity(), "", "Loading...");
                    }
                }
            });
        }
    }

    /**
     * Same as showProgress() but with the caller's message. An exception from ProgressDialog.show
     * is printed, and progress keeps its previous value.
     */
    private void showProgress(final String msg) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        progress = ProgressDialog.show(getActivity(), "", msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Builds the home view and wires it up. It binds the widgets, publishes activity and
     * homeVpnApp, resets thisSession, orders the pages from SESSION_FIRST, and installs the pager
     * adapter and its page listener. It then applies a pending promo, which goes on to start a
     * session, or a pending offer, before updateSessionVpnDataBased draws the first costs. The
     * views must be bound before any callback that writes labels runs.
     */
    @aa
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.home_vpn_data_based, container, false);

        activity = getActivity();
        max_data_limit = (TextView) view.findViewById(R.id.textview_max_data_limit);
        txtUseNow = (TextView) view.findViewById(R.id.txtUseNow);
        mbs_purchased = (TextView) view.findViewById(R.id.textview_mbs_purchased);
        text_cost_per_mb = (TextView) view.findViewById(R.id.cost_per_mb_value);
        txtDataLabel = (TextView) view.findViewById(R.id.txtDataLabel);
        cost = (TextView) view.findViewById(R.id.textview_cost);
        text_offers = (TextView) view.findViewById(R.id.textView_offers);
        layout_offers = (LinearLayout) view.findViewById(R.id.offer_view);
        text_remove_offer = (ImageView) view.findViewById(R.id.textview_clear_offer);
        text_offers_count = (TextView) view.findViewById(R.id.offers_count);
        root_layout = (LinearLayout) view.findViewById(R.id.root_layout);
        lyt_launch_offer = (LinearLayout) view.findViewById(R.id.lyt_free_offer);
        info = (ImageView) view.findViewById(R.id.info_icon);
        infoContainer = (LinearLayout) view.findViewById(R.id.info_container);
        rightArrow = (ImageView) view.findViewById(R.id.iv_rightarrow);
        progressStatus = (ProgressBar) view.findViewById(R.id.progress_home);
        mPager = (MyViewpager) view.findViewById(R.id.viewpager);
        txtConsumedLabel = (TextView) view.findViewById(R.id.txtConsumedLabel);
        txtConsemedIn = (TextView) view.findViewById(R.id.txtConsumedIn);
        txtCostPerLabel = (TextView) view.findViewById(R.id.cost_per_mb_text);


        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        homeVpnApp = this;


        // A fresh session for each build of the view, so the adapter, promo and offer steps below
        // all work on a new object.
        thisSession = new SessionVpnDataBased();
        TelephonyManager mTelephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = mTelephonyManager.getNetworkType();


        Log.d("NetwrokType", getNetworkType(networkType) + " r");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        try {
            Date date = formatter.parse(formatter.format(new Date()));
            Log.d("CurrentDate", date + "");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The dialog names the type in dynamic_screen_changed as the existing one and the other
        // type as new: "time" gives the time-then-data wording, and any other value swaps the two.
        // Clearing the field afterwards keeps the dialog from appearing again on the next rebuild.
        if (dynamic_screen_changed != null) {
            AlertDialog.getInstance(getActivity().getResources().getString(R.string.hey_guys), getActivity().getResources().getString(R.string.we_have_added_a_new_feature),
                    getActivity().getResources().getString(R.string.in_addition_to) + " " + (dynamic_screen_changed.equals("time") ? getActivity().getResources().getString(R.string.time) : getActivity().getResources().getString(R.string.data)) + getActivity().getResources().getString(R.string.now_you_will_be_able_to_start) + (dynamic_screen_changed.equals("time") ? getActivity().getResources().getString(R.string.data) : getActivity().getResources().getString(R.string.time)) + " " + getActivity().getResources().getString(R.string.session_enjoy), "", true, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.dismiss();
                        }
                    }).show(getChildFragmentManager(), null);
            dynamic_screen_changed = null;
        }

        // first and sessionCount are read from preferences on every build of the view. Example:
        // SESSION_FIRST "data" gives data page 0 with the data-consumed labels, while a missing
        // value gives time page 0 with the time-elapsed label.
        first = prefs.getString(Constants.SESSION_FIRST, "");
        sessionCount = prefs.getInt(Constants.SESSION_COUNT, 0);

        if (first.equals("data")) {
            dataPosition = 0;
            timePosition = 1;
            txtConsumedLabel.setText(getActivity().getResources().getString(R.string.data_consumed));
            txtCostPerLabel.setText(getActivity().getResources().getString(R.string.cost) + "/MB");
            txtConsemedIn.setText("(MB)");
        } else {
            timePosition = 0;
            dataPosition = 1;
            txtConsumedLabel.setText(getActivity().getResources().getString(R.string.time_elapsed));
            txtCostPerLabel.setText(getActivity().getResources().getString(R.string.cost) + "/Hour");
            txtConsemedIn.setText("(Min)");
        }

        // Shows the last session's bill once after a notification tap, unless a history flow is
        // open. The flag is cleared first, so a failed fetch is not retried.
        if (notificationClicked && !ShareGApplication.historyFlag) {
            notificationClicked = false;
            try {
                getSessionDetails();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }


        // Two pages, both built around the current thisSession. onDisconnected swaps in a new
        // adapter when the page order has to change.
        mPagerAdapter = new HomeSliderAdapter(getFragmentManager(), 2, getActivity(), thisSession);
        mPager.setAdapter(mPagerAdapter);

        // On every page switch, the shared summary row is relabelled for the chosen type and
        // status is refreshed. With no session, consumed and cost read zero and a default limit is
        // set: 10 for time unless a promo set one, and 200 for data. A running session of the
        // other type also shows zeros; one of the same type shows its own cost and use.
        mPager.addOnPageChangeListener(new ViewPager.f() {
            @Override
            public void onPageSelected(int position) {

                if (position == timePosition) {

                    txtConsemedIn.setText("( MIN )");
                    text_cost_per_mb.setText("$ " + UserInterface.round(thisSession.getCostPerMin(), 3));

                    if (thisSession.getSessionId().equals("0")) {
                        mbs_purchased.setText("0.0");
                        cost.setText("$ 0");
                        if (thisSession.getPromoId() == null) {
                            // Default limit for a new time session
                            thisSession.setMaxDataLimit(10.0);
                        }
                    } else {

                        if (thisSession.getSessionType().equals("data")) {
                            mbs_purchased.setText("0.0");
                            cost.setText("$ 0");
                        } else {
                            // getSessionCost is divided by 100, so a stored 250 gives 2.5 before
                            // UserInterface.round formats it to two places.
                            cost.setText("$" + UserInterface.round((thisSession.getSessionCost() / 100.0), 2));
                            if (thisSession.getTotalSessionTime() != null) {
                                // Elapsed time under 60 is shown in minutes, otherwise in hours:
                                // 45 stays "45 MIN" and 90 becomes 1.5 HOUR.
                                if (Double.parseDouble(thisSession.getTotalSessionTime()) < 60) {
                                    mbs_purchased.setText("" + UserInterface.round(Double.parseDouble(thisSession.getTotalSessionTime()), 3));
                                    txtConsemedIn.setText("( MIN )");
                                } else {
                                    mbs_purchased.setText("" + UserInterface.round(Double.parseDouble(thisSession.getTotalSessionTime()) / 60, 3));
                                    txtConsemedIn.setText("( HOUR )");
                                }
                            }
                        }
                        if (thisSession.isLaunchOfferAvailable()) {
                            cost.setText("$ 0");
                        }
                    }


                    txtConsumedLabel.setText(getActivity().getResources().getString(R.string.time_elapsed));
                    txtCostPerLabel.setText(getActivity().getResources().getString(R.string.cost) + "/Hour");

                    text_offers_count.setText("" + time_offer_count);

                } else {
                    txtConsemedIn.setText("( MB )");
                    text_cost_per_mb.setText("$ " + UserInterface.round(thisSession.getCostPerMb(), 3));

                    if (thisSession.getSessionId().equals("0")) {
                        mbs_purchased.setText("0.0");
                        cost.setText("$ 0");
                        // Default limit for a new data session
                        thisSession.setMaxDataLimit(200.0);
                    } else {


                        if (thisSession.getSessionType().equals("time")) {
                            mbs_purchased.setText("0.0");
                            cost.setText("$ 0");
                        } else {


                            cost.setText("$" + UserInterface.round((thisSession.getSessionCost() / 100.0), 2));

                            // Consumed data under 1024 is shown in MB, otherwise in GB: 512 stays
                            // in MB and 2048 becomes 2048 / 1024 = 2 GB.
                            if (thisSession.getGbsPurchased() < (1024)) {
                                mbs_purchased.setText("" + UserInterface.round((thisSession.getGbsPurchased()), 3));
                                txtConsemedIn.setText("( MB )");
                            } else {
                                mbs_purchased.setText("" + UserInterface.round((thisSession.getGbsPurchased() / 1024.0), 3));
                                txtConsemedIn.setText("( GB )");
                            }
                        }
                        if (thisSession.isLaunchOfferAvailable()) {
                            cost.setText("$ 0");
                        }
                    }

                    txtConsumedLabel.setText(getActivity().getResources().getString(R.string.data_consumed));
                    txtCostPerLabel.setText(getActivity().getResources().getString(R.string.cost) + "/GB");

                    text_offers_count.setText("" + data_offer_count);


                }

                // Runs on every page change, so flipping back and forth sends the status request
                // again each time.
                meStatus();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        layout_offers.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the offer list only while no tunnel exists, that is with the VPN state
                // null or DISABLED. The list for the current page's type comes from the last
                // me/status reply and is shown in the application's main container through
                // OffersContainer.getMain. Before any reply with offers, the list passed on is
                // null.
                if (sharegApplication.getVpnOperationHelper() != null) {
                    if (sharegApplication.getVpnOperationHelper().getState() == null || sharegApplication.getVpnOperationHelper().getState() == VpnStateService.State.DISABLED) {


                        offers = new Offers();

                        if (mPager.getCurrentItem() == timePosition) {
                            offers.setOffers(offeTime);

                        } else {
                            offers.setOffers(offeData);

                        }


                        ((ShareGApplication) getActivity().getApplication())
                                .getChildFragmentManager().a()
                                .b(R.id.shareg_main_container,
                                        OffersContainer.getMain(
                                                offers, "data"))
                                .a((String) null).h();
                    }
                }
            }
        });

        text_remove_offer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clears the offer in both this class and the application, restores the default
                // rate and the badge, and redraws through updateSessionVpnDataBased.
                sharegApplication.setSelectedOffer(null);
                selectedOffer = null;
                if (selectedOffer != null) {
                    thisSession.setOfferId(selectedOffer.getId());
                    thisSession.setCostPerMb(Double.valueOf(selectedOffer.getUnitPrice()));
                } else {
                    thisSession.setOfferId(null);
                    // Uses the rate saved from the last defaultRate in me/status, or 0.01 when
                    // none has been saved.
                    String saved_cost_per_mb = prefs.getString("cost_per_mb", null);
                    if (saved_cost_per_mb != null) {
                        thisSession.setCostPerMb(Double.parseDouble(saved_cost_per_mb));
                    } else {
                        thisSession.setCostPerMb(0.01);
                    }
                    layout_offers.setEnabled(true);
                    // The badge shows the current page's count again, but only when the last reply
                    // had at least one offer.
                    if (offercount != 0) {
                        if (mPager.getCurrentItem() == timePosition) {
                            text_offers_count.setText("" + time_offer_count);

                        } else {
                            text_offers_count.setText("" + data_offer_count);
                        }

                        text_offers_count.setVisibility(View.VISIBLE);
                    }
                }
                updateSessionVpnDataBased();
            }
        });

        // The application's selections are taken only when no session is running. With one
        // running, a pending offer is cleared from the application instead.
        if (sharegApplication != null) {


            if (thisSession.getSessionId().equals("0")) {
                selectedOffer = sharegApplication.getSelectedOffer();
                selectedPromo = sharegApplication.getSelectedPromo();


                // The promo is applied 50 ms later, after onCreateView has returned.
                if (selectedPromo != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again when the runnable runs, because a session may have
                            // started during the delay. The promo sets type, limit and rate, then
                            // calls the matching connect method, which shows its confirmation
                            // dialog.
                            if (thisSession.getSessionId().equals("0")) {

                                thisSession.setPromoId(selectedPromo.getId());
                                thisSession.setOfferId(null);
                                thisSession.setSessionType(selectedPromo.getSessionType());
                                thisSession.setMaxDataLimit(selectedPromo.getValue());


                                if (selectedPromo.getSessionType().equals("time")) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString(Constants.SESSION_TYPE, "time");
                                    editor.commit();

                                    thisSession.setCostPerMin(selectedPromo.getUnitPrice());
                                    mPager.setCurrentItem(timePosition);
                                    connect_disconnect_time();
                                } else {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString(Constants.SESSION_TYPE, "data");
                                    editor.commit();

                                    thisSession.setCostPerMb(selectedPromo.getUnitPrice());
                                    mPager.setCurrentItem(dataPosition);
                                    connect_disconnect_data();
                                }

                            } else {
                                UserInterface.showSnack("You already have a running session.", false, HomeVpn.this.getView(), "", null);
                            }
                        }
                    }, 50);


                } else {
                    // No promo is pending, so any promo id left on the session is cleared.
                    thisSession.setPromoId(null);
                }
            } else {
                if (sharegApplication.getSelectedOffer() != null) {
                    sharegApplication.setSelectedOffer(null);
                }
            }
        }

        // Applies the selected offer: its id and type go on the session, its unit price becomes
        // the per-minute or per-MB rate, and the pager turns to that type's page. The success
        // snack is posted 50 ms later and shown only if no session has started meanwhile.
        if (selectedOffer != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (thisSession.getSessionId().equals("0")) {
                        UserInterface.showSnack("Hurray, offer applied!", false, HomeVpn.this.getView(), "", null);
                    }
                }
            }, 50);


            com.b.a.a.b_2.c().a(new n("Tried to use an offer"));

            thisSession.setOfferId(selectedOffer.getId());
            thisSession.setSessionType(selectedOffer.getSessionType());
            thisSession.setSessionTypeOffer(selectedOffer.getSessionType());

            if (selectedOffer.getSessionType().equals("time")) {
                thisSession.setCostPerMin(Double.valueOf(selectedOffer.getUnitPrice()));
                mPager.setCurrentItem(timePosition);
            } else {
                thisSession.setCostPerMb(Double.valueOf(selectedOffer.getUnitPrice()));
                mPager.setCurrentItem(dataPosition);
            }
        } else {
            // With no offer, the default rate comes from cost_per_mb, or 0.01. This also runs when
            // a promo is pending; the promo's delayed runnable then sets its own rate.
            thisSession.setOfferId(null);
            String saved_cost_per_mb = prefs.getString("cost_per_mb", null);
            if (saved_cost_per_mb != null) {
                thisSession.setCostPerMb(Double.parseDouble(saved_cost_per_mb));
            } else {
                thisSession.setCostPerMb(0.01);
            }
        }

        // First draw of the limit, consumed amount and estimated cost, after the rate has been
        // settled above.
        updateSessionVpnDataBased();


        // Shows a custom toast near the info icon, shifted so it is centred on the icon
        // horizontally. The Chinese label replaces the layout's text when Constants.isChines is
        // set.
        infoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                com.b.a.a.b_2.c().a(new n("Clicked on info icon"));

                int[] location = new int[2];
                Rect gvr = new Rect();

                v.getLocationOnScreen(location);
                v.getWindowVisibleDisplayFrame(gvr);

                Context context = v.getContext();
                int width = v.getWidth();
                int height = v.getHeight();
                // xOffset moves the centred toast to line up with the icon's centre. Example: an
                // icon at x 600, 100 px wide, on a 1080 px wide screen gives (600 + 50) - 540 =
                // 110 px to the right.
                int xOffset = ((location[0] + (width / 2)) - (context.getResources().getDisplayMetrics().widthPixels / 2));

                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // The estimate is the constant in dips times the display density; with a density
                // of 2.0 it is -56 px.
                int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS * metrics.density);

                LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View tooltip = inflate.inflate(R.layout.tooltip, null);
                TextView txtLabel = (TextView) tooltip.findViewById(R.id.txtLabel);
                if (Constants.isChines) {
                    txtLabel.setText("预估费用包含服务费");
                }


                cheatSheet = new Toast(context);

                cheatSheet.setView(tooltip);
                cheatSheet.setDuration(Toast.LENGTH_SHORT);

                boolean showBelow = location[1] < estimatedToastHeight;
                if (showBelow) {
                    // Show below the clicked view
                    cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, xOffset, location[1] - gvr.top + height);
                } else {
                    // Show above the clicked view
                    cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, xOffset, location[1] - gvr.top - estimatedToastHeight);
                }
                cheatSheet.show();
            }
        });

        AlarmReceiver.setDataUsageServiceAlarm(getActivity(), false);


        Boolean sessionNotStopped = prefs.getBoolean("session_notstoped", false);
        Log.d("SessionNotSTopped", prefs.getString("session_notstoped_id", null) + sessionNotStopped);
        // When the view is created offline, checkConnection shows the no-network snack with its
        // retry. When online, the first status request comes from onResume instead.
        if (!ConnectionUtils.isConnectedToInternet(getActivity())) {
            checkConnection();
        }

        return view;
    }


    /**
     * Maps the TelephonyManager phone type to a label for the analytics event. SIP and any other
     * value stay "UNKNOWN".
     */
    public String getPhoneType(int type) {
        String phoneType = "UNKNOWN";
        switch (type) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                phoneType = "CDMA";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                phoneType = "GSM";
                break;
            case TelephonyManager.PHONE_TYPE_NONE:
                phoneType = "NONE";
                break;
        }
        return phoneType;
    }

    /**
     * Reads the data-roaming setting from Settings.System before API 17 and from Settings.Global
     * from API 17 on. Only a stored 1 counts as enabled. A missing setting reads as 0, and any
     * exception also yields false.
     */
    public final Boolean isDataRoamingEnabled(Context context) {
        Boolean data_roaming = false;
        try {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                data_roaming = Settings.System.getInt(context.getContentResolver(),
                        "data_roaming", 0) == 1;
            } else {
                data_roaming = Settings.Global.getInt(context.getContentResolver(),
                        Settings.Global.DATA_ROAMING, 0) == 1;
            }
        } catch (Exception e) {
            data_roaming = false;
        }
        return data_roaming;
    }

    /**
     * Collects device, carrier, network, limit and location fields into strings. It then passes
     * them, under the label "Started " + eventName, in one chained call. Callers use
     * "data-session", "time-session" and "launch-offer" after the user confirms a start.
     */
    public void updateAnswers(String eventName) {

        try {

            String phone = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("phone", null);

            String appVersionName = null;
            try {
                appVersionName = getActivity().getPackageManager()
                        .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            int phoneType = telephonyManager.getPhoneType();
            int networkType = telephonyManager.getNetworkType();
            String networkOperator = telephonyManager.getNetworkOperator();
            int mnc = 0;
            int mcc = 0;
            // The operator code splits into a three-digit MCC and the remaining MNC: "310260"
            // gives 310 and 260, sent as "310-260". A code of two characters or fewer leaves both
            // at 0, giving "0-0".
            if (networkOperator != null && networkOperator.length() > 2) {
                mcc = Integer.parseInt(networkOperator.substring(0, 3));
                mnc = Integer.parseInt(networkOperator.substring(3));
            }

            String connectionType = "";
            // Wi-Fi takes precedence over mobile; with neither connected, the connection type
            // stays empty.
            NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mWifi.isConnected()) {
                connectionType = "WIFI";
            } else if (mobile.isConnected()) {
                connectionType = "mobile";
            }

            String mobileOperatorName = telephonyManager.getNetworkOperatorName();
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String oSVersion = Build.VERSION.RELEASE;
            String oSType = "Android";
            String networkTypeStr = getNetworkType(networkType);
            String phoneTypeStr = getPhoneType(phoneType);
            String mccMnc = mcc + "-" + mnc;
            String localeCountry = getActivity().getResources().getConfiguration().locale.getCountry();
            String dataRoaming = "Data roaming: " + isDataRoamingEnabled(getActivity().getApplicationContext());
            String connection = "Connection: " + connectionType;
            // The limit is read back from the max_data_limit label, which holds whole MB or GB to
            // one decimal. A value under 6 is tagged GB, so 1.5 becomes "1.5 GB" and 200 becomes
            // "200.0 MB".
            Double dataLimitDouble = Double.parseDouble(max_data_limit.getText().toString());
            String dataLimit = dataLimitDouble < 6 ? dataLimitDouble + " GB" : dataLimitDouble + " MB";

            String locationString = "";
            GPSTracker gpsTracker = new GPSTracker(getActivity());
            // Location is sent as a {"lat","long"} JSON string only when GPSTracker reports
            // tracking enabled; otherwise it is an empty string.
            if (gpsTracker.getIsGPSTrackingEnabled()) {
                JSONObject locationCoords = new JSONObject();
                try {
                    locationCoords.put("lat", gpsTracker.getLatitude());
                    locationCoords.put("long", gpsTracker.getLongitude());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                locationString = locationCoords.toString();
            }

            // Any exception while gathering, including an operator code that cannot be parsed, is
            // caught by the outer catch, and no event is sent.
            String time = DateFormat.getDateTimeInstance().format(new Date());
            com.b.a.a.b_2.c().a(new n("Started " + eventName)
                    .a("phone no", phone)
                    .a("app version", appVersionName)
                    .a("carrier", mobileOperatorName)
                    .a("manufacturer", manufacturer)
                    .a("model", model)
                    .a("OS version", oSVersion)
                    .a("OS type", oSType)
                    .a("network type", networkTypeStr)
                    .a("phone type", phoneTypeStr)
                    .a("LC", localeCountry)
                    .a("SIM MCC_MNC", mccMnc)
                    .a("data roaming", dataRoaming)
                    .a("connection", connection)
                    .a("data limit", dataLimit)
                    .a("location", locationString)
                    .a("time", time));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps the newest fix in the static location field. The other three LocationListener
        // callbacks only log.
        HomeVpn.location = location;

        Log.d("LocationChanged", location.getLatitude() + " g");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d("LocationChanged", "onprovider onStatusChanged");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("LocationChanged", "onprovider enabled g");
    }


    @Override
    public void onProviderDisabled(String provider) {

        Log.d("LocationChanged", "onprovider disabled");

    }

    /**
     * Redraws the summary row from the given session: the rate for the current page, both minimum
     * costs, the limit in MB or GB, and, for a running session, its cost and the use shown on the
     * page that matches its type. With no session running, cost and consumed both read zero.
     */
    protected void render(SessionVpnDataBased sessionVpnDataBased) {

        if (mPager.getCurrentItem() == dataPosition) {
            text_cost_per_mb.setText("$ " + UserInterface.round(sessionVpnDataBased.getCostPerMb(), 3));
        } else {
            text_cost_per_mb.setText("$ " + UserInterface.round(sessionVpnDataBased.getCostPerMin(), 3));
        }


        // Example: costPerMb 10 gives 200 × 10 / 1024 + 0.49 = 2.443125 before rounding. Both
        // minimums read thisSession rather than the session passed in.
        minimun_cost = UserInterface.round((200 * (thisSession.getCostPerMb() / 1024)) + 0.49, 2);
        minimun_cost_time = UserInterface.round((10 * (thisSession.getCostPerMin() / 60)) + 0.49, 2);

        Double datLimitDouble = sessionVpnDataBased.getMaxDataLimit();

        // Limits under 1024 show as whole MB (200.7 shows as 200); 1536 shows as 1.5 with the GB
        // label.
        if (datLimitDouble < 1024) {
            max_data_limit.setText("" + datLimitDouble.intValue());
            txtDataLabel.setText(getActivity().getResources().getString(R.string.maxlimit) + "(MB)");
        } else {
            max_data_limit.setText("" + UserInterface.round(datLimitDouble / 1024, 1));
            txtDataLabel.setText(getActivity().getResources().getString(R.string.maxlimit) + "(GB)");
        }


        if (!sessionVpnDataBased.getSessionId().equals("0")) {
            cost.setText("$" + UserInterface.round((sessionVpnDataBased.getSessionCost() / 100.0), 2));
            if (sessionVpnDataBased.getSessionType() != null) {
                // Use is shown only on the page of the session's own type; on the other page the
                // consumed label keeps whatever it last showed.
                if (sessionVpnDataBased.getSessionType().equals("data") && mPager.getCurrentItem() == dataPosition) {
                    if (sessionVpnDataBased.getGbsPurchased() < (1024)) {
                        mbs_purchased.setText("" + UserInterface.round(sessionVpnDataBased.getGbsPurchased(), 3));
                        txtConsemedIn.setText("( MB )");
                    } else {
                        mbs_purchased.setText("" + UserInterface.round((sessionVpnDataBased.getGbsPurchased() / 1024.0), 3));
                        txtConsemedIn.setText("( GB )");
                    }
                } else if (sessionVpnDataBased.getTotalSessionTime() != null && mPager.getCurrentItem() == timePosition && sessionVpnDataBased.getSessionType().equals("time")) {

                    if (Double.parseDouble(sessionVpnDataBased.getTotalSessionTime()) < 60) {
                        mbs_purchased.setText("" + UserInterface.round(Double.parseDouble(sessionVpnDataBased.getTotalSessionTime()), 3));
                        txtConsemedIn.setText("( MIN )");
                    } else {
                        mbs_purchased.setText("" + UserInterface.round(Double.parseDouble(sessionVpnDataBased.getTotalSessionTime()) / 60, 3));
                        txtConsemedIn.setText("( HOUR )");
                    }
                }
            }
        } else {
            cost.setText("$ 0");
            mbs_purchased.setText("$ 0");
        }


    }

    /**
     * Sends the me/status request and applies the reply: app update, VPN gateway, launch offer,
     * default rates, offer lists, status code and data plan. A failure while building the request
     * is caught by the outer catch, and nothing is sent.
     */
    public void meStatus() {


        // Starts from true; only status code 52 in the reply sets it back to false.
        havePaymentMethod = true;
        try {
            // The start buttons stay disabled until the reply arrives; the callback enables them
            // again whatever the outcome.
            if (onseekArcTimeChangeListener != null) {
                onseekArcTimeChangeListener.disableStart(true);
            }
            if (onseekArcDataChangeListener != null) {
                onseekArcDataChangeListener.disableStart(true);
            }
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

            // The cached me/status entry is cleared first, so the request goes out again.
            ShareGApplication.clearFromCache("me/status");

            if (selectedOffer != null) {
                layout_offers.setEnabled(false);
            }

            // A missing carrier field, or a null map, is caught and leaves the carrier object
            // partly or fully empty. A null location sends an empty location object.
            Map carrierName = sharegApplication.getMncMcc(getActivity());
            Log.d("CarrierName", carrierName + " f");
            Location l = sharegApplication.getLocation();

            JSONObject carrier = new JSONObject();
            JSONObject location = new JSONObject();
            try {
                try {
                    carrier.put("mnc", carrierName.get("mnc"));
                    carrier.put("mcc", carrierName.get("mcc"));
                    carrier.put("carrierName", carrierName.get("carrier"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (l != null) {
                    location.put("lat", l.getLatitude());
                    location.put("long", l.getLongitude());
                }

            } catch (JSONException e) {
                e.printStackTrace();

            }

            JSONObject params = new JSONObject();

            try {
                params.put("carrier", carrier);
                params.put("location", location);
                params.put("isInAppPurchase", true);
                // A failed version lookup throws NameNotFoundException, not JSONException. It
                // therefore reaches the outer catch, and no request is sent.
                String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                Log.v("CurrentVersion", versionName + " f");
                params.put("androidAppVersion", versionName);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            Log.d("Paramss", params + " f");
            z body = z.create(u.a("application/json; charset=utf-8"), params.toString());

            // statusProgOn is set to true at the end of every callback, so once any reply has
            // arrived, each later request shows the spinner.
            if (ShareGApplication.statusProgOn) {
                progressStatus.setVisibility(View.VISIBLE);
            }

            NetworkTask meStatus = new NetworkTask(getActivity(), body, false, 2);
            meStatus.setCallbackListener(new CallBackListener() {
                @Override
                public void callback(String response, ServerError error) {

                    if (onseekArcTimeChangeListener != null) {
                        onseekArcTimeChangeListener.disableStart(false);
                    }
                    if (onseekArcDataChangeListener != null) {
                        onseekArcDataChangeListener.disableStart(false);
                    }

                    progressStatus.setVisibility(View.INVISIBLE);
                    if (selectedOffer == null) {
                        layout_offers.setEnabled(true);
                    }
                    // The reply is applied only while the screen is attached and visible.
                    // Otherwise only the spinner, the start buttons and the offer row are reset.
                    if (getActivity() != null) {
                        if (isVisible()) {
                            if (response != null && error == null) {
                                Log.d("ResponseFromMeStatus", response + " f");
                                try {
                                    JSONObject responseJson = new JSONObject(response.toString());
                                    if (responseJson.has("app_update_required")) {
                                        if (Boolean.valueOf(responseJson.getJSONObject("app_update_required").getBoolean("app_update_required_in_android"))) {
                                            if (thisSession.getSessionId().equals("0")) {
                                                SharedPreferences.Editor editor2 = prefs.edit();
                                                editor2.putBoolean(Constants.APP_UPDATE_REQUIRED, true);
                                                editor2.apply();

                                                AlertDialog.getInstance(getActivity().getResources().getString(R.string.hey_guys), "", responseJson.getJSONObject("app_update_required").getString("msg_in_android"), "", true, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        Log.d("PackageName", "dfdsfds");

                                                        final String appPackageName = activity.getPackageName();
                                                        Log.d("PackageName", appPackageName);
                                                        try {
                                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                        } catch (ActivityNotFoundException anfe) {
                                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                        }

                                                    }
                                                }).show(getChildFragmentManager(), null);
                                                return;
                                            }
                                        } else {
                                            SharedPreferences.Editor editor2 = prefs.edit();
                                            editor2.putBoolean(Constants.APP_UPDATE_REQUIRED, false);
                                            editor2.apply();
                                        }
                                    }

                                    // The gateway address goes to the vpn_gateway preference,
                                    // which prepareVpnService and installCertificate copy into the
                                    // VPN profiles. So a reply must have arrived before a start,
                                    // or the profile gateway is empty.
                                    if (responseJson.has("vpn_url")) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("vpn_gateway", responseJson.getString("vpn_url"));
                                        editor.commit();
                                    }

                                    if (responseJson.has("launchOffer")) {
                                        JSONObject jsonObject = new JSONObject(responseJson.getString("launchOffer"));
                                        // An available launch offer stores the flag and the
                                        // offer's size for its type, then shows that type's banner
                                        // with the size. A missing launchOffer field, or an
                                        // unavailable offer, hides both banners and stores false.
                                        if (jsonObject.getBoolean("launchOfferAvailable")) {
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putBoolean("launch_offer_available", true);
                                            String sessionType = jsonObject.getString("launchOfferForSessionType");
                                            if (sessionType.equals("data")) {
                                                editor.putString("launchOfferValueInMBs", jsonObject.getString("launchOfferValueInMBs"));
                                            } else if (sessionType.equals("time")) {
                                                editor.putString("launchOfferValueInMinutes", jsonObject.getString("launchOfferValueInMins"));
                                            }
                                            editor.commit();

                                            if (sessionType.equals("data")) {
                                                DataBasedFragment.lyt_launch_offer.setVisibility(View.VISIBLE);
                                                DataBasedFragment.txtOfferText.setText(getResources().getString(R.string.free) + " " + prefs.getString("launchOfferValueInMBs", "") + getResources().getString(R.string.mb_session));
                                            } else {
                                                TimeBasedFragment.lyt_launch_offer.setVisibility(View.VISIBLE);
                                                TimeBasedFragment.txtOfferText.setText(getResources().getString(R.string.free) + " " + prefs.getString("launchOfferValueInMinutes", "") + getResources().getString(R.string.min_session));
                                            }
                                        } else {
                                            DataBasedFragment.lyt_launch_offer.setVisibility(View.GONE);
                                            TimeBasedFragment.lyt_launch_offer.setVisibility(View.GONE);
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putBoolean("launch_offer_available", false);
                                            editor.commit();
                                        }
                                    } else {
                                        DataBasedFragment.lyt_launch_offer.setVisibility(View.GONE);
                                        TimeBasedFragment.lyt_launch_offer.setVisibility(View.GONE);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("launch_offer_available", false);
                                        editor.commit();
                                    }


                                    // The default per-MB rate replaces the session's rate only
                                    // when no offer is selected, and is saved as cost_per_mb for
                                    // later resets. With a time offer selected, it is still
                                    // applied while the data page is showing. The minimum is then
                                    // 200 × rate / 1024 + 0.49.
                                    if (responseJson.has("defaultRate") && selectedOffer == null) {
                                        thisSession.setCostPerMb(responseJson.getDouble("defaultRate"));
                                        text_cost_per_mb.setText("$ " + UserInterface.round(thisSession.getCostPerMb(), 3));
                                        minimun_cost = UserInterface.round((200 * (thisSession.getCostPerMb() / 1024)) + 0.49, 2);
                                        editor.putString("cost_per_mb", String.valueOf(responseJson.getDouble("defaultRate")));
                                        editor.apply();
                                    } else if (selectedOffer.getSessionType().equals("time") && mPager.getCurrentItem() == dataPosition) {
                                        thisSession.setCostPerMb(responseJson.getDouble("defaultRate"));
                                        text_cost_per_mb.setText("$ " + UserInterface.round(thisSession.getCostPerMb(), 3));
                                        minimun_cost = UserInterface.round((200 * (thisSession.getCostPerMb() / 1024)) + 0.49, 2);
                                        editor.putString("cost_per_mb", String.valueOf(responseJson.getDouble("defaultRate")));
                                        editor.apply();
                                    }


                                    // Same handling for the per-minute rate, saved as
                                    // cost_per_min. The rate label changes only while the time
                                    // page is showing.
                                    if (responseJson.has("defaultRateForTimeSession") && selectedOffer == null) {
                                        thisSession.setCostPerMin(responseJson.getDouble("defaultRateForTimeSession"));
                                        if (mPager.getCurrentItem() == timePosition) {
                                            text_cost_per_mb.setText("$ " + UserInterface.round(thisSession.getCostPerMin(), 3));
                                        }
                                        minimun_cost_time = UserInterface.round((10 * (thisSession.getCostPerMin() / 60)) + 0.49, 2);
                                        editor.putString("cost_per_min", String.valueOf(responseJson.getDouble("defaultRateForTimeSession")));
                                        editor.apply();
                                    } else if (selectedOffer.getSessionType().equals("data") && mPager.getCurrentItem() == timePosition) {
                                        thisSession.setCostPerMin(responseJson.getDouble("defaultRateForTimeSession"));
                                        if (mPager.getCurrentItem() == timePosition) {
                                            text_cost_per_mb.setText("$ " + UserInterface.round(thisSession.getCostPerMin(), 3));
                                        }
                                        minimun_cost_time = UserInterface.round((10 * (thisSession.getCostPerMin() / 60)) + 0.49, 2);
                                        editor.putString("cost_per_min", String.valueOf(responseJson.getDouble("defaultRateForTimeSession")));
                                        editor.apply();
                                    }

                                    // Offer lists are rebuilt only while no offer is selected, so
                                    // a chosen offer keeps the earlier lists. Offers and
                                    // recommendations are merged and split by type: "time" goes to
                                    // offeTime and every other type to offeData. Example: 3 offers
                                    // and 2 recommendations, 1 of them for time, give counts of 1
                                    // and 4 and an offercount of 5.
                                    if (responseJson.has("offers")) {
                                        if (selectedOffer == null) {
                                            offers = GsonUtils.getInstance().fromJson(responseJson.getString("offers"), Offers.class);
                                            if (offers != null) {
                                                ArrayList<Offer> offeList = new ArrayList<Offer>();
                                                offeList.addAll(offers.getOffers());
                                                offeList.addAll(offers.getRecommendation());
                                                offeTime = new ArrayList<Offer>();
                                                offeData = new ArrayList<Offer>();

                                                for (int i = 0; i < offeList.size(); i++) {
                                                    Log.d("Offers", offeList.get(i).getSessionType() + " d");
                                                    if (offeList.get(i).getSessionType().equals("time")) {
                                                        offeTime.add(offeList.get(i));
                                                    } else {
                                                        offeData.add(offeList.get(i));
                                                    }
                                                }

                                                time_offer_count = offeTime.size();
                                                data_offer_count = offeData.size();

                                                if (mPager.getCurrentItem() == timePosition) {
                                                    text_offers_count.setText("" + time_offer_count);

                                                } else {
                                                    text_offers_count.setText("" + data_offer_count);
                                                }


                                                offercount = offers.getOffers().size() + offers.getRecommendation().size();
                                                text_offers_count.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }


                                    // The status object is parsed twice: once into a Status for
                                    // the code handling, and once as raw JSON to reach its data
                                    // field.
                                    if (responseJson.has("status")) {
                                        co.quadano.sdk.pojo.Status status = GsonUtils.getInstance().fromJson(responseJson.getString("status"), co.quadano.sdk.pojo.Status.class);
                                        handleMeStatusResponse(status);

                                        JSONObject statusJson = new JSONObject(responseJson.getString("status"));

                                        if (statusJson.has("data") && statusJson.get("data") != null) {
                                            Data data = GsonUtils.getInstance().fromJson(statusJson.getString("data"), Data.class);

                                            if (data.getDataPlan() != null) {
                                                // Each side is truncated by intValue before
                                                // subtracting: a limit of 1000 and 700.9 consumed
                                                // give 1000 - 700 = 300.
                                                dataPlanLeft = data.getDataPlan().getLimit().intValue() - data.getDataPlan().getConsumed().intValue();
                                            } else {
                                                dataPlanLeft = -1;
                                            }
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Only a 401 acts here, by showing Splash.getInstance(2) in the
                                // main container. Other errors change nothing beyond the resets
                                // above.
                                progressStatus.setVisibility(View.INVISIBLE);
                                if (error.getResponseCode() == 401) {
                                    ((ShareGApplication) getActivity()
                                            .getApplication()).getChildFragmentManager()
                                            .a()
                                            .b(R.id.shareg_main_container, Splash.getInstance(2))
                                            .h();


                                }
                            }
                        }
                    }
                    ShareGApplication.statusProgOn = true;
                }
            });
            meStatus.execute(new String[]{"me/status"});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes from prepareVpnService and installCertificate, either through the
        // consent screen or called directly. On OK, thisSession goes to the VPN helper through
        // operate before startVPN, and a connecting dialog stays up until a state callback hides
        // it.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Log.d("OnActivityResult", "11");
            sharegApplication.getVpnOperationHelper().operate(thisSession, getActivity());
            sharegApplication.getVpnOperationHelper().startVPN();
            showProgress(getActivity().getResources().getString(R.string.connecting_session));
        } else if (requestCode == 0) {
            Log.d("OnActivityResult", "22");
            VpnProfileDataSource dataSource = new VpnProfileDataSource(getActivity());
            dataSource.open();
            List<VpnProfile> profiles = dataSource.getAllVpnProfiles();
            if (profiles.size() > 0) {
                for (VpnProfile vpnProfile : profiles) {
                    dataSource.deleteVpnProfile(vpnProfile);
                }
            }
            dataSource.close();
            UserInterface.showOKAlert(getActivity(), "You have not given permission to connect to vpn. A vpn connection is needed to use ShareG.", true, null);

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the four callbacks with the application, so state events, payment notices,
        // history restarts and network changes reach this instance. Only the network listener is
        // removed again, in onDestroy.
        sharegApplication = ((ShareGApplication) getActivity().getApplication());
        sharegApplication.setOnShareGStateChanged(onShareGStateChanged);
        sharegApplication.setOnShareGNotificationRecieved(onShareGNotificationRecieved);
        sharegApplication.setHistoryStartAgain(historyStartAgainListener);
        sharegApplication.setOnNetworkStateChange(onNetworkStateChange);
        if (getActivity() != null) {
            getActivity().startService(new Intent(getActivity(), SocketNotificationService.class));
        }

        // Minimums from the session's current rates: 200 MB at the per-MB rate over 1024, and 10
        // minutes at the per-minute rate over 60, each plus 0.49.
        minimun_cost = UserInterface.round((200 * (thisSession.getCostPerMb() / 1024)) + 0.49, 2);
        minimun_cost_time = UserInterface.round((thisSession.getCostPerMin() * 10 / 60) + 0.49, 2);
        minimun_cost_time = UserInterface.round(((thisSession.getCostPerMin()) / 60) * 10 + .49, 2);


        connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi info used by the 2G check and by updateAnswers is fetched here once.
        mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);


        displayLocationSettingsRequest(getActivity());

    }


    @Override
    public void onResume() {
        super.onResume();

        startDataMonitorService();

        // Runs 20 ms after resume. When the preferences mark a session as not stopped, its page is
        // brought back, the VPN helper is asked to update its state, homeVisible is set and
        // swiping is kept off. Otherwise swiping is allowed only when SESSION_COUNT is 2.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sharegApplication != null && sharegApplication.getVpnOperationHelper() != null
                        && prefs.getBoolean("session_notstoped", false)) {
                    String sessionType = prefs.getString(Constants.SESSION_TYPE, "");
                    if (sessionType.equals("time")) {
                        mPager.setCurrentItem(timePosition);
                    } else {
                        mPager.setCurrentItem(dataPosition);
                    }

                    sharegApplication.getVpnOperationHelper().updateState();
                    ShareGApplication.homeVisible = true;
                    disableViewpagerScrolling();
                    Log.d("InOnResume", "disablef");
                } else {
                    if (prefs.getInt(Constants.SESSION_COUNT, 0) == 2) {
                        enableViewpagerScrolling();
                    } else {
                        disableViewpagerScrolling();
                    }
                    Log.d("InOnResume", "enable" + prefs.getInt(Constants.SESSION_COUNT, 0));
                }
            }
        }, 20);


        // A new receiver is registered on every resume and unregistered in onPause. Errors from
        // either call are printed.
        connectionReciever = new NetworkStateReceiver();

        try {
            getActivity().registerReceiver(this.connectionReciever, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {

            e.printStackTrace();
        }


        // Status is refreshed on resume only when no session is running. Both listeners are then
        // set to the idle state whether or not a session runs.
        if (thisSession.getSessionId().equals("0")) {
            enableSessionVpnDataBased = true;
            meStatus();
        }

        if (onseekArcTimeChangeListener != null) {
            onseekArcTimeChangeListener.updateUI(true);
        }
        if (onseekArcDataChangeListener != null) {
            onseekArcDataChangeListener.updateUI(true);
        }

    }


    /**
     * Needs DataBasedFragment and TimeBasedFragment to have bound their static arrow views; a null
     * view throws NullPointerException.
     */
    public void disableViewpagerScrolling() {
        MyViewpager.haveScroll = false;
        DataBasedFragment.imgPrevious.setEnabled(false);
        DataBasedFragment.imgNext.setEnabled(false);
        TimeBasedFragment.imgPrevious.setEnabled(false);
        TimeBasedFragment.imgNext.setEnabled(false);
    }


    public void enableViewpagerScrolling() {

        MyViewpager.haveScroll = true;
        DataBasedFragment.imgNext.setEnabled(true);
        TimeBasedFragment.imgPrevious.setEnabled(true);
        DataBasedFragment.imgPrevious.setEnabled(true);
        TimeBasedFragment.imgNext.setEnabled(true);
    }

    /**
     * Copies the current vpn_gateway preference into every stored profile, then asks for VPN
     * consent; a null intent means consent is already in place. With no profile stored it changes
     * nothing before the consent step. The result arrives in onActivityResult with request code 0.
     */
    public void prepareVpnService() {
        VpnProfileDataSource dataSource = new VpnProfileDataSource(activity);
        dataSource.open();

        List<VpnProfile> profiles = dataSource.getAllVpnProfiles();
        if (profiles.size() > 0) {

            for (VpnProfile vpnProfile : profiles) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                Log.d("VPN_GATEWAY", prefs.getString("vpn_gateway", ""));
                vpnProfile.setGateway(prefs.getString("vpn_gateway", ""));
                dataSource.updateVpnProfile(vpnProfile);

                Log.d("Configs", vpnProfile.getName() + " a " + vpnProfile.getGateway() + "  " + vpnProfile.getVpnType() + "  " + vpnProfile.getUsername() + "  " + vpnProfile.getCertificateAlias());
            }
        }
        dataSource.close();

        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            startActivityForResult(intent, 0);
        } else {
            onActivityResult(0, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses any open progress dialog and clears the promo. Of the four callbacks
        // registered in onCreate, only the network listener is removed here.
        Log.d("OnDestroy", "dddfd");
        if (progress != null) {
            progress.dismiss();
        }


        selectedPromo = null;
        sharegApplication.setSelectedPromo(null);
        sharegApplication.getOnNetworkStateChange().remove(onNetworkStateChange);
        super.onDestroy();
    }

    /**
     * Minimum charges, recomputed by onCreate, render, updateSessionVpnDataBased and meStatus, and
     * for time also by connect_disconnect_time, from the current rates.
     */
    public double minimun_cost, minimun_cost_time;

    /**
     * Hides the snack, clears homeVisible, unregisters the network receiver and cancels the
     * tooltip while it is showing. An exception, such as a receiver that was never registered, is
     * printed.
     */
    @Override
    public void onPause() {


        super.onPause();
        UserInterface.dismissSnack();
        ShareGApplication.homeVisible = false;
        try {
            getActivity().unregisterReceiver(this.connectionReciever);
            if (cheatSheet != null && cheatSheet.getView().getWindowVisibility() == View.VISIBLE) {
                cheatSheet.cancel();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Starts or stops a launch-offer session. It passes when no session runs, or when the running
     * one still has its launch offer. The flow mirrors connect_disconnect_data, but the texts are
     * chosen by Constants.isChines and the start dialog shows every price as free. The OK button
     * of the plan-left dialog leaves the limit as it is.
     */
    public void startLaunchOfferSession() {

        if (!thisSession.getSessionId().equals("0") && !thisSession.isLaunchOfferAvailable()) {
            UserInterface.showSnack(getActivity().getResources().getString(R.string.you_already_have_a_running_session), false, root_layout, "", null);
        } else {
            if (ConnectionUtils.isConnectedToInternet(getActivity())) {
                if (sharegApplication.getVpnOperationHelper() != null) {

                    if (thisSession.getMaxDataLimit() > 0.0 || thisSession.isLaunchOfferAvailable()) {

                        if (!thisSession.isLaunchOfferAvailable() && dataPlanLeft > 0 && thisSession.getMaxDataLimit() > dataPlanLeft) {

                            UserInterface.showOkCancelAlert(getActivity(), "Info", "Your data plan has only " + dataPlanLeft + " MBs left. Set " + dataPlanLeft + " as limit?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {


                                }
                            }, null);
                            return;
                        }

                        if (sharegApplication.getVpnOperationHelper().getState() != null && sharegApplication.getVpnOperationHelper().getState() != VpnStateService.State.DISABLED) {

                            // Remaining allowance is the limit minus the consumed label, in Mbs
                            // for data or Mins otherwise. Above 1024 it is divided by 1024 and
                            // given as Gbs or Hours.
                            String usedUpString = "";
                            Double usedUp;
                            if (thisSession.getSessionType().equals("data")) {
                                usedUp = thisSession.getMaxDataLimit() - Double.parseDouble(mbs_purchased.getText().toString().trim());
                                usedUpString = UserInterface.round(usedUp, 3) + " Mbs";
                                if (usedUp > 1 * 1024) {
                                    usedUpString = UserInterface.round(usedUp / 1024, 3) + " Gbs";
                                }
                            } else {
                                usedUp = thisSession.getMaxDataLimit() - Double.parseDouble(mbs_purchased.getText().toString().trim());
                                usedUpString = UserInterface.round(usedUp, 3) + " Mins";
                                if (usedUp > 1 * 1024) {
                                    usedUpString = UserInterface.round(usedUp / 1024, 3) + " Hours";
                                }
                            }

                            // As in the data path, more than 1 unit consumed gets the
                            // confirmation, or a warning during a launch offer, and one unit or
                            // less gets the courtesy alert. Every OK handler stops the VPN, passes
                            // thisSession through operate and sets isStopClicked.
                            if (UserInterface.round(Double.parseDouble(mbs_purchased.getText().toString().trim()), 3) > 1) {

                                String title = "";
                                String message = "";
                                boolean set = false;
                                if (Constants.isChines) {

                                    if (thisSession.isLaunchOfferAvailable()) {
                                        message = "如果您取消，您将丢失剩余的 \n" + usedUpString + "空间";
                                        title = "警告";
                                        set = true;
                                    } else {
                                        title = " 确认";
                                        message = "您确定要结束会话吗？";
                                    }

                                } else {
                                    title = "Confirmation";
                                    message = "Are you sure you want to \n end the session?";

                                    if (thisSession.isLaunchOfferAvailable()) {
                                        title = "Warning";
                                        message = "You will lose the remaining free \n" + usedUpString + " if you cancel.";
                                        set = true;
                                    }
                                }


                                AlertDialog.getInstance(title, message, "", "", set, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.dismiss();
                                        sharegApplication.getVpnOperationHelper().stopVPN();
                                        sharegApplication.getVpnOperationHelper().operate(thisSession, getActivity());
                                        isStopClicked = true;
                                    }
                                }).show(getChildFragmentManager(), null);

                            } else {
                                String title = "";
                                String message = "";
                                boolean msgSet = false;

                                if (Constants.isChines) {

                                    title = "友情提示";
                                    message = "您只消费了很少的流量。\n确认要停止使用吗？";

                                    if (thisSession.isLaunchOfferAvailable()) {
                                        message = "如果您取消，您将丢失剩余的 \n" + usedUpString + "空间";
                                        title = "警告";
                                        msgSet = true;
                                    }
                                } else {
                                    title = "Courtesy Alert";
                                    message = "You have consumed very little data.\nAre you sure you want to end the Session?";

                                    if (thisSession.isLaunchOfferAvailable()) {
                                        message = "You will lose the remaining free \n" + usedUpString + " if you cancel.";
                                        title = "Warning";
                                        msgSet = true;
                                    }
                                }

                                AlertDialog.getInstance(title, message, "", "", msgSet, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.dismiss();
                                        sharegApplication.getVpnOperationHelper().stopVPN();
                                        sharegApplication.getVpnOperationHelper().operate(thisSession, getActivity());
                                        isStopClicked = true;
                                    }
                                }).show(getChildFragmentManager(), null);
                            }
                        } else {

                            TelephonyManager mTelephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                            int networkType = mTelephonyManager.getNetworkType();

                            if (getNetworkType(networkType).equalsIgnoreCase("2g") && !mWifi.isConnected()) {
                                UserInterface.showSnack("2G network not suppported.", false, root_layout, "", null);
                            } else {
                                String title = "";
                                String message = "";
                                String cost = "";
                                String freeCost = "";


                                // Every price line of the start dialog reads free. A null session
                                // type leaves the title and message empty.
                                if (thisSession.getSessionType() != null) {
                                    if (thisSession.getSessionType().equals("data")) {
                                        title = getActivity().getResources().getString(R.string.confirmation);
                                        message = getActivity().getResources().getString(R.string.max_data_limit) + " : " + thisSession.getMaxDataLimit() + " MB";
                                        cost = getActivity().getResources().getString(R.string.cost) + "/GB : " + getActivity().getResources().getString(R.string.free);
                                        freeCost = getActivity().getResources().getString(R.string.service_charge_per_session) + " : " + getActivity().getResources().getString(R.string.free);

                                    } else {
                                        title = getActivity().getResources().getString(R.string.confirmation);
                                        message = getActivity().getResources().getString(R.string.max_time_limit) + " : " + thisSession.getMaxDataLimit() + " Min";
                                        cost = getActivity().getResources().getString(R.string.cost) + "/Hour : " + getActivity().getResources().getString(R.string.free);
                                        freeCost = getActivity().getResources().getString(R.string.service_charge_per_session) + " : " + getActivity().getResources().getString(R.string.free);
                                    }
                                }

                                AlertDialog.getInstance(title, message, cost, freeCost, false, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        AlertDialog.dismiss();
                                        prepareVpnService();
                                        updateAnswers("launch-offer");
                                    }
                                }).show(getChildFragmentManager(), null);
                            }
                        }
                    } else {
                        UserInterface.showSnack(getActivity().getResources().getString(R.string.please_rotate_the_dialer), false, root_layout, "", null);
                    }
                }
            } else {
                UserInterface.showSnack(getActivity().getResources().getString(R.string.no_network), true, root_layout, getActivity().getResources().getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkConnection();
                    }
                });
            }
        }
    }


    /**
     * Applies a new limit from the data control and redraws the row. A selected offer locks the
     * offer row, shows the remove icon and puts its price into the per-MB rate. The rate shown
     * follows the current page.
     */
    public void updateCostSession(int value) {
        thisSession.setMaxDataLimit(value);
        text_remove_offer.setVisibility(View.GONE);
        rightArrow.setVisibility(View.VISIBLE);
        layout_offers.setEnabled(true);

        if (selectedOffer != null) {
            layout_offers.setEnabled(false);
            rightArrow.setVisibility(View.GONE);
            text_remove_offer.setVisibility(View.VISIBLE);
            thisSession.setOfferId(selectedOffer.getId());
            thisSession.setCostPerMb(Double.valueOf(selectedOffer.getUnitPrice()));
        }

        if (mPager.getCurrentItem() == dataPosition) {
            text_cost_per_mb.setText("$ " + UserInterface.round(thisSession.getCostPerMb(), 3));
        } else {
            text_cost_per_mb.setText("$ " + UserInterface.round(thisSession.getCostPerMin(), 3));
        }

        if (thisSession.getSessionType() != null) {
            if (thisSession.getSessionType().equals("data")) {
                mbs_purchased.setText("" + UserInterface.round(thisSession.getMbsPurchased(), 3));
            } else {
                if (thisSession.getTotalSessionTime() != null) {
                    mbs_purchased.setText("" + UserInterface.round(Double.parseDouble(thisSession.getTotalSessionTime()), 3));
                }
            }
        }


        // With no session running, the cost shows getSessionCost as it is. A running session shows
        // zero on the other type's page or during a launch offer, and otherwise getSessionCost /
        // 100.
        if (thisSession.getSessionId().equals("0")) {
            cost.setText("$" + UserInterface.round(thisSession.getSessionCost(), 2));
        } else {
            if ((mPager.getCurrentItem() == dataPosition && thisSession.getSessionType().equals("time")) || (mPager.getCurrentItem() == timePosition && thisSession.getSessionType().equals("data"))) {
                cost.setText("$ 0");
            } else {
                if (thisSession.isLaunchOfferAvailable()) {
                    cost.setText("$ 0");
                } else {
                    cost.setText("$" + UserInterface.round((thisSession.getSessionCost() / 100.0), 2));
                }
            }
        }
    }

    /**
     * Redraws the row for the data view: offer state, rate, both minimums, the limit and the
     * consumed amount in MB or GB, and the estimated cost.
     */
    protected void updateSessionVpnDataBased() {
        text_remove_offer.setVisibility(View.GONE);
        rightArrow.setVisibility(View.VISIBLE);
        layout_offers.setEnabled(true);

        if (selectedOffer != null) {
            layout_offers.setEnabled(false);
            rightArrow.setVisibility(View.GONE);
            text_remove_offer.setVisibility(View.VISIBLE);
            thisSession.setOfferId(selectedOffer.getId());
            thisSession.setCostPerMb(Double.valueOf(selectedOffer.getUnitPrice()));
        }

        text_cost_per_mb.setText("$ " + UserInterface.round(thisSession.getCostPerMb(), 3));
        minimun_cost = UserInterface.round((200 * (thisSession.getCostPerMb() / 1024)) + 0.49, 2);
        minimun_cost_time = UserInterface.round((10 * (thisSession.getCostPerMin() / 60)) + 0.49, 2);

        Double dataLimitDouble = thisSession.getMaxDataLimit();

        if (dataLimitDouble < 1024) {
            max_data_limit.setText("" + dataLimitDouble.intValue());
            txtDataLabel.setText(getActivity().getResources().getString(R.string.maxlimit) + "(MB)");
        } else {
            max_data_limit.setText("" + UserInterface.round(dataLimitDouble / 1024, 1));
            txtDataLabel.setText(getActivity().getResources().getString(R.string.maxlimit) + "(GB)");
        }

        if (thisSession.getGbsPurchased() < (1024)) {
            mbs_purchased.setText("" + UserInterface.round(thisSession.getGbsPurchased(), 3));
            txtConsemedIn.setText("( MB )");
        } else {
            mbs_purchased.setText("" + UserInterface.round((thisSession.getGbsPurchased() / 1024.0), 3));
            txtConsemedIn.setText("( GB )");
        }

        if (!thisSession.isLaunchOfferAvailable()) {
            // Estimated cost is the limit in GB times the per-MB rate: 512 MB at a rate of 2.0
            // gives 0.5 × 2.0 = 1.0. With a launch offer it reads $ 0.00.
            cost.setText("$" + UserInterface.round(thisSession.getMaxDataLimit() / 1024.0 * thisSession.getCostPerMb(), 2));
        } else {
            cost.setText("$ 0.00");
        }
    }

    public void updateTimeSession(int value) {

        // Same steps as updateCostSession, for the time control. The new value becomes the
        // session's limit before the row is redrawn.
        thisSession.setMaxDataLimit(value);
        text_remove_offer.setVisibility(View.GONE);
        rightArrow.setVisibility(View.VISIBLE);
        layout_offers.setEnabled(true);

        if (selectedOffer != null) {
            layout_offers.setEnabled(false);
            rightArrow.setVisibility(View.GONE);
            text_remove_offer.setVisibility(View.VISIBLE);
            thisSession.setOfferId(selectedOffer.getId());
            thisSession.setCostPerMb(Double.valueOf(selectedOffer.getUnitPrice()));
        }

        if (mPager.getCurrentItem() == dataPosition) {
            text_cost_per_mb.setText("$ " + UserInterface.round(thisSession.getCostPerMb(), 3));
        } else {
            text_cost_per_mb.setText("$ " + UserInterface.round(thisSession.getCostPerMin(), 3));
        }

        if (thisSession.getSessionType() != null) {
            if (thisSession.getSessionType().equals("data")) {
                mbs_purchased.setText("" + UserInterface.round(thisSession.getMbsPurchased(), 3));
            } else {
                if (thisSession.getTotalSessionTime() != null) {
                    mbs_purchased.setText("" + UserInterface.round(Double.parseDouble(thisSession.getTotalSessionTime()), 3));
                }
            }
        }


        if (thisSession.getSessionId().equals("0")) {
            cost.setText("$" + UserInterface.round(thisSession.getSessionCost(), 2));
        } else {
            if ((mPager.getCurrentItem() == dataPosition && thisSession.getSessionType().equals("time")) || (mPager.getCurrentItem() == timePosition && thisSession.getSessionType().equals("data"))) {
                cost.setText("$ 0");
            } else {
                if (thisSession.isLaunchOfferAvailable()) {
                    cost.setText("$ 0");
                } else {
                    cost.setText("$" + UserInterface.round((thisSession.getSessionCost() / 100.0), 2));

                }
            }
        }

    }

    // Formats a duration given in minutes as "H hr M min" or "M min".
    public static String calculateTime(int minutes) {
        // Integer division and remainder split the minutes: 135 gives "2 hr 15 min", 120 gives "2
        // hr 0 min", and 45 gives "45 min". Zero gives "0 min", and a negative value such as -30
        // stays "-30 min".
        int hours = minutes / 60;
        int reimainingMinutes = minutes % 60;

        if (hours > 0) {
            return hours + " hr " + reimainingMinutes + " min";
        } else {
            return reimainingMinutes + " min";
        }
    }

}
