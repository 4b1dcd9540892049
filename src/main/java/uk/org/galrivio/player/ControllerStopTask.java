package uk.org.galrivio.player;

/**
 * Switch the media of one region.
 */
class ControllerStopTask implements Runnable {

    final Region controller;

    ControllerStopTask(Region controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        try {
            // Any NullPointerException from switchMedia is ignored, so stale posted tasks end
            // quietly.
            this.controller.switchMedia();
        } catch(NullPointerException e) {
           // The object might have been destroyed already.
        }
    }
}
