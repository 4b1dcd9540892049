/*
 * Passes each tap on the check button to LicenceCheckActivity.attemptCheck, which does nothing
 * while a check task is still running.
 */
package uk.org.galrivio.wizard;

import android.view.View;

class LicenceCheckClickListener implements View.OnClickListener {

    final LicenceCheckActivity activity;

    LicenceCheckClickListener(final LicenceCheckActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.attemptCheck();
    }
}
