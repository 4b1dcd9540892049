/*
 * Runnable wrapper that asks the display manager to start the next layout, logging instead of
 * crashing if a NullPointerException escapes that call.
 */
package uk.org.galrivio.player;

import android.util.Log;

class StartNextLayoutRunnable implements Runnable {
    private final DisplayManager controller;

    StartNextLayoutRunnable(DisplayManager controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        try {
            controller.startNextLayout();
        }
        catch (NullPointerException ignored) {
            Log.e("Runnable", "Unable to startNextLayout");
        }
    }
}
