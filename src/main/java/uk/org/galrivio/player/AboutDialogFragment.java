package uk.org.galrivio.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import uk.org.galrivio.xmds.AppSettings;

/**
 * Dialog Fragment to show a simple about dialog.
 */
public class AboutDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Construct our dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the inflater and inflate the view.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null parent is used because the dialog supplies the container.
        View view = inflater.inflate(LayoutIds.aboutscreen_dialog,null);

        // Set the title and the view.
        builder
            .setView(view)
            .setTitle(StringResourceIds.about_dialog_heading);

        // Set the version number.
        TextView textevew = (TextView) view.findViewById(ViewIds.aboutscreen_dialog_header);
        // Shown as "<app name> <versionName> R<versionCode>", e.g. version 1.2 with code 12 gives
        // "... 1.2 R12".
        String version = getResources().getString(StringResourceIds.app_name)
                + " " + AppSettings.getVersionName(getActivity()) + " R" + AppSettings.getVersionCode(getActivity());

        textevew.setText(version);

        // Add a close button.
        builder.setNegativeButton("Close", new DismissClickListener(this));

        // Create the Dialog fragment.
        return builder.create();
    }
}
