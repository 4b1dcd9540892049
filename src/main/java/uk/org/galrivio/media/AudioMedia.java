/*
 * Plays an audio file without a view. markReady resolves the file to a uri, and start creates a
 * MediaPlayer, applies looping and volume, and plays it. With duration 0 the item ends through the
 * completion listener; otherwise the parent start handles timing. Any error, including a file that
 * yields no player, goes through the error listener, which schedules the duration task.
 */
package uk.org.galrivio.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;

public class AudioMedia extends Media {
	public final String mediaType = "Audio";
	protected Uri mediaUri;
	protected MediaPlayer mediaPlayer;
	
	public AudioMedia(Player player, FrameLayout layout) { super(player,layout); }
	public void markReady() {
		super.markReady();
		String uri = options.get("uri");
		File audio = FileManager.getFile(player, uri);
		FileManager mgr = FileManager.getInstance(player);
		// The item is ready only when the manager reports the file available and it exists as a
		// regular file on disk; otherwise mediaUri stays unset.
		if (mgr.isFileAvailable(player,uri) && audio.exists() && audio.isFile()) {
			mediaUri = Uri.parse("file://" + audio.getAbsolutePath());
			setReady(true);
		} else {
			setReady(false);
		}
	}
	@Override
	public void start() {
		// Without a region, a looping audio takes the parent's duration so it runs as long as the
		// parent.
		if (region == null && parent != null && options.getInt("loop", 0) == 1) {
			duration = parent.duration;
		}
		mediaPlayer = MediaPlayer.create(player.getApplicationContext(), mediaUri);
		// A file that can't be prepared gives no player: its error is reported as the player's own.
		if (mediaPlayer == null) {
			// The handler must exist before the error listener posts the delayed duration task to
			// it.
			ensureHandler();
			new AudioErrorListener(this).onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
		mediaPlayer.setOnErrorListener(new AudioErrorListener(this));
		if (duration == 0) {
			mediaPlayer.setOnCompletionListener(new AudioCompletionListener(this));
			startChild();
		} else {
			super.start();
		}
		ensureHandler();
		// Looping is set only when there is a duration, because a looping MediaPlayer never
		// reports completion and an item with duration 0 ends only on completion.
		if (duration > 0 && options.getOrDefault("loop","0").equals("1")) {
			this.mediaPlayer.setLooping(true);
		}
		Float volume = options.getFloat("volume",1.0f);
		mediaPlayer.setVolume(volume, volume);
		mediaPlayer.start();
	}
	@Override
	public void stop() {
		try{
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) { mediaPlayer.stop(); }
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e) { }
		super.stop();
	}
	public boolean isAvailable() { return isReady(); }
	public boolean isPlayable() { return false; }
	public View getView() { return null; }
}
