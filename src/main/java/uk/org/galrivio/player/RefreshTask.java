/*
 * Timer task that posts the dialog's update runnable to the UI thread while the dialog is
 * undismissed and has a status source, ignoring a null activity during teardown.
 */
package uk.org.galrivio.player;

import java.util.TimerTask;

class RefreshTask extends TimerTask {

    final InfoScreenDialog dialog;

    RefreshTask(InfoScreenDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try
        {
            if (!dialog.dismissed && dialog.infoScreen != null)
                dialog.getActivity().runOnUiThread(dialog.updateTask);
        }
        catch (NullPointerException ex)
        {
            // Its dismissed might have fired in between
        }
    }
}
