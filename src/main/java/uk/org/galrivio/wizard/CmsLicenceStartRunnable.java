/*
 * Opens LicenceCheckActivity and then finishes the connect page; it runs 1500 ms after a
 * successful connection with an unlocked address, or 200 ms after Skip.
 */
package uk.org.galrivio.wizard;

import android.content.Intent;

class CmsLicenceStartRunnable implements Runnable {

    final CmsConnectActivity activity;

    CmsLicenceStartRunnable(final CmsConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            final Intent licenceCheckIntent = new Intent(activity.getApplicationContext(), LicenceCheckActivity.class);
            activity.startActivity(licenceCheckIntent);
            activity.finish();
        } catch (NullPointerException e) {

        }
    }

}
