package uk.org.galrivio.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Switch the media of one region. Also runs when the region's transition animation ends.
 */
class ControllerStopTask extends AnimatorListenerAdapter implements Runnable {

    final Region controller;

    ControllerStopTask(Region controller) {
        this.controller = controller;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        run();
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
