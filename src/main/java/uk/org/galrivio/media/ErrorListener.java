/*
 * Handles a playback error by logging it, flagging the file as unsupported when blacklisting is
 * on, cancelling stat tracking and posting durationTask one second later so the item expires.
 * Returning true marks the error as handled, so MediaPlayer does not go on to call the completion
 * listener.
 */
package uk.org.galrivio.media;

import android.media.MediaPlayer;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * Error Listener.
 * ---------------
 */
class ErrorListener implements MediaPlayer.OnErrorListener {
    private final BaseVideoMedia media;

    ErrorListener(BaseVideoMedia media) {
        this.media = media;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            TaskExecutor.submitLog(new LogWriter(media.player.getApplicationContext(), media.tag, "Cannot display video. Uri=" + media.videoUri + ". What=" + what + ". Extra=" + extra + "."));
            // A dead media server is not a fault in the file itself, so that error never flags the
            // file as unsupported.
            if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                if (XmdsSettings.isBlacklistVideo()) {
                    FileManager.getInstance(media.player).setFlag(media.options.get("uri"), "Unsupported Video. What=" + what + ". Extra=" + extra + ".");
                }
            }

            if (media.statTracker != null)
                media.statTracker.cancel();

            media.handler.postDelayed(media.durationTask, 1000);
        } catch (Exception e) {
            TaskExecutor.submitLog(new LogWriter(media.player.getApplicationContext(), LogWriter.TYPE_AUDIT, media.tag, "Exception in onError: " + e.getMessage()));
        }

        return true;
    }
}
