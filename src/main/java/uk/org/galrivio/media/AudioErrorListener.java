/*
 * Handles an audio playback failure. It logs the uri and error codes, may flag the file as
 * unsupported, and cancels stat tracking. It then schedules the owner's duration task one second
 * later so the item still ends.
 */
package uk.org.galrivio.media;

import android.media.MediaPlayer;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsSettings;

class AudioErrorListener implements MediaPlayer.OnErrorListener {
	final AudioMedia owner;
	AudioErrorListener(AudioMedia m) {
		owner = m;
	}
	public boolean onError(MediaPlayer player, int what, int extra) {
		try {
			TaskExecutor.submitLog(new LogWriter(owner.player.getApplicationContext(),"Audio","Cannot play audio. Uri=" +owner.mediaUri + ". What=" + what + ". Extra=" + extra + "."));
			// A server-died error never flags the file; other errors flag it only when the
			// blacklist setting is on.
			if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED && XmdsSettings.isBlacklistVideo()) {
				FileManager.getInstance(owner.player).setFlag(owner.options.get("uri"),"Unsupported Audio. What=" + what + ". Extra=" + extra + ".");
			}
			if (owner.statTracker != null) { owner.statTracker.cancel(); }
			owner.handler.postDelayed(owner.durationTask,1000);
		} catch (Exception e) {
			TaskExecutor.submitLog(new LogWriter(owner.player.getApplicationContext(), LogWriter.TYPE_AUDIT, "Audio", "Exception in onError: " + e.getMessage()));
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call its
		// completion listener.
		return true;
	}
}
