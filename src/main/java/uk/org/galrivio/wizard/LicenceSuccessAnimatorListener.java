/*
 * Shows or hides the licence success message when its fade ends, where true maps to VISIBLE and
 * false to GONE, so a hidden message no longer takes layout space.
 */
package uk.org.galrivio.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class LicenceSuccessAnimatorListener extends AnimatorListenerAdapter {

    final LicenceCheckActivity activity;
    final boolean visible;

    LicenceSuccessAnimatorListener(final LicenceCheckActivity activity, final boolean visible) {
        this.activity = activity;
        this.visible = visible;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.successView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
