/*
 * Shows or hides the connect success message when its fade ends, where true maps to VISIBLE and
 * false to GONE, so a faded-out message stops taking layout space.
 */
package uk.org.galrivio.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class CmsSuccessAnimatorListener extends AnimatorListenerAdapter {

    final CmsConnectActivity activity;
    final boolean visible;

    CmsSuccessAnimatorListener(final CmsConnectActivity activity, final boolean visible) {
        this.activity = activity;
        this.visible = visible;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.successView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
