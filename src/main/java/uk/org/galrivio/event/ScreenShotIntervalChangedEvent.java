/*
 * Carries the new interval; above zero starts periodic screen shots, otherwise cancels them.
 */
package uk.org.galrivio.event;

public class ScreenShotIntervalChangedEvent {
    public final int interval;

    public ScreenShotIntervalChangedEvent(int interval) {
        this.interval = interval;
    }
}
