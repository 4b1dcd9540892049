package uk.org.galrivio.event;

import org.joda.time.LocalDateTime;

public class HandleWrapper {
    private LocalDateTime handle;

    public HandleWrapper(LocalDateTime handle) {
        this.handle = handle;
    }

    public LocalDateTime getHandle() {
        return handle;
    }
}
