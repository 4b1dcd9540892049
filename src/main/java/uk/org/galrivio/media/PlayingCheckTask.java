package uk.org.galrivio.media;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.xmds.TaskExecutor;

/**
 * Playing Check Task
 * ------------------
 */
class PlayingCheckTask implements Runnable {
    private final BaseVideoMedia media;

    PlayingCheckTask(BaseVideoMedia media) {
        this.media = media;
    }

    /**
     * Posted by PreparedListener at clip length plus 5 s when duration is 0. It forces
     * durationTask if the item has not expired by then, for example when no completion callback
     * arrived.
     */
    @Override
    public void run() {
        // We have waited 5 seconds longer than we need, so ensure that the current item gets cleared.
        // Force it.
        if (!media.isDurationExpired()) {
            media.player.runOnUiThread(media.durationTask);
            TaskExecutor.submitLog(new LogWriter(media.player.getApplicationContext(), LogWriter.TYPE_ERROR, media.tag, "Video - PlayingCheck. We should have expired by now, force expiring."));
        }
    }
}
