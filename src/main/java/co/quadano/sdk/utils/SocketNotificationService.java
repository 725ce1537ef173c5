/*
 * Background service that uses the socket held by ShareGApplication. It registers named listeners
 * in onCreate and removes the same instances in onDestroy. On connect it sends "init" with the
 * stored device id. Each "notification" payload is parsed with Gson into a SocketNotiMainObject.
 * The service then calls the application's VPN-disconnect callback or shows a system notification,
 * and sends back "notification_ack" with the payload's ackID. onBind returns null, so the service
 * can only be started, not bound.
 */
package co.quadano.sdk.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;

import socket.io.client.SocketIoClient;
import socket.io.emitter.EventEmitter;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.pojo.SocketNotiMainObject;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketNotificationService extends Service {

    private static final String TAG = SocketNotificationService.class
            .getSimpleName();
    private SocketIoClient mSocket;
    private Notification notification;
    /**
     * The device's default notification sound, used for every notification this service posts.
     */
    Uri notificationSound = RingtoneManager
            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    /**
     * Static, and reassigned on each onCreate.
     */
    private static SharedPreferences prefs;
    private String mUsername,uniqueID;
    private ShareGApplication shareGApplication;

    ArrayList<String> notiArray = new ArrayList<>();



    /**
     * Runs on each socket connect, including reconnects, so "init" is sent again every time a
     * connection is made.
     */
    private EventEmitter.Listener onEventConnected = new EventEmitter.Listener() {

        @Override
        public void call(Object... args) {
            // No "init" message is sent unless a "unique_id" preference was stored.
            if(uniqueID!=null) {
                JSONObject json = new JSONObject();

                try {
                    json.put("deviceID", uniqueID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mSocket.emit("init", json);
            }
        }
    };

    /**
     * Attached to "init_error". It reads the payload but takes no further action.
     */
    private EventEmitter.Listener onError = new EventEmitter.Listener() {

        @Override
        public void call(Object... args) {
            JSONObject obj = (JSONObject)args[0];

        }
    };

    private EventEmitter.Listener onEventDisConnected = new EventEmitter.Listener() {

        @Override
        public void call(Object... args) {

        }
    };

    private EventEmitter.Listener onNotiAck = new EventEmitter.Listener() {

        @Override
        public void call(Object... args) {
            JSONObject obj = (JSONObject)args[0];
        }
    };

    /**
     * Shared by "connect_error" and "connect_timeout"; neither has any effect.
     */
    private EventEmitter.Listener onConnectError = new EventEmitter.Listener() {

        @Override
        public void call(Object... args) {
        }
    };

    /**
     * Branches on the parsed object. If the outer type is null, nothing is dispatched. An inner
     * type of "VPN_DISCONNECT" calls onStopVpn when that callback is set. Any other non-null inner
     * type shows a notification. A null inner type with outer type "stop_session" does nothing.
     */
    private EventEmitter.Listener onNotification = new EventEmitter.Listener() {

        @Override
        public void call(Object... args) {
            JSONObject obj = (JSONObject)args[0];
            SocketNotiMainObject data = GsonUtils.getInstance().fromJson(obj.toString(),
                    SocketNotiMainObject.class);
            // A payload without "data" is ignored entirely, including the ack.
            if(data.getData()!=null) {



                if (data.getType() != null) {
                    if (data.getData().getType() != null) {
                        if (data.getData().getType()
                                .equals("VPN_DISCONNECT")) {
                            if(shareGApplication.getOnVpnDisconect()!=null){
                                shareGApplication.getOnVpnDisconect().onStopVpn();
                            }
                        } else {
                            showEndSessionNotification(data);
                        }
                    } else if (data.getType()
                            .equals("stop_session")) {

                    }
                }

                // The ack is sent whenever an ackID is present, no matter which branch above ran,
                // including VPN disconnect and stop_session.
                if (data.getData().getAckID() != null) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("ackID",
                                data.getData()
                                        .getAckID());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mSocket.emit("notification_ack", json);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(shareGApplication==null){
            shareGApplication = (ShareGApplication)getApplicationContext();
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The socket belongs to the application object. onDestroy only removes these listeners and
        // does not disconnect it.
        mSocket = ((ShareGApplication) getApplication()).getSocket();
        mSocket.on("connect_error", onConnectError);
        mSocket.on("connect_timeout", onConnectError);
        mSocket.on("connect", onEventConnected);
        mSocket.on("disconnect", onEventDisConnected);
        mSocket.on("notification", onNotification);
        mSocket.on("init_ack",onNotiAck);
        mSocket.on("init_error",onError);
        // Read before connect(): the connect event comes on the socket's own thread and sends it.
        uniqueID = prefs.getString("unique_id",null);
        mSocket.connect();
    }

    @Override
    public void onDestroy() {
        // off() must receive the same listener instances passed to on(), which is why the
        // listeners are kept in fields rather than created inline.
        if (mSocket != null) {
            mSocket.off("connect_error", onConnectError);
            mSocket.off("connect_timeout", onConnectError);
            mSocket.off("connect", onEventConnected);
            mSocket.off("disconnect", onEventDisConnected);
            mSocket.off("notification", onNotification);
            mSocket.off("init_ack", onNotiAck);
            mSocket.off("init_error", onError);
        }
        super.onDestroy();
    }


    /**
     * Uses the fixed id 1, so each new notification replaces the previous one. A tap opens the
     * application's pending intent, and auto-cancel then removes the notification.
     */
    @TargetApi(16)
    public void showEndSessionNotification(SocketNotiMainObject obj) {


        notification = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(obj.getData().getMessage())
                .setSound(notificationSound)
                .setSmallIcon(R.drawable.ic_notification_quadano)
                .setContentIntent(((ShareGApplication)getApplication()).getPendingIntent())
                .setAutoCancel(true).build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notification);
    }


}
