package uk.org.galrivio.xmds;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import uk.org.galrivio.database.LogWriter;

/**
 * IntentService runs each intent on one worker thread, one at a time, so two licence checks never
 * overlap within this service.
 */
public class LicenceService extends IntentService {
    private final String logTag = "LicenceService";

    public LicenceService() {
        super("LicenceService");
    }
    // Service Called after onCreate when received by the intent dispatcher
    @Override
    protected void onHandleIntent(Intent intent) {
        boolean isLicenced = false;

        // Read the current preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Settings must be loaded before the email address is read below; a display with no email
        // address never runs a licence check.
        XmdsSettings.load(preferences, getApplicationContext());

        // If we don't have an email, don't go any further
        if (XmdsSettings.getEmailAddress().isEmpty())
            return;

        // Licence mode 3 skips the checks
        if (AppSettings.getLicenceMode(getApplicationContext()) == 3)
            return;

        // If we are not licenced, a check is due or we aren't currently downloading
        if (!AppSettings.isLicensed(getApplicationContext())
                || AppSettings.isRemoteLicenceCheckDue(getApplicationContext())
                || AppSettings.isLocalLicenceCheckDue(getApplicationContext())
                || !AppSettings.isDownloading()) {

            // This starts from the stored state. If the remote check throws and no remote check is
            // due yet, this stored value is the one that is kept.
            boolean currentlyLicenced = AppSettings.isLicensed(getApplicationContext());

            TaskExecutor.submitLog(new LogWriter(getApplicationContext(), LogWriter.TYPE_AUDIT, logTag, "Calling licence service, currently " + (currentlyLicenced ? "licenced" : "not licenced")));

            // Contact the licence server to check our licence
            try {
                // Remote check
                currentlyLicenced = LicenceChecker.checkRemoteLicence(getApplicationContext());
            } catch (Exception e) {
                TaskExecutor.submitLog(new LogWriter(getApplicationContext(), LogWriter.TYPE_AUDIT, logTag, "Remote Licence failed, e = " + e.getMessage()));

                // If the last remote check isn't that old, then assume we're valid
                // Otherwise mark as unlicenced
                if (AppSettings.isRemoteLicenceCheckDue(getApplicationContext())) {
                    currentlyLicenced = false;
                }
            }

            // Logged before any local check, so the audit trail shows the remote outcome on its
            // own.
            TaskExecutor.submitLog(new LogWriter(getApplicationContext(), LogWriter.TYPE_AUDIT, logTag, (currentlyLicenced ? "licenced" : "not licenced") + " after remote check"));

            // Try to validate against a local file if remote failed
            if (!currentlyLicenced) {
                // The local check only runs when the remote step ended unlicensed, whether it
                // returned false or threw while a remote check was due.
                try {
                    // Local check
                    currentlyLicenced = LicenceChecker.checkLocalLicence(getApplicationContext());
                } catch (Exception e) {
                    TaskExecutor.submitLog(new LogWriter(getApplicationContext(), LogWriter.TYPE_AUDIT, logTag, "Local Licence failed, e = " + e.getMessage()));

                    // Keep the failed result of the remote check
                    if (!AppSettings.isRemoteLicenceCheckDue(getApplicationContext())) {
                        currentlyLicenced = false;
                    }
                }

                TaskExecutor.submitLog(new LogWriter(getApplicationContext(), LogWriter.TYPE_AUDIT, logTag, (currentlyLicenced ? "licenced" : "not licenced") + " after local check"));
            }

            // Set the resulting value
            isLicenced = currentlyLicenced;

            // Claim downloading
            AppSettings.setDownloading();
            // The result is saved and downloading is claimed. The next call then skips every check
            // while the display stays licensed, no check is due and the downloading flag stays
            // set.
            AppSettings.setLicensed(getApplicationContext(), isLicenced);
        }
    }
}
