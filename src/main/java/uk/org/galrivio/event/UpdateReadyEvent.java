/*
 * Carries the update's name, which DisplayManager hands InstallService as the apkLocation extra.
 */
package uk.org.galrivio.event;

public class UpdateReadyEvent {
    private String name;

    public UpdateReadyEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
