package uk.org.galrivio.alarms;

import de.greenrobot.event.EventBus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.event.HeartBeatEvent;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * One-shot alarm chain: only the active branch re-arms it, so a tick that finds the player
 * inactive ends the chain here.
 */
public class HeartBeatReceiver extends BroadcastReceiver {
 	// 5 minutes default check
    private static int heartBeatInterval = 5 * 60 * 1000;
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Load in our current settings and see if we should be running
        XmdsSettings.load(PreferenceManager.getDefaultSharedPreferences(context), context);

        if (!Xibo.isActive()) {
            if (XmdsSettings.isRestartEnabled()) {
                if (Xibo.getActiveSince() != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    LogWriter log = new LogWriter(context.getApplicationContext(),
                            LogWriter.TYPE_AUDIT, "Heart Beat", "Application not running since " + sdf.format(Xibo.getActiveSince()));
                    TaskExecutor.submitLog(log);
                }
                // The application has died for some reason, bring it back.
                Intent playerIntent = new Intent(context, Player.class);
                // NEW_TASK is needed to start an activity from a receiver. CLEAR_TASK comes after
                // setFlags so it is not overwritten, and it drops any old task.
                playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(playerIntent);
            }
        }
        else {
            // The application is running, post a heart beat and re-arm the next one
            EventBus.getDefault().post(new HeartBeatEvent(heartBeatInterval));
            // The HeartBeatEvent above carries the same 300,000 ms (5 * 60 * 1000) interval used
            // for the next alarm.
            scheduleNextHeartBeat(context);
        }
    }
    // Arms the next heart beat alarm
    public static void scheduleNextHeartBeat(Context context){
        // Request code 0 and the same component give the same PendingIntent each time, so arming
        // again replaces any pending heart beat instead of adding one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, HeartBeatReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + heartBeatInterval, pi);
        } else {
            // From Marshmallow, plain set() alarms are held back in Doze; setAndAllowWhileIdle
            // lets this one through.
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + heartBeatInterval, pi);
        }
    }

    public static int getHeartBeatInterval() {
        return heartBeatInterval;
    }
}
