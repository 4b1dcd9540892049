/*
 * Runs on the UI thread and rebuilds the full status report and licence message into the dialog's
 * text views; a status source cleared by dismissal throws a NullPointerException, which is
 * swallowed.
 */
package uk.org.galrivio.player;

class UpdateTextTask implements Runnable {
    final InfoScreenDialog dialog;

    UpdateTextTask(InfoScreenDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try
        {
            if (dialog.statusText != null)
                dialog.statusText.setText(dialog.infoScreen.getStatus());

            if (dialog.errorText != null)
                dialog.errorText.setText(dialog.infoScreen.getLicenceMessage());
        }
        catch (NullPointerException ex)
        {
            // Its dismissed might have fired in between
        }


    }
}
