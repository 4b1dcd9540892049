/*
 * Carries when the schedule is next assessed; DisplayManager stores it as lastScheduleCheck.
 */
package uk.org.galrivio.event;

import org.joda.time.LocalDateTime;

public class NextScheduleCheckEvent {
    private LocalDateTime time;

    public NextScheduleCheckEvent(LocalDateTime time) {
        this.time = time;
    }

    public LocalDateTime getTime() {
        return time;
    }
}
