/*
 * Carries a count; DisplayManager answers each one with a status update task.
 */
package uk.org.galrivio.event;

public class HeartBeatEvent {
    public int count;

    public HeartBeatEvent(int count) {
        this.count = count;
    }
}
