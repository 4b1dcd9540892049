/*
 * One layout change job; the constructor stamps a random uuid and the receive time that isDone
 * counts from.
 */
package uk.org.galrivio.event;

import java.util.UUID;

import org.joda.time.LocalDateTime;

public class LayoutChangeEvent {
    public LocalDateTime received;
    public String uuid;
    public int layoutId;
    public int duration;
    public boolean downloadRequired = false;
    public String changeMode = "queue";
    /**
     * Raised by DisplayManager when a completed layout's change id equals uuid.
     */
    public int plays;

    public LayoutChangeEvent(int layoutId, int duration, boolean downloadRequired, String changeMode) {
        this.layoutId = layoutId;
        this.duration = duration;
        this.downloadRequired = downloadRequired;
        this.changeMode = changeMode;
        this.uuid = UUID.randomUUID().toString();
        received = LocalDateTime.now();
    }

    /**
     * Zero duration is done after one play; otherwise it is done once now passes received plus
     * duration seconds, so received 10:00:00 with duration 30 is done after 10:00:30.
     */
    public boolean isDone() {
        boolean done = true;

        if (duration == 0) {
            if (plays <= 0) {
                done = false;
            }
        } else {
            try {
                if (!LocalDateTime.now().isAfter(received.plusSeconds(duration))) {
                    done = false;
                }
            } catch (Exception e) {
            }
        }

        return done;
    }
}
