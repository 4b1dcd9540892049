/*
 * Drives periodic screenshots: startScreenShots arms a repeating elapsed-time alarm, and each
 * firing reaches onReceive, which posts a TakeScreenShotEvent on the default EventBus.
 * cancelScreenShots stops the alarm. Both methods build an identical PendingIntent, so cancel
 * matches the alarm that start set, and a second start replaces the first instead of doubling it.
 */
package uk.org.galrivio.alarms;

import de.greenrobot.event.EventBus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import uk.org.galrivio.event.TakeScreenShotEvent;
import uk.org.galrivio.xmds.XmdsSettings;

public class ScreenShotReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The screen shot alarm triggered.
        // Send an event to make the screenshot call.
        EventBus.getDefault().post(new TakeScreenShotEvent());
    }

    public static void startScreenShots(Context context) {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, ScreenShotReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first shot is due at once; the interval is in minutes, so 15 gives 15 * 60 * 1000 =
        // 900,000 ms between shots.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), XmdsSettings.getScreenShotRequestInterval() * 60 * 1000, pi);
    }

    public static void cancelScreenShots(Context context) {
        // Must match startScreenShots' PendingIntent (same target, request code 0) for cancel to
        // find the alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, ScreenShotReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pi);
    }
}
