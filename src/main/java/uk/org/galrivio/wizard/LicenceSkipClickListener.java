/*
 * Skip closes the licence page at once, without running a check or storing a licence result.
 */
package uk.org.galrivio.wizard;

import android.view.View;

class LicenceSkipClickListener implements View.OnClickListener {

    final LicenceCheckActivity activity;

    LicenceSkipClickListener(final LicenceCheckActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
