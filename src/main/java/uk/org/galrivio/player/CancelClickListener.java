/*
 * Handles the Cancel button of the password dialog by closing the dialog, then telling the
 * fragment's host listener that the user declined.
 */
package uk.org.galrivio.player;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    private final PasswordDialogFragment dialog;

    CancelClickListener(PasswordDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        this.dialog.listener.onDialogNegativeClick(this.dialog);
    }
}
