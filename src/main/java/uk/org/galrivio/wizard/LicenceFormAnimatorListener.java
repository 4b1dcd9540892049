/*
 * Sets the licence form's visibility after its fade ends, so the form fades to transparent before
 * it is removed with GONE or shown again.
 */
package uk.org.galrivio.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class LicenceFormAnimatorListener extends AnimatorListenerAdapter {

    final LicenceCheckActivity activity;
    final int visibility;

    LicenceFormAnimatorListener(final LicenceCheckActivity activity, final int visibility) {
        this.activity = activity;
        this.visibility = visibility;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.formView.setVisibility(visibility);
    }
}
