/*
 * Sets the progress spinner's visibility when its fade ends, repeating the value that showProgress
 * already applied before the animation started.
 */
package uk.org.galrivio.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class CmsProgressAnimatorListener extends AnimatorListenerAdapter {

    final CmsConnectActivity activity;
    final int visibility;

    CmsProgressAnimatorListener(final CmsConnectActivity activity, final int visibility) {
        this.activity = activity;
        this.visibility = visibility;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.progressView.setVisibility(visibility);
    }
}
