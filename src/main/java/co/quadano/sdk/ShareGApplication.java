package co.quadano.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.support.v4.c.ai_2;
import android.telephony.TelephonyManager;

import co.quadano.sdk.pojo.Offer;
import co.quadano.sdk.pojo.PromoResponse;
import co.quadano.sdk.ui.components.HistoryStartAgainListener;
import co.quadano.sdk.ui.components.NoSwipeViewPager;
import co.quadano.sdk.ui.components.PlanBuyListener;
import co.quadano.sdk.utils.OnBillRated;
import co.quadano.sdk.utils.OnNetworkStateChange;
import co.quadano.sdk.utils.OnShareGNotificationRecieved;
import co.quadano.sdk.utils.OnSubmitRating;
import co.quadano.sdk.utils.OnVpnDisconect;
import co.quadano.sdk.vpn.OnShareGStateChanged;
import co.quadano.sdk.vpn.SessionVpnDataBased;
import co.quadano.sdk.vpn.VpnOperationHelper;

import com.d.a.w;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.strongswan.android.logic.StrongSwanApplication;

import socket.io.client.SocketIoClient;

/**
 * The SDK's application: the shared HTTP client and notification socket, and the listeners and
 * selections the screens, the VPN service and the receivers hand to each other. It extends
 * strongSwan's application, which provides the "LocalCertificateStore" KeyStore the VPN setup uses.
 */
public class ShareGApplication extends StrongSwanApplication {

    public static w client = new w();
    /**
     * True while the SDK runs inside the host's popup dialog.
     */
    public static boolean isSDK = false;
    /**
     * True when the app was opened from a "history" notification.
     */
    public static boolean historyFlag = false;
    public static boolean homeVisible = false;
    /**
     * Whether the home screen shows its spinner while it reads "me/status".
     */
    public static boolean statusProgOn = false;

    private SocketIoClient socket;
    private PendingIntent pendingIntent;
    private PendingIntent pendingIntentHistory;
    private ai_2 childFragmentManager;
    private NoSwipeViewPager uiPager;
    private Location location;
    private OnVpnDisconect onVpnDisconect;
    private final List<OnNetworkStateChange> onNetworkStateChange = new ArrayList<>();
    private OnBillRated onBillRated;
    private OnSubmitRating onSubmitRating;
    private OnShareGNotificationRecieved onShareGNotificationRecieved;
    private OnShareGStateChanged onShareGStateChanged;
    private VpnOperationHelper vpnOperationHelper;
    private HistoryStartAgainListener historyStartAgain;
    private final ArrayList<PlanBuyListener> planBuyListener = new ArrayList<>();
    private PromoResponse selectedPromo;
    private Offer selectedOffer;
    private SessionVpnDataBased thisSession;

    @Override
    public void onCreate() {
        super.onCreate();
        socket = new SocketIoClient("https://app.service.example");
    }

    /**
     * The client keeps no response cache (each request is sent afresh), so there is nothing
     * stored under the key to drop.
     */
    public static void clearFromCache(String key) {
    }

    /**
     * The notification socket, not yet connected.
     */
    public SocketIoClient getSocket() {
        return socket;
    }

    /**
     * "mcc", "mnc" and "carrier" (the operator name) of the current network, or null when no
     * network operator is known.
     */
    public Map<String, String> getMncMcc(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager.getNetworkOperator();
        if (operator == null || operator.length() < 4) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        map.put("mcc", operator.substring(0, 3));
        map.put("mnc", operator.substring(3));
        map.put("carrier", telephonyManager.getNetworkOperatorName());
        return map;
    }

    /**
     * Wipes the app's data: every SharedPreferences file (the account, the phone sign-in, the push
     * token), the databases (the VPN profiles) and the cache directory.
     */
    public void clearApplicationData() {
        String[] prefs = new File(getApplicationInfo().dataDir, "shared_prefs").list();
        if (prefs != null) {
            for (String name : prefs) {
                getSharedPreferences(name.replace(".xml", ""), MODE_PRIVATE).edit().clear().commit();
            }
        }
        for (String database : databaseList()) {
            deleteDatabase(database);
        }
        deleteContents(getCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteContents(file);
                file.delete();
            }
        }
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public PendingIntent getPendingIntentHistory() {
        return pendingIntentHistory;
    }

    public void setPendingIntentHistory(PendingIntent pendingIntentHistory) {
        this.pendingIntentHistory = pendingIntentHistory;
    }

    /**
     * The fragment manager that holds R.id.shareg_main_container.
     */
    public ai_2 getChildFragmentManager() {
        return childFragmentManager;
    }

    public void setChildFragmentManager(ai_2 childFragmentManager) {
        this.childFragmentManager = childFragmentManager;
    }

    public NoSwipeViewPager getUIPager() {
        return uiPager;
    }

    public void setUIPager(NoSwipeViewPager uiPager) {
        this.uiPager = uiPager;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public OnVpnDisconect getOnVpnDisconect() {
        return onVpnDisconect;
    }

    public void setOnVpnDisconect(OnVpnDisconect onVpnDisconect) {
        this.onVpnDisconect = onVpnDisconect;
    }

    public List<OnNetworkStateChange> getOnNetworkStateChange() {
        return onNetworkStateChange;
    }

    /**
     * Adds the listener to those told of connectivity changes, once.
     */
    public void setOnNetworkStateChange(OnNetworkStateChange listener) {
        if (!onNetworkStateChange.contains(listener)) {
            onNetworkStateChange.add(listener);
        }
    }

    public OnBillRated getOnBillRated() {
        return onBillRated;
    }

    public void setOnBillRated(OnBillRated onBillRated) {
        this.onBillRated = onBillRated;
    }

    public OnSubmitRating getOnSubmitRating() {
        return onSubmitRating;
    }

    public void setOnSubmitRating(OnSubmitRating onSubmitRating) {
        this.onSubmitRating = onSubmitRating;
    }

    public OnShareGNotificationRecieved getOnShareGNotificationRecieved() {
        return onShareGNotificationRecieved;
    }

    public void setOnShareGNotificationRecieved(OnShareGNotificationRecieved listener) {
        this.onShareGNotificationRecieved = listener;
    }

    public OnShareGStateChanged getOnShareGStateChanged() {
        return onShareGStateChanged;
    }

    public void setOnShareGStateChanged(OnShareGStateChanged onShareGStateChanged) {
        this.onShareGStateChanged = onShareGStateChanged;
    }

    public VpnOperationHelper getVpnOperationHelper() {
        return vpnOperationHelper;
    }

    public void setVpnOperationHelper(VpnOperationHelper vpnOperationHelper) {
        this.vpnOperationHelper = vpnOperationHelper;
    }

    public HistoryStartAgainListener getHistoryStartAgin() {
        return historyStartAgain;
    }

    public void setHistoryStartAgain(HistoryStartAgainListener historyStartAgain) {
        this.historyStartAgain = historyStartAgain;
    }

    /**
     * Told when the data plan is used up.
     */
    public ArrayList<PlanBuyListener> getPlanBuyListener() {
        return planBuyListener;
    }

    public PromoResponse getSelectedPromo() {
        return selectedPromo;
    }

    public void setSelectedPromo(PromoResponse selectedPromo) {
        this.selectedPromo = selectedPromo;
    }

    public Offer getSelectedOffer() {
        return selectedOffer;
    }

    public void setSelectedOffer(Offer selectedOffer) {
        this.selectedOffer = selectedOffer;
    }

    /**
     * The running session; both setters keep the same one.
     */
    public void setThisSession(SessionVpnDataBased thisSession) {
        this.thisSession = thisSession;
    }

    public void setThisSessionVPNDataBased(SessionVpnDataBased thisSession) {
        this.thisSession = thisSession;
    }
}
