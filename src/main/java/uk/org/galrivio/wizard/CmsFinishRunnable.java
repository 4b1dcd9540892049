/*
 * Closes the CMS connect page; CmsConnectTask posts it 1500 ms after a successful connection when
 * the server address is locked.
 */
package uk.org.galrivio.wizard;

class CmsFinishRunnable implements Runnable {

    final CmsConnectActivity activity;

    CmsFinishRunnable(final CmsConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            activity.finish();
        } catch (NullPointerException e) {

        }
    }

}
