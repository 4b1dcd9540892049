/*
 * Restarts the player after an application upgrade: it flags the settings for refresh, queues an
 * audit log entry through TaskExecutor, then launches the Player activity.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsSettings;

public class OnUpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Set before the activity launch, so the flag is already in place when Player starts.
        XmdsSettings.setNeedsRefresh(true);
        LogWriter log = new LogWriter(context.getApplicationContext(), LogWriter.TYPE_AUDIT, "OnUpgradeReceiver - onReceive", "Application Upgraded, restarting.");
        TaskExecutor.submitLog(log);

        Intent playerIntent = new Intent(context, Player.class);
        // NEW_TASK is required to start an activity from a receiver's non-Activity context;
        // SINGLE_TOP reuses a Player already on top instead of stacking another.
        playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        playerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(playerIntent);
    }
}
