/*
 * Button handler for the About dialog that dismisses the dialog it was clicked in, whichever
 * button was pressed.
 */
package uk.org.galrivio.player;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    private final AboutDialogFragment aboutDialogFragment;

    DismissClickListener(AboutDialogFragment aboutDialogFragment) {
        this.aboutDialogFragment = aboutDialogFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
