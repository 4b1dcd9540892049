/*
 * Closes the licence check page; LicenceCheckTask posts it 1500 ms after a licence check succeeds.
 */
package uk.org.galrivio.wizard;

class LicenceFinishRunnable implements Runnable {

    final LicenceCheckActivity activity;

    LicenceFinishRunnable(final LicenceCheckActivity activity) {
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
