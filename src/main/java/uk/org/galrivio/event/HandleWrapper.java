package uk.org.galrivio.event;

import org.a.a.t;

public class HandleWrapper {
    private t handle;

    public HandleWrapper(t handle) {
        this.handle = handle;
    }

    public t getHandle() {
        return handle;
    }
}
