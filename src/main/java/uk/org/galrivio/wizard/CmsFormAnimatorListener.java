/*
 * Applies the connect form's final visibility once its fade ends, so showProgress can animate the
 * alpha first and only then set GONE or VISIBLE.
 */
package uk.org.galrivio.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class CmsFormAnimatorListener extends AnimatorListenerAdapter {

    final CmsConnectActivity activity;
    final int visibility;

    CmsFormAnimatorListener(final CmsConnectActivity activity, final int visibility) {
        this.activity = activity;
        this.visibility = visibility;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.formView.setVisibility(visibility);
    }

}
