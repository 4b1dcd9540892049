/*
 * Skip goes on to the licence check through licenceRunnable after 200 ms, without connecting or
 * saving the values typed into the form.
 */
package uk.org.galrivio.wizard;

import android.os.Handler;
import android.view.View;

class CmsSkipClickListener implements View.OnClickListener {

    final CmsConnectActivity activity;

    CmsSkipClickListener(final CmsConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        new Handler().postDelayed(activity.licenceRunnable, 200);
    }
}
