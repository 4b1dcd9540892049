/*
 * When the boot broadcast arrives, it reloads the stored settings. If start-on-boot is enabled, it
 * arms a one-shot alarm that later broadcasts to StartPlayerReceiver, which does the actual
 * launch.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import uk.org.galrivio.xmds.XmdsSettings;

// Sets the player to start on boot completed if the client settings are configured to do so
public class ReceiveBootCompletedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Loaded before the checks below so isStartOnBoot and getStartDelay reflect the stored
        // preferences.
        XmdsSettings.load(PreferenceManager.getDefaultSharedPreferences(context), context);

        if (XmdsSettings.isStartOnBoot()) {
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, StartPlayerReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The delay is treated as seconds, so 30 fires at elapsedRealtime + 30,000 ms; the
            // WAKEUP type wakes a sleeping device.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + XmdsSettings.getStartDelay() * 1000, pi);
        }
    }

}
