/*
 * Dismisses the dialog whose button was clicked, whatever the button; it keeps a reference to the
 * InfoScreenDialog it was made for.
 */
package uk.org.galrivio.player;

import android.content.DialogInterface;

class InfoScreenDismissClickListener implements DialogInterface.OnClickListener {
    final InfoScreenDialog dialog;

    InfoScreenDismissClickListener(InfoScreenDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Dismissing runs onDismiss, which stops the refresh timer.
        dialogInterface.dismiss();
    }
}
