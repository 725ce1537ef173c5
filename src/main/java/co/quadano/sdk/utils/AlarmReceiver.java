package co.quadano.sdk.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.quadano.sdk.vpn.DataMonitorServiceVpnDataBased;

/**
 * Keeps the data monitor service running: a repeating alarm brings this receiver, which starts
 * DataMonitorServiceVpnDataBased when it is not running.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DataMonitorServiceVpnDataBased.isStarted) {
            context.startService(new Intent(context, DataMonitorServiceVpnDataBased.class));
        }
    }

    /**
     * Sets the alarm to go off every 15 minutes, or removes it when cancel is true.
     */
    public static void setDataUsageServiceAlarm(Context context, boolean cancel) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (cancel) {
            alarmManager.cancel(pendingIntent);
        } else {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
        }
    }
}
