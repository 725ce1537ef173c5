/*
 * Listens for connectivity broadcasts and tells every listener registered on the application
 * object whether the internet is reachable, but only when that reachability differs from the last
 * value seen. onReceive gets the application lazily, asks ConnectionUtils for reachability and
 * passes a "connected" or "notconnected" tag to notifyUser. It then checks the active network type
 * through getConnectivityStatus and getConnectivityStatusString and posts a Wi-Fi message on the
 * default EventBus. The last tag is kept in a static field, so every receiver instance in the
 * process shares it.
 */
package co.quadano.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.quadano.sdk.ShareGApplication;

import com.eventbus.lib.core.EventBus;
import com.eventbus.lib.core.MessageEvent;

public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Set from the application context on the first onReceive and null until then, so notifyUser
     * can only be called after onReceive has run.
     */
    private ShareGApplication shareGApplication;
    public int TYPE_WIFI = 1;
    public int TYPE_MOBILE = 2;
    public int TYPE_NOT_CONNECTED = 0;
    public static final int  NETWORK_STATUS_NOT_CONNECTED = 0, NETWORK_STAUS_WIFI = 1, NETWORK_STATUS_MOBILE = 2;

    /**
     * "first" matches neither tag, so the first broadcast in the process always reaches the
     * listeners.
     */
    private static String preStatus="first";
    /**
     * With no active network, or with a type other than Wi-Fi or mobile (for example Ethernet),
     * this returns TYPE_NOT_CONNECTED, which is 0.
     */
    public int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * Returns an int. The constants hold the same values as the TYPE_ fields, so the result equals
     * getConnectivityStatus unless those public instance fields are reassigned.
     */
    public int getConnectivityStatusString(Context context) {
        int conn = getConnectivityStatus(context);
        int status = 0;
        if (conn == TYPE_WIFI) {
            status = NETWORK_STAUS_WIFI;
        } else if (conn == TYPE_MOBILE) {
            status = NETWORK_STATUS_MOBILE;
        } else if (conn == TYPE_NOT_CONNECTED) {
            status = NETWORK_STATUS_NOT_CONNECTED;
        }
        return status;
    }

    /**
     * The boolean is passed to the listeners, and the tag is used only for comparison. Example:
     * the tags connected, connected, notconnected give one true callback, then none, then one
     * false callback.
     */
    public void notifyUser(Boolean value,String status){
        if(!preStatus.equals(status)){
            // A null or empty listener list means no callbacks, but preStatus is still updated, so
            // that change is never reported later.
            if(shareGApplication.getOnNetworkStateChange()!=null && shareGApplication.getOnNetworkStateChange().size()>0){
                for (int i=0;i<shareGApplication.getOnNetworkStateChange().size();i++){
                    shareGApplication.getOnNetworkStateChange().get(i).onStateChanged(value);
                }
            }
            preStatus=status;
        }else{
            preStatus = status;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if(shareGApplication==null){
            shareGApplication = (ShareGApplication)context.getApplicationContext();
        }
        boolean status = ConnectionUtils.isConnectedToInternet(context);
        if(status){
            notifyUser(true,"connected");
        }else{
            notifyUser(false,"notconnected");
        }

        // This check runs on every broadcast, whether or not reachability changed, so the Wi-Fi
        // event can be posted many times in a row.
        if ( NetworkStateReceiver.this.getConnectivityStatusString(context) ==
                NetworkStateReceiver.NETWORK_STAUS_WIFI ) {
            EventBus.getDefault().post(new MessageEvent("Network switched to wifi"));
        }
    }
}
