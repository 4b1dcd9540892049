package uk.org.galrivio.xmds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.event.NothingToDownloadEvent;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.MemoryReport;
import uk.org.galrivio.player.StringResourceIds;
import uk.org.galrivio.update.UpdateDispatcher;
import uk.org.galrivio.xmdsclient.XmdsClient;

/**
 * Runs one collection per intent on the IntentService worker thread. Blocking here, such as the
 * sleep in cycleWifi, delays only this collection and the intents queued behind it.
 */
public class XmdsService extends IntentService {

    private final String logTag = "XmdsService";
    /**
     * Static, so the last toggle time is shared by every instance of this service. It starts as
     * null again when the process restarts.
     */
    private static Date lastWifiToggle = null;

    public XmdsService() {
        super("XmdsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Pool sizes are logged here and again at the end, so growth across one collection shows
        // in the audit log.
        TaskExecutor.submitLog(new LogWriter(getApplicationContext(),
                LogWriter.TYPE_AUDIT,
                "onHandleIntent",
                "XMDS intent received at " + DateTime.now() + ". There are " + AppSettings.httpClient.connectionPool().connectionCount() + " HTTP client connections in the pool and " + AppSettings.httpClient.connectionPool().idleConnectionCount() + " idle."));

        // Read the current preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        XmdsSettings.load(preferences, getApplicationContext());

        // If we aren't configured, then report on that.
        if (!XmdsSettings.isConfigured()) {
            // An unconfigured display stops here. No register, schedule, file, stats or update
            // work is done.
            AppSettings.setRegisterStatus(getString(StringResourceIds.cms_status_config_not_initialised));
            return;
        }

        // Should we toggle Wifi? only if the flag is enabled and we have had x number of failures.
        if (XmdsSettings.isRestartWifiOnConnectionFailure() && AppSettings.getRequestCount() >= getToggleThreshold()) {
            // Toggling is limited to once every three hours inside cycleWifi, so a high request
            // count alone does not cycle the radio on every intent.
            cycleWifi();
        }

        // Check our connectivity first
        if (!AppSettings.isNetworkAvailable(getApplicationContext())) {
            // With no network the collection ends before any XMDS call. Only the status text
            // changes.
            TaskExecutor.submitLog(new LogWriter(getApplicationContext(),
                    LogWriter.TYPE_ERROR,
                    "onHandleIntent",
                    "Network status is disconnected, skipping XMDS check."));
            AppSettings.setRegisterStatus(getString(StringResourceIds.cms_status_connection_not_available));
            return;
        }

        // Then check if we can actually contact the CMS
        if (!XmdsClient.checkXmdsConnection(getApplicationContext())) {
            // The network is up but the CMS cannot be reached. This is treated the same as being
            // offline.
            TaskExecutor.submitLog(new LogWriter(getApplicationContext(),
                    LogWriter.TYPE_ERROR,
                    "onHandleIntent",
                    "Network status is connected, cannot reach XMDS."));
            AppSettings.setRegisterStatus(getString(StringResourceIds.cms_status_connection_not_available));
            return;
        }

        // Try to create a register display object
        DisplayRegister registerDisplay = new DisplayRegister(getApplicationContext());

        // Run the register display on every request
        registerDisplay.register();

        // If our session was validated, then fetch a new schedule
        if (AppSettings.getSessionFlag()) {
            // getSessionFlag is read after register() has run, so the schedule and files are only
            // fetched when this collection's registration left the session validated.
            ScheduleFetcher scheduleFetcher = new ScheduleFetcher(getApplicationContext());
            scheduleFetcher.fetchSchedule();

            // Download our required files if we aren't in the middle of downloading a file already
            // only fetch files if we are within the defined download window.
            if ((FileManager.getPendingCount() <= 0 || (TaskExecutor.getFileTaskCount() == 0)) && XmdsSettings.isInDownloadWindow(getApplicationContext())) {
                RequiredFilesFetcher requiredFilesFetcher = new RequiredFilesFetcher(getApplicationContext());
                requiredFilesFetcher.downloadRequiredFiles();
            }

            // If nothing is pending, then say that there is nothing to download
            if (FileManager.getPendingCount() <= 0) {
                // NothingToDownloadEvent is posted only when nothing is still pending after the
                // download pass above.
                EventBus.getDefault().post(new NothingToDownloadEvent());
            }

            // Carry out the upload of stats & logs to XMDS
            TaskExecutor.submitStatUpload(new StatUploadTask(getApplicationContext()));
            // Stats, logs and the status report are queued on TaskExecutor. This method does not
            // wait for any of them to finish.
            TaskExecutor.submitLogUpload(new LogUploader(getApplicationContext()));

            // Send the status update
            TaskExecutor.submitStatusUpdate(new StatusUpdateTask(getApplicationContext(), MemoryReport.getFullReport(getApplicationContext())));
        } else {
            // Without a validated session both statuses read not active, and no schedule, files or
            // uploads are requested.
            AppSettings.setCmsStatus(getApplicationContext().getString(StringResourceIds.status_cms_not_active));
            AppSettings.setXmdsStatus(getApplicationContext().getString(StringResourceIds.status_cms_not_active));
        }

        // Dispatch any upgrades
        UpdateDispatcher updateDispatcher = new UpdateDispatcher(getApplicationContext());
        // Runs whenever the display is configured and the CMS is reachable, even when the session
        // was not validated.
        updateDispatcher.dispatch();

        TaskExecutor.submitLog(new LogWriter(getApplicationContext(),
                LogWriter.TYPE_AUDIT,
                "onHandleIntent",
                "XMDS intent completed at " + DateTime.now() + ". There are " + AppSettings.httpClient.connectionPool().connectionCount() + " HTTP client connections in the pool and " + AppSettings.httpClient.connectionPool().idleConnectionCount() + " idle."));
    }

    /**
     * Returns the threshold of failures before we toggle wifi
     */
    private int getToggleThreshold() {
        // A fixed value of 10, compared with AppSettings.getRequestCount() using >=.
        return 10;
    }

    /**
     * Toggle Wifi
     */
    private void cycleWifi() {
        try
        {
            // Used only to format the log messages below.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            Date toggleShutoff = new Date();
            // 3 * 3600 * 1000 = 10,800,000 ms, so the shutoff is three hours before now.
            toggleShutoff.setTime(System.currentTimeMillis() - (3 * 3600 * 1000));

            // A null value means there has been no toggle since the process started. Otherwise a
            // toggle at or after the shutoff, within the last three hours, blocks a new one.
            if (lastWifiToggle != null && !lastWifiToggle.before(toggleShutoff)) {
                TaskExecutor.submitLog(new LogWriter(getApplicationContext(),
                        LogWriter.TYPE_ERROR,
                        logTag,
                        "Wifi needs a toggle, but we are within the last toggle time. Count = " + AppSettings.getRequestCount()
                                + ", Last Toggled = " + simpleDateFormat.format(lastWifiToggle)
                                + ", Toggle shutoff = " + simpleDateFormat.format(toggleShutoff)));

                return;
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // If Wifi is turned on then we turn it off and wait 5 seconds
            if (wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
                // The five second sleep blocks the worker thread. It only happens when Wi-Fi was
                // on and has just been switched off.
                Thread.sleep(5000);
            }

            // Turn it back on.
            wifiManager.setWifiEnabled(true);

            // Recorded only after re-enabling returned without an exception, so a failed attempt
            // does not start the three-hour wait.
            lastWifiToggle = new Date();

            TaskExecutor.submitLog(new LogWriter(getApplicationContext(),
                    LogWriter.TYPE_ERROR,
                    logTag,
                    "Wifi toggled. Count = " + AppSettings.getRequestCount()));
        }
        catch (Exception e)
        {
            // Any exception from the Wi-Fi calls or the sleep ends up here and is only logged.
            TaskExecutor.submitLog(new LogWriter(getApplicationContext(),
                    LogWriter.TYPE_ERROR,
                    logTag,
                    "Unable to cycle wifi - " + AppSettings.getRequestCount() + " failed connections."));
        }
    }
}
