/*
 * Ends an audio item that has no set duration: when playback completes, it runs the owner's
 * duration task on the UI thread.
 */
package uk.org.galrivio.media;

import android.media.MediaPlayer;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.xmds.TaskExecutor;

class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
	final AudioMedia owner;
	AudioCompletionListener(AudioMedia m) {
		super();
		owner = m;
	}
	public void onCompletion(MediaPlayer mp) {
		try {
			owner.player.runOnUiThread(owner.durationTask);
		} catch (Exception e) {
			// Failures are logged as audit entries and not rethrown.
			TaskExecutor.submitLog(new LogWriter(owner.player.getApplicationContext(), LogWriter.TYPE_AUDIT, "Audio", "Exception in onCompletion: " + e.getMessage()));
		}
	}
}
