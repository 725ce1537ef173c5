/*
 * Runs a metered VPN session. It binds to VpnStateService, feeds each tunnel state change into
 * process(), and keeps a server-side session record in step with carrier traffic counted on the
 * device. vpnOperationHelper is handed to the application so other code can attach a session,
 * start it, stop the tunnel or replay the current state. startSession posts the session, and only
 * on success does startVpn launch CharonVpnService with the first stored profile. On CONNECTED a
 * Timer polls usage every 10 seconds, redraws the ongoing notification and posts updateSession; on
 * DISABLED the timer stops and stopSession posts the final figures. The preference keys
 * session_notstoped, session_notstoped_id and session_totaldata_usage mark an unfinished session
 * so sessionStop can close it later.
 */
package co.quadano.sdk.vpn;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.aa;
import android.telephony.TelephonyManager;
import android.util.Log;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.network.CallBackListener;
import co.quadano.sdk.network.NetworkTask;
import co.quadano.sdk.pojo.HistoryResponse;
import co.quadano.sdk.pojo.StartSession;
import co.quadano.sdk.pojo.StopResponse;
import co.quadano.sdk.pojo.UpdateSession;
import co.quadano.sdk.utils.ConnectionUtils;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.utils.GPSTracker;
import co.quadano.sdk.utils.GsonUtils;
import co.quadano.sdk.utils.OnVpnDisconect;
import co.quadano.sdk.utils.ServerError;
import co.quadano.sdk.utils.TrafficSnapshot;

import com.b.a.a.b_2;
import com.b.a.a.n;
import com.d.a.u;
import com.d.a.z;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

/**
 * The service is started rather than bound, since onBind returns null. Other code reaches it
 * through ShareGApplication, which holds its helper and its disconnect callback.
 */
public class DataMonitorServiceVpnDataBased extends Service {
    /**
     * Set to the service itself in onCreate, then replaced by whatever context operate() passes
     * in. Every network task, resource lookup and startVpn call uses it.
     */
    public Context _context;
    private Timer timer;
    /**
     * Period of the usage Timer in ms. It is also the step added to total_time_consumed and
     * sessionUpdateTimeCount on each tick, so elapsed time is counted in whole ticks rather than
     * measured.
     */
    private final long uiUpdateTime = 10000;// update ui every 10 second
    private final long sessionUpdateTime = 60000;// session update interval
    /**
     * Incremented by uiUpdateTime and then reset to 0 within the same doPeriodicTask call, so it
     * never holds more than one tick.
     */
    private long sessionUpdateTimeCount = 0;

    /**
     * Milliseconds of connected time, advanced by 10,000 per tick. total_time_consumed_string
     * holds its h:m:s form, which is passed along when a session stops.
     */
    private long total_time_consumed = 0;
    private String total_time_consumed_string;
    /**
     * Baseline carrier byte count (rx + tx) taken when counting starts. getTotalDataUsage
     * subtracts it, so it must be 0 while the baseline itself is being read.
     */
    private double totalDataUsageSinceBoot = 0;
    /**
     * Bytes used since the baseline, refreshed on every tick. updateSession and stopSession send
     * it as dataConsumed, and it is saved as text under session_totaldata_usage for recovery.
     */
    private double totalDataUsage = 0;

    private ShareGApplication shareGApplication;

    /**
     * Shared by the startSession and stopSession retry loops: reset to 0 on success, raised on
     * each failure. Retries stop once it reaches 5.
     */
    private int retryCount = 0;
    /**
     * Default notification tone; only the end-of-session notification plays it.
     */
    Uri notificationSound = RingtoneManager
            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    /**
     * Formats to at most two decimals with no trailing zeros, e.g. 3.14159 becomes "3.14" and 2.50
     * becomes "2.5". Notification figures and the stop-session cost and data values pass through
     * it.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.##");

    /**
     * True from the first CONNECTED with a session until DISABLED handles it. It keeps repeated
     * CONNECTED events from restarting the counter, and lets DISABLED tell a running session from
     * an idle tunnel.
     */
    private boolean sessionOngoing = false;

    /**
     * The session being metered. operate(), sessionStop and getSessionDetails replace it, and the
     * startSession, updateSession and stopSession replies fill it in place. Many paths dereference
     * it without a null check, so it has to be set before a session starts.
     */
    private SessionVpnDataBased thisSession;

    /**
     * Installed on the application in onCreate. It sends the stop intent only when the current
     * session already has a server id, which startSession sets on success.
     */
    private OnVpnDisconect onVpnDisconect = new OnVpnDisconect() {

        @Override
        public void onStopVpn() {
            Log.d("onConnectedStatus", "OnVpnDisconect");
            if (thisSession.getSessionId() != null) {
                stopVpn();
            }
        }
    };

    /**
     * Set when the bind completes. operate() dereferences it without a check, while updateState
     * falls back on preferences while it is still null.
     */
    private VpnStateService mService;

    /**
     * Last state seen by vpnStateListener and returned by vpnOperationHelper.getState(). It is
     * null until the first state change.
     */
    private VpnStateService.State lastState;

    /**
     * Calls process() before storing lastState, so any getState() made from inside process still
     * returns the previous state.
     */
    final VpnStateService.VpnStateListener vpnStateListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
            Log.d("onConnectedStatus", "vpnStateListener");
            process(mService.getState());
            lastState = mService.getState();
        }
    };

    /**
     * Static, so it outlives one service instance. The listener is registered at most once until
     * onDestroy clears the flag, and a second connection callback will not add a duplicate
     * listener.
     */
    public static boolean isVpnListenerBind = false;

    /**
     * Binding gives this service the VpnStateService instance. onServiceDisconnected only logs, so
     * mService keeps pointing at the old instance.
     */
    final ServiceConnection stateServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("onConnectedStatus", "onServiceConnected");
            mService = ((VpnStateService.LocalBinder) service).getService();
            if (mService != null && !isVpnListenerBind) {
                mService.registerListener(vpnStateListener);
                isVpnListenerBind = true;

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("onConnectedStatus", "onServiceDisconnected");
        }
    };
    /**
     * The service's interface for the rest of the app, handed to ShareGApplication in onCreate.
     * The expected order is operate() with a session, then startVPN(), which posts the session and
     * launches the tunnel only after the server accepts it.
     */
    final VpnOperationHelper vpnOperationHelper = new VpnOperationHelper() {
        @Override
        public void operate(SessionVpnDataBased sessionStarted,
                            Context context) {
            // Adopts the caller's context and session, then replays the current tunnel state, so a
            // session attached while the tunnel is already CONNECTED starts counting at once.
            // mService must already be bound here.
            _context = context;
            Log.d("onConnectedStatus", "operate");
            thisSession = sessionStarted;
            if (mService.getState() != null) {
                Log.d("onConnectedStatus", "operate" + mService.getState());
                process(mService.getState());
            }
        }

        @Override
        public void startVPN() {
            Log.d("onConnectedStatus", "startVPN");
            // Does not touch the tunnel directly: startSession starts the VPN only from its
            // success callback.
            startSession();
        }

        @Override
        public void stopVPN() {
            Log.d("onConnectedStatus", "stopVPN");
            stopVpn();
        }

        @Override
        public VpnStateService.State getState() {
            Log.d("onConnectedStatus", "getState");
            // Returns the cached state, not a fresh query, so the result is null before the first
            // listener callback.
            return lastState;
        }

        @Override
        public void updateState() {
            Log.d("onConnectedStatus", "updateState");
            // Before the bind completes, a saved session_notstoped flag is treated as a live
            // session, and CONNECTED is replayed so metering can resume.
            if (mService != null) {
                if (mService.getState() != null) {
                    Log.d("onConnectedStatus", "updateState");
                    process(mService.getState());
                }
            } else {
                if (prefs.getBoolean("session_notstoped", false)) {
                    process(VpnStateService.State.CONNECTED);
                }
            }
        }

        @Override
        public void sessionStop() {
            Log.d("onConnectedStatus", "sessionStop");
            // Closes a session left open by an earlier run. It builds a session holding only the
            // saved id and restores totalDataUsage from its saved text, e.g. "1.048576E7" parses
            // back to 10,485,760 bytes. Every write that sets session_notstoped to true also
            // writes session_totaldata_usage in the same apply, so the value is present whenever
            // the flag is.
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(DataMonitorServiceVpnDataBased.this);
            Boolean sessionNotstoped = prefs.getBoolean("session_notstoped",
                    false);
            String sessionNotstopedID = prefs.getString("session_notstoped_id",
                    null);
            String sessionTotalDataUsage = prefs.getString(
                    "session_totaldata_usage", null);
            if (sessionNotstoped && sessionNotstopedID != null) {
                thisSession = new SessionVpnDataBased();
                thisSession.setSessionId(sessionNotstopedID);
                totalDataUsage = Double.valueOf(sessionTotalDataUsage);
                stopSession();
            }
        }
    };

    SharedPreferences prefs;

    @Override
    @aa
    public IBinder onBind(Intent intent) {
        // Returns no binder, so clients cannot bind; they reach the service through the helper
        // stored on the application.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("onConnectedStatus", "onCreate");
        // _context and prefs are set before getTotalDataUsage and the helper are used, because
        // both read them. The helper is published before the bind is requested.
        _context = this;
        prefs = PreferenceManager
                .getDefaultSharedPreferences(DataMonitorServiceVpnDataBased.this);
        // The baseline is still 0 here, so this stores the raw carrier total; countData takes a
        // fresh baseline when a session connects.
        totalDataUsageSinceBoot = getTotalDataUsage();
        if (shareGApplication == null) {
            shareGApplication = (ShareGApplication) getApplicationContext();
        }
        shareGApplication.setVpnOperationHelper(vpnOperationHelper);
        isStarted = true;
        // BIND_AUTO_CREATE creates VpnStateService if needed; the state listener is registered
        // later, in onServiceConnected.
        bindService(new Intent(this, VpnStateService.class),
                stateServiceConnection, Service.BIND_AUTO_CREATE);
        shareGApplication.setOnVpnDisconect(onVpnDisconect);
        // Location is sampled once, and only when the home screen object exists. It is stored into
        // HomeVpn.location, while the request bodies below read GPSTracker.location.
        if (HomeVpn.homeVpnApp != null) {
            GPSTracker tracker = new GPSTracker(
                    HomeVpn.homeVpnApp.getActivity());

            if (tracker.getIsGPSTrackingEnabled()) {
                HomeVpn.location = tracker.getLocation();
                Log.d("Locationdata", "" + tracker.getLatitude() + " f");
            }
        }
        TelephonyManager telephonyManager = ((TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE));
        // Cached once: startSession uses this value, while updateSession and stopSession read the
        // network type afresh on each call.
        networkType = telephonyManager.getNetworkType();
    }

    int networkType;

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("onConnectedStatus", "onDestroy");
        // Clearing the static isVpnListenerBind lets the next instance register its own listener.
        // Unbinding is done only when the connection has delivered mService.
        isStarted = false;
        isVpnListenerBind = false;
        // The usage timer goes with its service, so a new service never polls beside it.
        if (timer != null) {
            timer.cancel();
        }
        if (mService != null) {
            unbindService(stateServiceConnection);
        }
    }

    /**
     * Static flag, true between onCreate and onDestroy, so other code can check it without a
     * reference to the service.
     */
    public static boolean isStarted = false;

    /**
     * Resets the data usage baseline and schedules the periodic usage task.
     */
    private void countData() {
        Log.d("onConnectedStatus", "countData");

        // Zeroing first is required: getTotalDataUsage subtracts the baseline, so with 0 it
        // returns the raw carrier total, which becomes the new baseline. E.g. a device total of
        // 500,000,000 bytes here means a later reading of 510,485,760 reports 10,485,760.
        totalDataUsageSinceBoot = 0;

        totalDataUsageSinceBoot = getTotalDataUsage();
        // Any earlier timer is cancelled so only one polling thread exists per session.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Fixed rate with zero delay: the first tick runs at once and later ones every 10 s on the
        // Timer's own thread. doPeriodicTask and everything it calls therefore run off the main
        // thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                doPeriodicTask();
            }
        }, 0, uiUpdateTime);

    }

    /**
     * One tick. It refreshes usage, converts it to megabytes for the session (10,485,760 /
     * 1,048,576 = 10.0), redraws the notification, advances the elapsed time, posts the update and
     * publishes the session to the application. It needs thisSession set, which the CONNECTED
     * branch checks before scheduling.
     */
    private void doPeriodicTask() {
        Log.d("onConnectedStatus", "doPeriodicTask");
        totalDataUsage = getTotalDataUsage();
        thisSession.setGbsPurchased(totalDataUsage / (1024 * 1024));
        showNotification(thisSession);

        sessionUpdateTimeCount = sessionUpdateTimeCount + uiUpdateTime;
        total_time_consumed = total_time_consumed + uiUpdateTime;

        // Elapsed time as h:m:s with no zero padding, e.g. 3,725,000 ms gives 5 s, 2 min and 1 h,
        // so the string is "1:2:5". Hours wrap at 24.
        int seconds = (int) (total_time_consumed / 1000) % 60;
        int minutes = (int) ((total_time_consumed / (1000 * 60)) % 60);
        int hours = (int) ((total_time_consumed / (1000 * 60 * 60)) % 24);
        total_time_consumed_string = hours + ":" + minutes + ":" + seconds;
        // updateSession runs on every tick, so the server hears from the client every 10 s; the
        // counter is cleared straight after.
        updateSession();
        sessionUpdateTimeCount = 0;
        if (shareGApplication != null) {
            shareGApplication.setThisSessionVPNDataBased(thisSession);
        }
    }

    /**
     * Maps a TelephonyManager network type code to the connectionType label sent to the server. A
     * Wi-Fi connection wins over the code. Codes 11, 13 and 15 are reported as "2G", "4G" and "3G"
     * rather than by name, and codes outside 1–15 fall to "Unknown".
     */
    private String getNetworkType(int networkType) {
        String networkTypeS = "Unknown";
        // NETWORK_TYPE_UNKNOWN 0
        // NETWORK_TYPE_GPRS 1
        // NETWORK_TYPE_EDGE 2
        // NETWORK_TYPE_UMTS 3
        // NETWORK_TYPE_CDMA 4
        // NETWORK_TYPE_EVDO_0 5
        // NETWORK_TYPE_EVDO_A 6
        // NETWORK_TYPE_1xRTT 7
        // NETWORK_TYPE_HSDPA 8
        // NETWORK_TYPE_HSUPA 9
        // NETWORK_TYPE_HSPA 10
        // NETWORK_TYPE_IDEN 11
        // NETWORK_TYPE_EVDO_B 12
        // NETWORK_TYPE_LTE 13
        // NETWORK_TYPE_EHRPD 14
        // NETWORK_TYPE_HSPAP 15
        if (ConnectionUtils.isWifiConnected(_context)) {
            networkTypeS = "WIFI";
        } else {
            switch (networkType) {
                case 1:
                    networkTypeS = "GPRS";
                    break;
                case 2:
                    networkTypeS = "EDGE";
                    break;
                case 3:
                    networkTypeS = "UMTS";
                    break;
                case 4:
                    networkTypeS = "CDMA";
                    break;
                case 5:
                    networkTypeS = "EVDO_0";
                    break;
                case 6:
                    networkTypeS = "EVDO_A";
                    break;
                case 7:
                    networkTypeS = "1xRTT";
                    break;
                case 8:
                    networkTypeS = "HSDPA";
                    break;
                case 9:
                    networkTypeS = "HSUPA";
                    break;
                case 10:
                    networkTypeS = "HSPA";
                    break;
                case 11:
                    networkTypeS = "2G";
                    break;
                case 12:
                    networkTypeS = "EVDO_B";
                    break;
                case 13:
                    networkTypeS = "4G";
                    break;
                case 14:
                    networkTypeS = "EHRPD";
                    break;
                case 15:
                    networkTypeS = "3G";
                    break;

                default:
                    networkTypeS = "Unknown";
                    break;
            }
        }

        return networkTypeS;
    }



    /**
     * Re-attaches to the last session the server knows of. It fetches
     * data/session/<last_session_id>, rebuilds thisSession from the reply and, if the server has
     * not marked it stopped, hands it to operate() and relaunches the tunnel. Nothing happens when
     * no id is saved, on an error, or on a 404 status in the body.
     */
    private void getSessionDetails() {
        String session_noti_details_json_string = PreferenceManager
                .getDefaultSharedPreferences(_context).getString(
                        "last_session_id", null);
        Log.d("LastSessionId", session_noti_details_json_string + " f");
        if (session_noti_details_json_string != null) {
            NetworkTask networkTask = new NetworkTask(_context, false, 1);
            networkTask.setCallbackListener(new CallBackListener() {

                @Override
                public void callback(String h, ServerError serverError) {
                    if (_context != null && h != null && serverError == null) {
                        Log.d("onConnectedStatus", h + " f");

                        HistoryResponse session_noti_details = GsonUtils
                                .getInstance().fromJson(h, HistoryResponse.class);

                        if (session_noti_details != null
                                && session_noti_details.getStatus() != 404) {
                            thisSession = new SessionVpnDataBased();
                            thisSession.setTotalSessionTime("0");
                            thisSession.setSessionType(session_noti_details
                                    .getSessionType());
                            thisSession.setLaunchOfferAvailable(session_noti_details
                                    .isLaunchOffer());
                            thisSession.setSessionId(session_noti_details
                                    .getId());
                            thisSession.setCost(session_noti_details
                                    .getTotalSessionCost());
                            // Data sessions get their limit in bytes and keep it in megabytes,
                            // e.g. 1,073,741,824 becomes 1024.0. Time sessions keep the server's
                            // time limit as given.
                            if (thisSession.getSessionType().equals(
                                    "data")) {
                                thisSession
                                        .setMaxDataLimit(session_noti_details
                                                .getDataLimit()
                                                / (1024 * 1024));
                            } else {
                                thisSession
                                        .setMaxDataLimit(session_noti_details
                                                .getTimeLimit());
                            }
                            if (!session_noti_details.getIsStop()) {
                                Log.d("onConnectedStatus", "not stopped yet");
                                // operate() runs before startVpn so the session is already in
                                // place when the resulting CONNECTED state reaches process().
                                shareGApplication.getVpnOperationHelper()
                                        .operate(thisSession, _context);
                                startVpn();
                            }
                        }

                    }
                }
            });
            networkTask.execute("data/session/"
                    + session_noti_details_json_string);
        }

    }

    /**
     * Adds carrier receive and transmit bytes from a fresh TrafficSnapshot and subtracts the
     * baseline, giving bytes used since countData ran.
     */
    private double getTotalDataUsage() {
        TrafficSnapshot oldSnap = new TrafficSnapshot(_context);
        double dataUsage = oldSnap.getDevice().getCarrierRx()
                + oldSnap.getDevice().getCarrierTx();
        double usedData = dataUsage - totalDataUsageSinceBoot;
        return usedData;
    }

    /**
     * Stops the periodic data polling.
     */
    private void stopCountData() {
        // The Timer is cancelled, but the field keeps the cancelled instance; countData cancels it
        // again before replacing it, which has no further effect.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Central handler for tunnel states, reached from the listener, operate() and updateState().
     * CONNECTING reports known error states or announces the attempt, CONNECTED starts metering
     * once per session, DISCONNECTING only notifies, and DISABLED ends a running session.
     */
    private void process(VpnStateService.State state) {
        Log.d("onConnectedStatus", "process " + state);
        if (state != null) {
            switch (state) {
                case CONNECTING:
                    Log.d("onConnectedStatus", "Connecting");
                    // A new connection attempt clears the previous end-of-session notification (ID
                    // 1).
                    removeEndSessionNotification();
                    // The error state is checked during CONNECTING. Only these five values lead to
                    // reportVpnError, each with code -2 and a JSON message, so the inner switch
                    // always finds a matching case.
                    if (mService.getErrorState() == VpnStateService.ErrorState.AUTH_FAILED
                            || mService.getErrorState() == VpnStateService.ErrorState.GENERIC_ERROR
                            || mService.getErrorState() == VpnStateService.ErrorState.LOOKUP_FAILED
                            || mService.getErrorState() == VpnStateService.ErrorState.PEER_AUTH_FAILED
                            || mService.getErrorState() == VpnStateService.ErrorState.UNREACHABLE) {
                        switch (mService.getErrorState()) {
                            case AUTH_FAILED:
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("message",
                                            "VPN authentication failed");
                                    // reportVpnError also sends the stop intent through stopVpn
                                    // after notifying listeners.
                                    reportVpnError(new ServerError(-2,
                                            jsonObject.toString()));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case PEER_AUTH_FAILED:
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("message",
                                            "VPN peer authentication failed");
                                    reportVpnError(new ServerError(-2,
                                            jsonObject.toString()));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case LOOKUP_FAILED:
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("message",
                                            "VPN lookup failed");
                                    reportVpnError(new ServerError(-2,
                                            jsonObject.toString()));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case UNREACHABLE:
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("message", "VPN unreachable");
                                    reportVpnError(new ServerError(-2,
                                            jsonObject.toString()));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;

                            case GENERIC_ERROR:
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("message",
                                            "VPN connection error");
                                    reportVpnError(new ServerError(-2,
                                            jsonObject.toString()));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }

                    } else {
                        // Without one of the five errors, listeners only learn that a connection
                        // is in progress.
                        if (shareGApplication.getOnShareGStateChanged() != null)
                            shareGApplication.getOnShareGStateChanged()
                                    .onConnecting();
                    }
                    break;
                case CONNECTED:
                    Log.d("onConnectedStatus", "Connected");
                    // sessionOngoing makes this run once per session. Without it, each repeated
                    // CONNECTED would reset the baseline and restart the timer, losing the usage
                    // counted so far.
                    if (thisSession != null && !sessionOngoing) {

                        sessionOngoing = true;
                        countData();

                        Log.d("onConnectedStatus", "Connected" + sessionOngoing);
                    }
                    // Listeners hear about the connection only once a session exists; otherwise
                    // this state is just logged.
                    if (shareGApplication.getOnShareGStateChanged() != null
                            && thisSession != null) {
                        Log.d("onConnectedStatus", "onConnected");

                        shareGApplication.getOnShareGStateChanged()
                                .onConnected(thisSession);

                    } else {
                        Log.d("onConnectedStatus", "call getSessionDetails");
                    }
                    break;
                case DISCONNECTING:
                    Log.d("onConnectedStatus", "Disconnecting");
                    if (shareGApplication.getOnShareGStateChanged() != null) {
                        shareGApplication.getOnShareGStateChanged()
                                .onDisconnecting();
                    }
                    break;

                case DISABLED:
                    Log.d("onConnectedStatus", "Disabled");
                    // A session is stopped only if it has an id other than "0" and metering had
                    // started. The cached history is dropped first so it is fetched anew. Both
                    // branches clear the application's current session afterwards.
                    if (thisSession != null && !thisSession.getSessionId().equals("0") && sessionOngoing) {
                        ShareGApplication.clearFromCache("history");
                        sessionOngoing = false;
                        removeSessionNotification();
                        // The timer is cancelled before stopSession, so the usage sent is the last
                        // polled value, not one still changing.
                        stopCountData();
                        stopSession();
                    } else {
                        Log.d("onConnectedStatus", "have sessionid");
                        if (shareGApplication.getOnShareGStateChanged() != null) {
                            shareGApplication.getOnShareGStateChanged()
                                    .onDisabled();
                        }
                    }

                    shareGApplication.setThisSession(null);
                    break;
            }

        }
    }

    /**
     * Delivers the error, then a disabled notice, then sends the stop intent. Each listener call
     * is skipped when no listener is set.
     */
    private void reportVpnError(ServerError errorCode) {
        Log.d("onConnectedStatus", "reportVpnError");
        if (shareGApplication.getOnShareGStateChanged() != null)
            shareGApplication.getOnShareGStateChanged().onError(errorCode);

        if (shareGApplication.getOnShareGStateChanged() != null)
            shareGApplication.getOnShareGStateChanged().onDisabled();
        stopVpn();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showNotification(SessionVpnDataBased semData) {
        Log.d("testing...", "1");
        if (shareGApplication != null
                && shareGApplication.getOnShareGStateChanged() != null) {

            shareGApplication.getOnShareGStateChanged().updateUI(thisSession);
        }

        Log.d("testing...", "2");
        try {
            Log.d("testing...", "3");
            String notificationText = "";
            // Data sessions show used/limit in MB, switching to GB above 1024, e.g. 1536 MB shows
            // as "1.5GB". The cost is the session cost divided by 100 with a "$" prefix (250 gives
            // "$2.5"), or a free label when the launch offer applies.
            if (thisSession.getSessionType().equals("data")) {
                String dataUsage = decimalFormat.format(semData
                        .getGbsPurchased()) + "MB";
                if (semData.getGbsPurchased() > 1024) {
                    dataUsage = decimalFormat.format(semData
                            .getGbsPurchased() / 1024) + "GB";
                }
                String totalData = decimalFormat.format(semData
                        .getMaxDataLimit()) + "MB";
                if (semData.getMaxDataLimit() > 1024) {
                    totalData = decimalFormat.format(semData
                            .getMaxDataLimit() / 1024) + "GB";
                }
                String price = "";
                if (!semData.isLaunchOfferAvailable()) {
                    price = "$"
                            + decimalFormat.format(semData.getSessionCost() / 100);
                }
                else
                {
                    if(Constants.isChines)
                        price = "免费";
                    else
                        price = "Free";
                }
                notificationText = "Data Usage : " + dataUsage + "/"
                        + totalData + ", Cost :" + price;
                if (Constants.isChines) {
                    notificationText = "数据使用 : " + dataUsage + "/"
                            + totalData + ", 成本 :" + price;
                }
            } else {
                Log.d("testing...", "4");
                // Time sessions read the used time as text. Above 60 it is divided by 60 and shown
                // in hours, so "90" becomes "1.5 Hr" while "45" stays "45 min". The cost adds the
                // service charge (0 when absent) to the session cost, both divided by 100.
                String totalDataUsage = "0.0";
                if (semData.getTotalSessionTime() == null) {
                    totalDataUsage = "0.0";
                } else {
                    totalDataUsage = decimalFormat.format(Double.parseDouble(semData.getTotalSessionTime()));
                }
                if (Double.parseDouble(totalDataUsage) > 60) {
                    Log.d("testing...", "5");
                    totalDataUsage = decimalFormat.format(Double.parseDouble(totalDataUsage) / 60) + " Hr";
                } else {
                    Log.d("testing...", "6");
                    totalDataUsage = totalDataUsage + " min";
                }
                String totalData = "";

                String cost="";
                if(semData.getServiceCharge()!=null)
                {
                    cost=semData.getServiceCharge();
                }
                else
                {
                    cost="0";
                }
                // The limit text comes from HomeVpn.calculateTime, with the limit truncated to an
                // int.
                totalData=HomeVpn.calculateTime(((int)semData.getMaxDataLimit()));
                notificationText = _context.getResources().getString(R.string.time_usage) + ": " + totalDataUsage + "/"
                        + totalData + " " + _context.getResources().getString(R.string.cost) + " :$"
                        + (semData.isLaunchOfferAvailable() ? " " + _context.getResources().getString(R.string.free) : decimalFormat.format(semData.getSessionCost() / 100 + Double.parseDouble(cost)/100));
            }
            Log.d("testing...", "7");

            // Progress is a whole percentage of the limit, e.g. 250 MB of 1000 MB gives 25. For
            // time sessions the used time replaces megabytes, e.g. 30 of 120 gives 25.
            int progress = (int) ((semData.getGbsPurchased() * 100) / semData.getMaxDataLimit());
            if (semData.getSessionType().equals("time") && semData.getTotalSessionTime() != null) {
                progress = (int) ((Double.parseDouble(semData.getTotalSessionTime()) * 100) / semData.getMaxDataLimit());
            }
            Log.d("testing...", "8");

            // setOngoing keeps the running-session notification from being swiped away; its tap
            // target is the application's pending intent.
            Notification notification = new Notification.Builder(
                    this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(notificationText)
                    .setProgress(100, progress, false)
                    .setSmallIcon(
                            R.drawable.ic_notification_quadano)
                    .setOngoing(true).setContentIntent(((ShareGApplication) this.getApplication()).getPendingIntent()).build();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Log.d("testing...", "9");
            notificationManager.notify(0, notification);
            Log.d("testing...", "10");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * ID 1 is the end-of-session notification posted by showEndSessionNotification.
     */
    public void removeEndSessionNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }
    /**
     * Cancels notification IDs 1000 and 100; startSession calls it so a new session begins without
     * them.
     */
    public void removeFCMNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1000);
        notificationManager.cancel(100);
    }

    /**
     * ID 0 is the ongoing usage notification posted by showNotification.
     */
    public void removeSessionNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showEndSessionNotification(SessionVpnDataBased semData) {

        removeSessionNotification();

        String notificationText = "";
        String dataUsage = decimalFormat.format(semData.getDataCount()) + "MB";
        if (semData.getDataCount() > 1024) {
            dataUsage = decimalFormat.format(semData.getDataCount() / 1024)
                    + "GB";
        }
        // The type test reads thisSession while the figures come from semData; stopSession passes
        // thisSession, so the two agree on that path.
        if (thisSession.getSessionType().equals("data")) {
            notificationText = "Session Ended Data Usage : " + dataUsage
                    + ", Cost :" + "$"
                    + decimalFormat.format(semData.getSessionCost() / 100);
            if (Constants.isChines) {
                notificationText = "会话结束数据使用: " + dataUsage + ", 成本 :" + "$"
                        + decimalFormat.format(semData.getSessionCost() / 100);
            }
        } else {
            // Time sessions: above 60 the value is divided by 60 without the two-decimal format,
            // so 100 gives "1.6666666666666667 Hr" while 90 gives "1.5 Hr". The cost here is also
            // the unformatted quotient.
            String totalTimeUsed = "0.0";
            if (semData.getTotalSessionTime() == null) {
                totalTimeUsed = "0.0";
            } else {
                totalTimeUsed = decimalFormat.format(Double.parseDouble(semData
                        .getTotalSessionTime()));
            }
            if (Double.parseDouble(totalTimeUsed) > 60) {
                totalTimeUsed = Double.parseDouble(totalTimeUsed) / 60 + " Hr";
            } else {
                totalTimeUsed = totalTimeUsed + " min";
            }
            notificationText = _context.getResources().getString(R.string.session_ended_data_usage) + " : " + totalTimeUsed + ", " + _context.getResources().getString(R.string.cost) + " :$"
                    + semData.getSessionCost() / 100;
        }
        Notification notification = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name)).setContentText(notificationText)
                .setProgress(100,100, false)
                .setSound(notificationSound)
                .setSmallIcon(R.drawable.ic_notification_quadano)
                .setContentIntent(((ShareGApplication) this.getApplication()).getPendingIntentHistory())
                .setAutoCancel(true).build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notification);

    }

    /**
     * Posts a new session to data/session. On success it stores the session id for recovery, shows
     * the first notification and launches the tunnel. The body carries the launch-offer flag and
     * the limit: bytes under dataLimit, or the plain limit under timeLimit when preferences say
     * time. It also carries location, connection type, carrier codes and, when set, the offer and
     * promo ids. thisSession must be set first, normally by operate().
     */
    public void startSession() {
        Log.d("onConnectedStatus", "startSession");
        removeEndSessionNotification();
        removeSessionNotification();
        removeFCMNotification();
        JSONObject jsonObject = new JSONObject();
        String sessionType = "data";
        String limit = "dataLimit";
        boolean isLaunchOfferAvailable = thisSession
                .isLaunchOfferAvailable();
        double dataLimit = (double) thisSession.getMaxDataLimitInBytes();
        // The session type comes from preferences, not from thisSession; a missing key means data.
        if (prefs.getString(Constants.SESSION_TYPE, null) != null) {
            if (prefs.getString(Constants.SESSION_TYPE, null).equals("time")) {
                limit = "timeLimit";
                sessionType = "time";
                dataLimit = thisSession.getMaxDataLimit();
            }
        }


        try {
            jsonObject.put("isLaunchOffer", isLaunchOfferAvailable);
            jsonObject.put(limit, "" + dataLimit);
            jsonObject.put("sessionType", sessionType);
            jsonObject.put("isInAppPurchase", true);
            Log.d("NetwrokType", getNetworkType(networkType) + " r");
            JSONObject location = new JSONObject();
            if (GPSTracker.location != null) {
                location.put("lat", GPSTracker.location.getLatitude());
                location.put("long", GPSTracker.location.getLongitude());
            }
            jsonObject.put("location", location);
            jsonObject.put("connectionType", getNetworkType(networkType));
            JSONObject carrier = new JSONObject();
            Map<String, String> params = shareGApplication.getMncMcc(_context);
            if (params != null) {
                carrier.put("mnc", params.get("mnc"));
                carrier.put("mcc", params.get("mcc"));
                carrier.put("carrierName", params.get("carrier"));
            }
            jsonObject.put("carrier", carrier);
            // An offer id is sent only when the offer was made for the same session type.
            if (thisSession.getOfferId() != null && thisSession.getSessionTypeOffer() != null) {
                if (thisSession.getSessionTypeOffer().equals(sessionType)) {
                    jsonObject.put("offerID", thisSession.getOfferId());
                }
            }
            if (thisSession.getPromoId() != null) {
                jsonObject.put("promoID", thisSession.getPromoId());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        u JSON = u
                .a("application/json; charset=utf-8");
        Log.d("ParamPass", "" + jsonObject + " d");
        z
                requestBody = z.create(JSON, jsonObject.toString());

        NetworkTask networkTask = new NetworkTask(_context,
                requestBody, false, 2);

        networkTask.setCallbackListener(new CallBackListener() {

            @Override
            public void callback(String h, ServerError serverError) {
                // Reply fields overwrite the session. The data limit comes back in bytes and is
                // stored in megabytes, e.g. 104,857,600 becomes 100.0.
                if (h != null && serverError == null) {
                    Log.d("Responsefromserver", h + " d");
                    retryCount = 0;
                    StartSession currentSession = GsonUtils
                            .getInstance().fromJson(h, StartSession.class);
                    if (currentSession != null) {
                        thisSession.setTotalSessionTime("0");
                        thisSession.setSessionType(currentSession
                                .getSessionType());
                        thisSession.setLaunchOfferAvailable(currentSession
                                .isLaunchOffer());
                        thisSession.setSessionId(currentSession.getId());
                        thisSession.setCost(currentSession.getTotalSessionCost
                                ());
                        if (thisSession.getSessionType().equals(
                                "data")) {
                            thisSession
                                    .setMaxDataLimit(currentSession.getDataLimit()
                                            / (1024 * 1024));
                        } else {
                            thisSession
                                    .setMaxDataLimit(currentSession
                                            .getTimeLimit());
                        }
                        // These keys are written together before the tunnel starts, so if the
                        // process dies after this point sessionStop still has the id, the flag and
                        // a usage figure. The saved usage is whatever totalDataUsage holds at this
                        // moment.
                        SharedPreferences.Editor editor = PreferenceManager.
                                getDefaultSharedPreferences(
                                        DataMonitorServiceVpnDataBased.this).edit();
                        editor.putString("last_session_id", currentSession.getId());
                        editor.putString("session_notstoped_id", thisSession.getSessionId());
                        editor.putBoolean("session_notstoped", true);
                        editor.putString("session_totaldata_usage", "" + totalDataUsage);
                        editor.apply();

                        showNotification(thisSession);
                        startVpn();
                    }

                } else {
                    // Retry schedule: each failure raises retryCount and, after 2 s on a new
                    // thread, retries while the count is below 5. Failures 1–4 see counts 0–3 and
                    // retry. The fifth failure sees 4, reports the error and raises the count to
                    // 5, which ends the loop. A success resets the count.
                    if (retryCount == 4 && serverError != null) {

                        shareGApplication.getOnShareGStateChanged().onError(
                                serverError);
                    }
                    retryCount++;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {

                                Thread.sleep(2000);
                                if (retryCount < 5) {
                                    startSession();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                }

            }
        });
        networkTask.execute(new String[]{"data/session"});
    }

    /**
     * Only the first stored profile is used; with no profile nothing is started and no error is
     * raised. The profile's id, username and password go to CharonVpnService as intent extras.
     */
    public void startVpn() {
        Log.d("onConnectedStatus", "startVpn");
        VpnProfileDataSource mDataSource = new VpnProfileDataSource(_context);
        mDataSource.open();
        List<VpnProfile> mVpnProfiles = mDataSource.getAllVpnProfiles();
        mDataSource.close();
        if (mVpnProfiles.size() > 0) {
            Log.d("onConnectedStatus", "startVpn " + mVpnProfiles.size());
            VpnProfile mVpnprofile = mVpnProfiles.get(0);
            Intent intent = new Intent(_context,
                    CharonVpnService.class);
            Bundle mBundle = new Bundle();
            mBundle.putLong("_id", mVpnprofile.getId());
            mBundle.putString("username", mVpnprofile.getUsername());
            mBundle.putString("password", mVpnprofile.getPassword());
            intent.putExtras(mBundle);
            _context.startService(intent);
        }
    }

    /**
     * Posts the final usage to data/session/stop/<id>, with isStop as the string "true". On
     * success it clears the unfinished flag, tells listeners, works out the final cost and data,
     * and shows the end notification. On failure it retries like startSession and, once the
     * retries run out, saves the session as unfinished for sessionStop.
     */
    public void stopSession() {
        Log.d("onConnectedStatus", "stopSession");
        final SharedPreferences.Editor ed = PreferenceManager
                .getDefaultSharedPreferences(DataMonitorServiceVpnDataBased.this).
                        edit();
        String sessionType = "data";
        if (prefs.getString(Constants.SESSION_TYPE, null) != null) {
            if (prefs.getString(Constants.SESSION_TYPE, null).equals("time")) {
                sessionType = "time";
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // dataConsumed is the bytes since the baseline as text, e.g. "1.048576E7" for
            // 10,485,760 bytes.
            jsonObject.put("dataConsumed", "" + totalDataUsage);
            jsonObject.put("isStop", "true");
            jsonObject.put("sessionType", sessionType);
            jsonObject.put("isInAppPurchase", true);
            TelephonyManager telephonyManager = ((TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE));
            int networkType = telephonyManager.getNetworkType();
            Log.d("NetwrokType", getNetworkType(networkType) + " r");
            JSONObject location = new JSONObject();
            if (GPSTracker.location != null) {
                location.put("lat", GPSTracker.location.getLatitude());
                location.put("long", GPSTracker.location.getLongitude());
            }
            jsonObject.put("location", location);
            jsonObject.put("connectionType", getNetworkType(networkType));
            JSONObject carrier = new JSONObject();
            Map<String, String> params = shareGApplication.getMncMcc(_context);
            if (params != null) {
                carrier.put("mnc", params.get("mnc"));
                carrier.put("mcc", params.get("mcc"));
                carrier.put("carrierName", params.get("carrier"));
            }
            jsonObject.put("carrier", carrier);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        u JSON = u
                .a("application/json; charset=utf-8");
        Log.d("ParamPass", "" + jsonObject + " d");
        z
                requestBody = z.create(JSON, jsonObject.toString());
        NetworkTask networkTask = new NetworkTask(_context,
                requestBody, false, 2);

        networkTask.setCallbackListener(new CallBackListener() {

            @Override
            public void callback(String h, ServerError serverError) {
                if (h != null && serverError == null) {
                    Log.d("ResponsefromserverStop", h + " d");
                    retryCount = 0;
                    StopResponse stopresponses = GsonUtils
                            .getInstance().fromJson(h.toString(),
                            StopResponse.class);
                    // The flag is set false before listeners run, so updateState stops replaying
                    // CONNECTED from preferences.
                    if (stopresponses != null) {
                        ed.putString("session_notstoped_id", thisSession.getSessionId());
                        ed.putBoolean("session_notstoped", false);
                        ed.apply();
                        if (shareGApplication.getOnShareGStateChanged() != null)
                            shareGApplication.getOnShareGStateChanged()
                                    .onDisconnected(thisSession, stopresponses);
                        // When the charges list has entries, the cost is the first entry's amount
                        // plus its service charge; otherwise it is the total session cost plus the
                        // service charge. A top-level service charge replaces the one taken from
                        // the list. E.g. amount 199 with a top-level charge of 20 gives 219. The
                        // sum is rounded to two decimals through the formatter before parsing.
                        boolean isLaunchoffer = true;
                        double sessionCost = 0;
                        double serviceCharges = 0;
                        if (stopresponses.getCharges() != null) {
                            if (!stopresponses.getCharges().isEmpty()) {
                                sessionCost = stopresponses.getCharges().get(0).getAmount();
                                serviceCharges = stopresponses.getCharges().get(0).getServiceCharge();
                                isLaunchoffer = false;
                            }
                        }
                        if (stopresponses.getServiceCharge() != null) {
                            serviceCharges = stopresponses.getServiceCharge();
                        }
                        thisSession.setSessionType(stopresponses
                                .getSessionType());
                        thisSession.setLaunchOfferAvailable(stopresponses
                                .isLaunchOffer());
                        thisSession.setTotalSessionTime(stopresponses
                                .getTotalSessionTime());
                        if (!isLaunchoffer) {
                            thisSession.setCost(Double.valueOf(decimalFormat.format(sessionCost + serviceCharges)));
                        } else {
                            thisSession.setCost(Double.valueOf(decimalFormat.format(serviceCharges + stopresponses.getTotalSessionCost())));
                        }

                        // Data consumed arrives in bytes and is stored in megabytes at two
                        // decimals, with commas stripped before parsing; 15,728,640 bytes gives
                        // 15.0.
                        thisSession.setDataCount(Double.valueOf((decimalFormat.format(stopresponses.getTotalDataConsumed()
                                / (1024 * 1024))).replace(",", "")));

                        showEndSessionNotification(thisSession);
                        // These two strings and total_time_consumed_string are passed on with the
                        // labels below.
                        String totalDataUsageString = thisSession.getCost() + " $";
                        String totalDUCAmount = thisSession.getGbsPurchased() + " GB";

                        b_2.c()
                                .a(new n(
                                        "Stop session")
                                        .a("Total session cost",
                                                totalDataUsageString)
                                        .a("Total data consumed", totalDUCAmount)
                                        .a("Total session time",
                                                total_time_consumed_string));
                    }
                } else {
                    Log.d("ErrorMessage", serverError.getResponseMessage() + " f");
                    // Same five-attempt schedule as startSession. Once the retries are used up,
                    // the session is saved as unfinished with its usage, so sessionStop can send
                    // the stop later.
                    if (retryCount == 4 && serverError != null) {
                        shareGApplication.getOnShareGStateChanged().onError(serverError);
                    }
                    retryCount++;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                if (retryCount < 5) {
                                    stopSession();
                                } else {
                                    ed.putString("session_notstoped_id", thisSession.getSessionId());
                                    ed.putBoolean("session_notstoped", true);
                                    ed.putString("session_totaldata_usage", "" + totalDataUsage);
                                    ed.apply();

                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                }

            }
        });
        // The id in the path is read when the request is built, so each retry uses the session
        // current at that moment.
        networkTask.execute(new String[]{"data/session/stop/"
                + thisSession.getSessionId()});
    }

    /**
     * Unlike startVpn, the intent carries no profile bundle. onVpnDisconect,
     * vpnOperationHelper.stopVPN and reportVpnError all send their stop request through this call.
     */
    public void stopVpn() {
        Log.d("onConnectedStatus", "stopVpn");
        Intent intent = new Intent(_context,
                CharonVpnService.class);
        _context.startService(intent);
    }

    /**
     * Periodic report to data/session/<id>, sent from each timer tick. Usage is snapshotted into
     * dataUsage so the body and the log show the same figure. On success the server's values
     * replace the local session. If the server has stopped the session, the tunnel is stopped and
     * operate() replays the current tunnel state.
     */
    public void updateSession() {
        Log.d("onConnectedStatus", "updateSession");
        final double dataUsage = totalDataUsage;
        String sessionType = "data";
        // Reassigns the shared prefs field on every tick, to the same default preferences that
        // onCreate uses.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getString(Constants.SESSION_TYPE, null) != null) {
            if (prefs.getString(Constants.SESSION_TYPE, null).equals("time")) {
                sessionType = "time";
            }
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("dataConsumed", "" + dataUsage);
            jsonObject.put("sessionType", sessionType);
            jsonObject.put("isInAppPurchase", true);
            TelephonyManager telephonyManager = ((TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE));
            int networkType = telephonyManager.getNetworkType();
            Log.d("NetwrokType", getNetworkType(networkType) + " r");

            JSONObject location = new JSONObject();
            if (GPSTracker.location != null) {
                location.put("lat", GPSTracker.location.getLatitude());
                location.put("long", GPSTracker.location.getLongitude());
            }
            jsonObject.put("location", location);
            jsonObject.put("connectionType", getNetworkType(networkType));
            JSONObject carrier = new JSONObject();
            Map<String, String> params = shareGApplication.getMncMcc(_context);
            if (params != null) {
                carrier.put("mnc", params.get("mnc"));
                carrier.put("mcc", params.get("mcc"));
                carrier.put("carrierName", params.get("carrier"));
            }
            jsonObject.put("carrier", carrier);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        u JSON = u
                .a("application/json; charset=utf-8");
        Log.d("ParamPass", "" + jsonObject + " d");
        z
                requestBody = z.create(JSON, jsonObject.toString());
        Log.d("ValuesPassed", dataUsage + "  " + sessionType);
        NetworkTask networkTask = new NetworkTask(_context,
                requestBody, false, 3);

        networkTask.setCallbackListener(new CallBackListener() {
            @Override
            public void callback(String h, ServerError serverError) {

                Log.d("Responsefromserver", h + " d");
                if (h != null && serverError == null) {
                    // Saving the markers on each successful update keeps the recovery figure
                    // current. The figure written is the field's value when the reply arrives,
                    // which may be newer than the one sent.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(DataMonitorServiceVpnDataBased.this).edit();
                    editor.putString("session_notstoped_id", thisSession.getSessionId());
                    editor.putBoolean("session_notstoped", true);
                    editor.putString("session_totaldata_usage", "" + totalDataUsage);
                    editor.apply();
                    UpdateSession updateSession = GsonUtils
                            .getInstance().fromJson(h,
                            UpdateSession.class);
                    thisSession.setServiceCharge(updateSession
                            .getServiceCharge());
                    thisSession.setSessionType(updateSession.getSessionType());
                    thisSession.setTotalSessionTime(updateSession
                            .getTotalSessionTime());
                    thisSession.setCost(updateSession
                            .getTotalSessionCost());

                    // The server's consumed bytes replace the locally counted megabytes until the
                    // next tick recomputes them, e.g. 52,428,800 bytes gives 50.0.
                    thisSession.setGbsPurchased(updateSession
                            .getTotalDataConsumed() / (1024 * 1024));
                    if (thisSession.getSessionType().equals(
                            "data")) {
                        thisSession.setMaxDataLimit(updateSession
                                .getDataLimit() / (1024 * 1024));
                    } else {
                        thisSession.setMaxDataLimit(updateSession
                                .getTimeLimit());
                    }

                    // Server-side stop: last_session_id is stored so getSessionDetails can find
                    // the session, and the ongoing notification is removed. stopVPN and operate()
                    // then run in that order.
                    if (updateSession.getIsStop()) {
                        SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(DataMonitorServiceVpnDataBased.this).edit();
                        editor2.putString("last_session_id", updateSession.getId());
                        editor2.apply();
                        removeSessionNotification();
                        vpnOperationHelper.stopVPN();
                        vpnOperationHelper.operate(thisSession, _context);
                    } else {
                        try {
                            double sessionCost = updateSession
                                    .getTotalSessionCost();
                            thisSession.setCost(sessionCost);
                            showNotification(thisSession);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Failures are only logged; there is no retry here, because the next tick
                    // sends a fresh update.
                    Log.d("VPNError", "errorcatch" + serverError.getResponseMessage());
                }

            }
        });
        networkTask.execute(new String[]{"data/session/" + thisSession.getSessionId()});
    }

}
