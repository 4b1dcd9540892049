/*
 * Final step of the delayed boot start: it reloads the settings and launches the Player activity
 * in a fresh task. This happens only if the player is not already active and start-on-boot is
 * still enabled.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.XmdsSettings;

// Responds to the start player alarm set by the ReceiveBootCompletedReceiver and executes a
// startActivity for the designated player
public class StartPlayerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        XmdsSettings.load(PreferenceManager.getDefaultSharedPreferences(context), context);

        // Prevents clearing a running player's task if it came up during the start delay.
        if (!Xibo.isActive()) {

            if (XmdsSettings.isStartOnBoot()) {

                Intent playerIntent = new Intent(context, Player.class);
                playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // CLEAR_TASK with NEW_TASK wipes any existing Player task first, so the launch
                // begins on a clean back stack.
                playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(playerIntent);
            }
        }
    }
}
