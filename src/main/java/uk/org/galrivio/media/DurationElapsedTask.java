package uk.org.galrivio.media;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.xmds.TaskExecutor;

class DurationElapsedTask implements Runnable {
    final Media media;

    DurationElapsedTask(Media owner) {
        media = owner;
    }

    @Override
    public void run() {
        try {
            media.durationExpired = true;

            if (media.parent != null) {
                // This is an audioMedia which is a child of some parent Media
                media.parent.nextChild();
            } else {
                // This is a regular media on the region
                if (media.region != null)
                    media.region.transitionOut();
            }
        } catch (NullPointerException ex) {
            // If we null pointer here, then try removing the view we made
            TaskExecutor.submitLog(new LogWriter(media.player.getApplicationContext(), "Media - durationElapsed",
                    "NPE. E = " + ex.getMessage()));
            try {
                // If we have a view and a layout, proceed
                if (media.region != null && media.layout != null && media.getView() != null)
                    media.layout.removeView(media.getView());
            } catch (Exception e) {
                TaskExecutor.submitLog(new LogWriter(media.player.getApplicationContext(), "Media - durationElapsed",
                        "NPE, then unable to remove view. E = " + e.getMessage()));
            }
        } catch (Exception e) {
            TaskExecutor.submitLog(new LogWriter(media.player.getApplicationContext(), "Media - durationElapsed",
                    "Unable to durationElapsed - probably an animation exception. E = " + e.getMessage()));
        }
    }
}
