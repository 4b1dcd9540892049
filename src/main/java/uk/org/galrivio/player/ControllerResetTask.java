package uk.org.galrivio.player;

/**
 * Exit one region.
 */
class ControllerResetTask implements Runnable {

    final Region controller;

    ControllerResetTask(Region controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        try {
            // Any NullPointerException from regionExit is ignored, so stale posted tasks end
            // quietly.
            this.controller.regionExit();
        } catch(NullPointerException e) {
            // The object might have been destroyed already.
        }
    }
}
