/*
 * Registers, at construction, a receiver for the CysatoRemoteConnection.URL_NOTIFICATION action
 * and passes each broadcast's URL extra to the given filter. When the filter accepts, the result
 * is set to OK and an ordered broadcast is aborted before lower-priority receivers get it.
 */
package com.cysato.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class UrlNotificationReceiver {
  private RemoteConnection.NotificationFilter listener;
  private Context context;
  private BroadcastReceiver receiver;
  
  UrlNotificationReceiver(Context c, RemoteConnection.NotificationFilter liste) {
    listener = liste;
    context = c;
    IntentFilter iif = new IntentFilter("CysatoRemoteConnection.URL_NOTIFICATION");
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent in) {
        if(listener != null) {
          if(listener.accept(c, in.getStringExtra("CysatoRemoteConnection.URL"))) {
        	setResultCode(Activity.RESULT_OK);
        	abortBroadcast();
          }
        }
      }
    };
    // From API level 33 the receiver is registered as not exported.
    if (android.os.Build.VERSION.SDK_INT >= 33) c.registerReceiver(receiver, iif, Context.RECEIVER_NOT_EXPORTED);
    else c.registerReceiver(receiver, iif);
  }
  public void unregister() {
    context.unregisterReceiver(receiver);
    // Because the context is cleared here, a second unregister call throws NullPointerException.
    context = null;
  }
}
