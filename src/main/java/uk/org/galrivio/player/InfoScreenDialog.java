/*
 * Shows the status report and licence message from an InfoScreenStatus and keeps both current
 * while open. onCreateDialog fills the two text views and starts a timer whose RefreshTask posts
 * the shared UpdateTextTask to the UI thread; both tasks read this fragment's package-private
 * fields directly. setInfoScreen has to be called before the dialog is created for text to appear
 * at once.
 */
package uk.org.galrivio.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.xmds.TaskExecutor;

public class InfoScreenDialog extends DialogFragment {

    public final String tag = "InfoScreenDialog";

    /**
     * Read by RefreshTask on the timer thread; once true, no more refreshes are posted.
     */
    boolean dismissed = false;
    /**
     * When null, onCreateDialog leaves both text views blank and RefreshTask posts nothing.
     */
    InfoScreenStatus infoScreen = null;
    TextView statusText = null;
    TextView errorText = null;
    private Timer refreshTimer = null;

    /**
     * A single runnable reused for every refresh.
     */
    Runnable updateTask = new UpdateTextTask(this);

    public void setInfoScreen(InfoScreenStatus infoScreen)
    {
        this.infoScreen = infoScreen;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(LayoutIds.infoscreen_dialog, null);
        builder.setView(view)
                .setTitle(StringResourceIds.infoscreen_dialog_heading);


        try
        {
            // A missing view gives null here, so setText throws and the catch below logs it
            // instead of failing the dialog.
            statusText = (TextView)view.findViewById(ViewIds.infoscreen_text);
            errorText = (TextView)view.findViewById(ViewIds.infoscreen_error_text);

            if (infoScreen != null)
            {
                statusText.setText(infoScreen.getStatus());
                errorText.setText(infoScreen.getLicenceMessage());
            }
        }
        catch (NullPointerException ex)
        {
            // No stat text fields
            TaskExecutor.submitLog(new LogWriter(getActivity().getApplicationContext(), tag, "NullPointer setting up info screen - must be one of the text views"));
        }

        builder.setNegativeButton("Close", new InfoScreenDismissClickListener(this));

        refreshTimer = new Timer();
        // The first run is immediate and later ones follow every 10000 ms on the timer's own
        // thread, so the first refresh repeats the text just set.
        refreshTimer.schedule(new RefreshTask(this), 0, 10000);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Set before the timer is cancelled so a RefreshTask already running skips posting;
        // clearing infoScreen below has the same effect.
        dismissed = true;

        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        infoScreen = null;

        super.onDismiss(dialog);
    }
}
