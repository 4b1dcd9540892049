package uk.org.galrivio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

/**
 * Password prompt whose result goes to the host activity through NoticeDialogListener.
 */
public class PasswordDialogFragment extends DialogFragment {
    private int requestCode;
    
    // An instance of the containing Activity that implements NoticeDialogListener
    NoticeDialogListener listener;

    /**
     * Stored so the host can tell which prompt answered when the dialog is passed back.
     */
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            listener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 
        
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(LayoutIds.settings_password_dialog, null);
        builder.setView(dialogView);
        
        final EditText settingsField = (EditText) dialogView.findViewById(ViewIds.settings_password);

        builder.setTitle(StringResourceIds.password_text)
        .setCancelable(false)
        // Add action buttons
        .setPositiveButton("OK", new OkClickListener(this, settingsField))
        .setNegativeButton("Cancel", new CancelClickListener(this));

        return builder.create();
    }
}
