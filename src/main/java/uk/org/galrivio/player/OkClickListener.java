/*
 * Handles the OK button of the password dialog by reading the password field's text at click time
 * and passing it, with the dialog, to the host's positive-click callback.
 */
package uk.org.galrivio.player;

import android.content.DialogInterface;
import android.widget.EditText;

class OkClickListener implements DialogInterface.OnClickListener {
    private final PasswordDialogFragment dialog;
    private final EditText passwordField;

    OkClickListener(PasswordDialogFragment dialog, EditText passwordField) {
        this.dialog = dialog;
        this.passwordField = passwordField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String text = passwordField.getText().toString();

        this.dialog.listener.onDialogPositiveClick(this.dialog, text);
    }
}
