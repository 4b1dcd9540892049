/*
 * Carries a command code; DisplayManager looks the command up and submits it to run.
 */
package uk.org.galrivio.event;

public class CommandEvent {
    public String text;

    public CommandEvent(String text) {
        this.text = text;
    }
}
