/*
 * An event carrying one text result, set by the constructor.
 */
package uk.org.galrivio.event;

public class SuCheckResultEvent {
    public String text;

    public SuCheckResultEvent(String text) {
        this.text = text;
    }
}
