package uk.org.galrivio.wizard;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.player.StringResourceIds;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.LicenceChecker;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * Represents an asynchronous licence check task used to authenticate
 * the user.
 */
public class LicenceCheckTask extends AsyncTask<Void, Void, Boolean> {
    final LicenceCheckActivity activity;
    private final String email;
    private String failureMessage;

    @Override
    protected Boolean doInBackground(Void... params) {
        return connect(params);
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        showResult(success);
    }

    LicenceCheckTask(final LicenceCheckActivity activity, String email) {
        this.activity = activity;
        this.email = email;
    }

    protected Boolean connect(Void... params) {
        boolean result = false;

        // Needs to take effect before the licence check
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext());
        // The email is stored and applied before either licence check runs.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("emailAddress", email);
        editor.apply();
        XmdsSettings.load(sharedPreferences, this.activity.getApplicationContext(), true);

        // A remote exception counts as a failure and falls back to the local check.
        boolean remoteResult;
        try {
            // Perform remote licence check
            remoteResult = LicenceChecker.checkRemoteLicence(this.activity.getApplicationContext());
        } catch (Exception e) {
            TaskExecutor.submitLog(new LogWriter(this.activity.getApplicationContext(), LogWriter.TYPE_ERROR, "LicenceCheck - Remote", e.getMessage()));
            remoteResult = false;
        }

        // The local check runs only when the remote one fails. An exception there leaves the
        // result false.
        if (!remoteResult) {
            // Perform local licence check
            try {
                result = LicenceChecker.checkLocalLicence(this.activity.getApplicationContext());
            } catch (Exception ex) {
                TaskExecutor.submitLog(new LogWriter(this.activity.getApplicationContext(), LogWriter.TYPE_ERROR, "LicenceCheck - Local", ex.getMessage()));
            }
        } else {
            result = remoteResult;
        }

        // Store this result
        AppSettings.setLicensed(this.activity.getApplicationContext(), result);

        // The result is stored either way. The failure text depends on whether the licence type is
        // exactly "trial", which isLicensed reckons from the install date.
        if (!result) {
            AppSettings.isLicensed(this.activity.getApplicationContext());
            // If licence_type is trial show a notice
            if (AppSettings.getLicenceType().equals("trial"))
                failureMessage = this.activity.getString(StringResourceIds.licence_dialog_failed_trial);
            else
                failureMessage = this.activity.getString(StringResourceIds.licence_dialog_failed_post_trial);
        }

        return result;
    }

    protected void showResult(final Boolean success) {
        // Cleared first so another check can start.
        activity.checkTask = null;

        activity.showProgress(false, success);

        // We close this activity, once connection has succeeded
        if (success) {
            // Closes the page 1.5 s after success, so the success message can be seen.
            new Handler().postDelayed(activity.finishRunnable, 1500);
        } else {
            // Place any errors onto the correct fields (and show focus)
            activity.urlField.setError(failureMessage);
            activity.urlField.requestFocus();
        }
    }

    @Override
    protected void onCancelled() {
        activity.checkTask = null;
        activity.showProgress(false, false);
    }
}
