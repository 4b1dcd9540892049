/*
 * Runs the periodic collection cycle: each alarm posts a CollectNowEvent on the default EventBus
 * and re-arms a one-shot alarm for the next collection. Once scheduleXmdsService has been called
 * the first time, the chain keeps itself going. The interval is read again on every scheduling, so
 * a changed collect interval takes effect from the next cycle.
 */
package uk.org.galrivio.alarms;

import de.greenrobot.event.EventBus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import uk.org.galrivio.event.CollectNowEvent;
import uk.org.galrivio.xmds.XmdsSettings;

public class XmdsServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new CollectNowEvent());
        // A chain of one-shot alarms is used instead of setRepeating, which is inexact from KitKat
        // on.
        scheduleXmdsService(context);
    }

    public static void scheduleXmdsService(Context context) {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, XmdsServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Picks the most exact call per API level; from M, the idle-allowed variant keeps
        // collection running under Doze.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + XmdsSettings.getCollectIntervalMs(), pi);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + XmdsSettings.getCollectIntervalMs(), pi);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + XmdsSettings.getCollectIntervalMs(), pi);
        }
    }
}
