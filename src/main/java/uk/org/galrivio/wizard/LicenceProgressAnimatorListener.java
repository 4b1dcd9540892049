/*
 * Sets the licence page's progress spinner visibility when its fade ends, repeating the value that
 * showProgress already applied before the animation started.
 */
package uk.org.galrivio.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class LicenceProgressAnimatorListener extends AnimatorListenerAdapter {

    final LicenceCheckActivity activity;
    final int visibility;

    LicenceProgressAnimatorListener(final LicenceCheckActivity activity, final int visibility) {
        this.activity = activity;
        this.visibility = visibility;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.progressView.setVisibility(visibility);
    }
}
