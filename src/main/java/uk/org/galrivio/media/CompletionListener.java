/*
 * Reacts to a video reaching its end. With a fixed duration and loop set to 1, it restarts the
 * clip from the beginning. With duration 0, it expires the item by running durationTask on the UI
 * thread. In any other case it does nothing and leaves the base timer to end the item. Exceptions
 * are logged as audit entries.
 */
package uk.org.galrivio.media;

import android.media.MediaPlayer;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.xmds.TaskExecutor;

/**
 * Completion Listener
 * -------------------
 */
class CompletionListener implements MediaPlayer.OnCompletionListener {
    private final BaseVideoMedia media;

    CompletionListener(BaseVideoMedia media) {
        this.media = media;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            if (media.duration > 0 && media.options.getOrDefault("loop", "0").equals("1")) {
                {
                    if (!mp.isPlaying())
                        mp.start();

                    mp.seekTo(0);
                }
            } else if (media.duration == 0) {
                media.player.runOnUiThread(media.durationTask);
            }
        } catch (Exception e) {
            TaskExecutor.submitLog(new LogWriter(media.player.getApplicationContext(), LogWriter.TYPE_AUDIT, media.tag, "Exception in onCompletion: " + e.getMessage()));
        }
    }
}
