package uk.org.galrivio.event;

/**
 * Asks for the media library to be moved from the old storage folder to the new one.
 */
public class FolderMoveEvent {
    private String source;
    private String destination;

    public FolderMoveEvent(String source, String destination) {
        this.source = source;
        this.destination = destination;
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }
}
