package com.cysato.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.util.SparseArray;

/**
 * Receives push broadcasts and hands them to the PlayPushService while
 * holding a wake lock, so the device stays awake until they are handled.
 */
public class WakeLockReceiver extends BroadcastReceiver {
	
  private static final String EXTRA_WAKE_LOCK_ID="com.cysato.android.wakelockid";

  private static final SparseArray<WakeLock> wakeLocks=new SparseArray<WakeLock>();
  private static int nextWakeLockId=1;

  /**
   * Starts the service for the intent and holds a partial wake lock for up to a minute.
   *
   * @return the started service component, or <code>null</code> if it could not be started.
   */
  public static ComponentName startWakefulService(Context context, Intent intent) {
    ComponentName result=null;

    synchronized (wakeLocks) {
      int id=nextWakeLockId;
      nextWakeLockId++;
      if (nextWakeLockId<=0) {
        nextWakeLockId=1;
      }
      
      intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
      result=context.startService(intent);
      
      if (result==null) {
          result = null;
      }
      else {
        PowerManager pm=(PowerManager)context
                                                      .getSystemService(Context.POWER_SERVICE);
        WakeLock lock=
          pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                          "wake:"+result.flattenToShortString());

        lock.setReferenceCounted(false);
        lock.acquire(60000);
        wakeLocks.put(id, lock);
      }
    }

    return(result);
  }

  /**
   * Releases the wake lock held for the intent.
   *
   * @return <code>false</code> if the intent carries no wake lock id.
   */
  public static boolean completeWakefulIntent(Intent intent) {
    int id=intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);

    if (id==0) {
      return(false);
    }

    synchronized (wakeLocks) {
      WakeLock lock=wakeLocks.get(id);

      if (lock!=null) {
        lock.release();
        wakeLocks.remove(id);
      }
      else {
        Log.w("ExampleChatPlayPushReceiver", "No active wake lock id #"+id);
      }
    }

    return(true);
  }

  @Override
  public void onReceive(Context ctxt, Intent intent) {
	  // start the receive service
	  Intent i = intent.setComponent(new ComponentName(ctxt.getPackageName(), PlayPushService.class.getName()));
	  startWakefulService(ctxt, i);
	  setResultCode(Activity.RESULT_OK);
  }
}
