package uk.org.galrivio.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Exit one region. Also runs when the region's transition animation ends.
 */
class ControllerResetTask extends AnimatorListenerAdapter implements Runnable {

    final Region controller;

    ControllerResetTask(Region controller) {
        this.controller = controller;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        run();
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
