package uk.org.galrivio.update;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.org.galrivio.database.InstallHistory;
import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.player.PreferenceIds;
import uk.org.galrivio.player.StringResourceIds;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * Service to handle the installation of Update APKs.
 */
public class InstallService extends IntentService {
    /**
     * Also used as the log source name for the audit entries written when an install fails.
     */
    private final String serviceName = "UpdateService";

    public InstallService() {
        super("UpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // apkLocation is the APK path. If it is null or empty, the run ends and the error goes
        // into the status message.
        String apkLocation = intent.getStringExtra("apkLocation");

        StringBuilder sb = new StringBuilder();
        sb.append(XmdsSettings.getUpgradeWindowStatus()).append("\n");
        sb.append(this.getApplicationContext().getString(StringResourceIds.install_service_started)).append("\n");

        try {
            if (apkLocation == null || apkLocation.isEmpty())
                throw new Exception("The Player has not provided an APK file to install.");

            // A path already in InstallHistory is refused, so the service does not install the
            // same file twice.
            if (InstallHistory.isInstalled(this.getApplicationContext(), apkLocation)) {
                throw new Exception("APK already installed");
            }
            else {
                sb.append("Not already installed.");
            }

            // Check if we have permissions to continue
            boolean isSystemApp = getResources().getBoolean(PreferenceIds.is_system_uid);
            // Without the system flag, Shell.SU.available() must return true or nothing is run.
            if (!canInstall(this)) {
                throw new Exception("Not a system application and SuperUser Mode not enabled, cannot continue.");
            }

            // Build a list of commands
            List<String> commands = new ArrayList<>();
            File file = new File(apkLocation);

            if (!file.exists())
                throw new Exception("Provided APK does not exist");

            // Set the file permissions
            String quotedPath = shellQuote(file.getAbsolutePath());
            // Mode 644 makes the file world readable, so the installer, which runs as another
            // user, can read it.
            commands.add("chmod 644 " + quotedPath);

            // Do we have access to ADB Mode?
            if (XmdsSettings.useAdb()) {
                // -r replaces the installed package and -d allows a lower version code. Without
                // the vendor path the command starts with a space, which the shell ignores.
                commands.add((XmdsSettings.needsVendorLibPath() ? "LD_LIBRARY_PATH=/vendor/lib:/system/lib" : "") + " adb install -r -d " + quotedPath);
            }
            else {
                commands.add((XmdsSettings.needsVendorLibPath() ? "LD_LIBRARY_PATH=/vendor/lib:/system/lib" : "") + " pm install -r -d " + quotedPath);
            }

            // Add the update to the installed history
            InstallHistory.record(this.getApplicationContext(), apkLocation);

            // Trigger the install
            sb.append("Installed ").append(file.getName());

            // The path was recorded in history before this point, so it counts as installed
            // whatever the commands below do. System builds run them through Shell.SH.run and others
            // through Shell.SU.run.
            if (isSystemApp) {
                Shell.SH.run(commands.toArray(new String[commands.size()]));
            } else {
                Shell.SU.run(commands.toArray(new String[commands.size()]));
            }
        }
        catch (Exception e) {
            TaskExecutor.submitLog(new LogWriter(this.getApplicationContext(), LogWriter.TYPE_AUDIT, this.serviceName, e.getMessage()));
            sb.append(e.getMessage());
        }

        // Written on every path. On failure the status ends with the exception message.
        XmdsSettings.setStatusMessage(sb.toString());
    }

    /**
     * Can an update be installed here: as a system application, or with su?
     */
    public static boolean canInstall(Context context) {
        return context.getResources().getBoolean(PreferenceIds.is_system_uid) || Shell.SU.available();
    }

    /**
     * Wrap a value in single quotes so the shell treats it as one literal argument.
     */
    private static String shellQuote(String value) {
        // Each ' becomes '\'' so, for example, /sd/it's.apk becomes '/sd/it'\''s.apk'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
