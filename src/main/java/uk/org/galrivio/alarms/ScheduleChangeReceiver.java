/*
 * Wakes the player at a wall-clock time to re-assess its schedule: scheduleScheduleChange arms an
 * RTC alarm for startTime, and onReceive posts an AssessScheduleEvent when it fires. Every call
 * uses the same request code and target, so a new call replaces any pending alarm rather than
 * adding one.
 */
package uk.org.galrivio.alarms;

import de.greenrobot.event.EventBus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.event.AssessScheduleEvent;

public class ScheduleChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new AssessScheduleEvent());
    }

    public static void scheduleScheduleChange(Context context, LocalDateTime startTime) {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, ScheduleChangeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Uses the most exact call each API level offers; from M, the idle-allowed variant also
        // fires under Doze.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Joda's toDateTime() interprets startTime in the device's default time zone.
            alarmManager.set(AlarmManager.RTC, startTime.toDateTime().getMillis(), pi);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC, startTime.toDateTime().getMillis(), pi);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, startTime.toDateTime().getMillis(), pi);
        }
    }
}
