/*
 * Checks the data-usage alarm round trip. Scheduling with false registers a repeating alarm, and
 * firing its pending intent starts the VPN data monitor service. Scheduling again with true leaves
 * no alarm pending.
 */
package co.quadano.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import co.quadano.sdk.vpn.DataMonitorServiceVpnDataBased;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Test
    public void alarmStartsTheDataMonitorWhenItIsNotRunning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        AlarmReceiver.setDataUsageServiceAlarm(app, false);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The shadow AlarmManager reports the alarm just set, and it repeats every fifteen
        // minutes.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());

        // Sending the pending intent delivers the broadcast as a firing alarm would. Idling the
        // main looper lets the receiver run before the started service is read.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataMonitorServiceVpnDataBased.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        AlarmReceiver.setDataUsageServiceAlarm(app, true);
        // With true the alarm is no longer scheduled, so the shadow has no next alarm.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
