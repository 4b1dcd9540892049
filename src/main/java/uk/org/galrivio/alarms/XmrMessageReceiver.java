/*
 * Dispatches the XMR message carried in the "XMR_MESSAGE" extra. Errors go to the error log, and
 * messages on channel "H" only refresh the player's start time through Xibo.markStartTime. Every
 * other message processes itself with the application context.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmr.XmrMessage;

public class XmrMessageReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        XmrMessage xmrMessage = (XmrMessage)intent.getParcelableExtra("XMR_MESSAGE");

        // Broadcasts without the extra are ignored.
        if (xmrMessage != null) {
            // We have received an XMR Message from the service
            if (xmrMessage.isError()) {

                LogWriter log = new LogWriter(context.getApplicationContext(), LogWriter.TYPE_ERROR, "XmrMessageReceiver", xmrMessage.message);
                TaskExecutor.submitLog(log);
            }
            else if (xmrMessage.channel.equalsIgnoreCase("H")) {
                Xibo.markStartTime();
            }
            else {
                xmrMessage.process(context.getApplicationContext());
            }
        }
    }
}
