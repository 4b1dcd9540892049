/*
 * Passes each tap on the connect button to CmsConnectActivity.attemptConnect, which ignores it
 * while a connection task is still running.
 */
package uk.org.galrivio.wizard;

import android.view.View;

class CmsConnectClickListener implements View.OnClickListener {

    final CmsConnectActivity activity;

    CmsConnectClickListener(final CmsConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.attemptConnect();
    }
}
