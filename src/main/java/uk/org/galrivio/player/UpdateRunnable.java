/*
 * Runnable that calls stopXmr and then stopWebServer on the display manager, in that order.
 */
package uk.org.galrivio.player;

class UpdateRunnable implements Runnable {
    private final DisplayManager controller;

    UpdateRunnable(DisplayManager controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.stopXmr();
        controller.stopWebServer();
    }
}
