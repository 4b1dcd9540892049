package uk.org.galrivio.wizard;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import uk.org.galrivio.player.InfoScreenStatus;
import uk.org.galrivio.player.StringResourceIds;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.DisplayRegister;
import uk.org.galrivio.xmds.XmdsSettings;
import uk.org.galrivio.xmdsclient.XmdsClient;

/**
 * Represents an asynchronous login/registration task used to authenticate
 * the user.
 */
public class CmsConnectTask extends AsyncTask<Void, Void, Boolean> {
    final CmsConnectActivity activity;
    private final String serverAddress;
    private final String serverKey;
    private String message;
    private String errorMessage;

    /**
     * Runs on a background thread. The result comes back through onPostExecute on the UI thread.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        return connect(params);
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        showResult(success);
    }

    CmsConnectTask(final CmsConnectActivity activity, String serverAddress, String serverKey) {
        this.activity = activity;
        this.serverAddress = serverAddress;
        this.serverKey = serverKey;
    }

    protected Boolean connect(Void... params) {
        // The previous connecting flag is kept and put back after registration.
        boolean connecting = XmdsSettings.getConnectingFlag();
        XmdsSettings.setConnectingFlag(true);

        // No slash is added, so cms becomes cms/xmds.php?what. On failure the last 3 log messages
        // become the error text.
        if (!XmdsClient.checkXmdsConnection(activity.getApplicationContext(), serverAddress + "/xmds.php?what")) {
            message = activity.getString(StringResourceIds.wizard_error_incorrect_url);
            errorMessage = InfoScreenStatus.getLogMessages(activity.getApplicationContext(), 3);
            XmdsSettings.setConnectingFlag(connecting);
            return false;
        }

        // Needs to take effect before registerDisplay is called
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // Written and applied before register, so registration uses the new address and key.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("serverAddress", serverAddress);
        editor.putString("serverKey", serverKey);
        editor.apply();
        XmdsSettings.load(sharedPreferences, activity.getApplicationContext(), true);

        new DisplayRegister(activity.getApplicationContext()).register();

        // message holds the registration status whether or not a session was started.
        message = AppSettings.getRegisterStatus();

        // If the display was not registered show the registration status
        // in the error text

        if (!AppSettings.getSessionFlag()) {
            errorMessage = message;
        }

        XmdsSettings.setConnectingFlag(connecting);

        // Success means the session flag is set after registration.
        return AppSettings.getSessionFlag();
    }

    protected void showResult(final Boolean success) {
        // Cleared first so a new attempt can start once the results are shown.
        activity.connectTask = null;

        if (success) {
            ((TextView) activity.successView).setText(message);
            activity.errorText.setVisibility(View.INVISIBLE);
        } else {
            activity.errorText.setText(errorMessage);
            activity.errorText.setVisibility(View.VISIBLE);
        }

        activity.showProgress(false, success);

        // We close this activity, once connection has succeeded
        if (success) {
            // A locked URL closes the wizard after 1.5 s. Otherwise the licence page opens after
            // 1.5 s.
            if (XmdsSettings.isUrlLocked()) {
                new Handler().postDelayed(activity.finishRunnable, 1500);
            }
            else {
                // Start the licence checker
                new Handler().postDelayed(activity.licenceRunnable, 1500);
            }
        } else {
            // Place any errors onto the correct fields (and show focus)
            activity.urlField.setError(message);
            // The failure text is either the incorrect URL string or the registration status.
            activity.urlField.requestFocus();
        }
    }

    @Override
    protected void onCancelled() {
        activity.connectTask = null;
        activity.showProgress(false, false);
    }
}
