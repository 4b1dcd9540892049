/*
 * Host callback for the password dialog: OK passes the entered text, Cancel none.
 */
package uk.org.galrivio.player;

import android.app.DialogFragment;

public interface NoticeDialogListener {
    public void onDialogPositiveClick(DialogFragment dialog, String inputText);
    public void onDialogNegativeClick(DialogFragment dialog);
}
