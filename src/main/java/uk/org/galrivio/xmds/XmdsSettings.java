package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;
import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.command.Command;
import uk.org.galrivio.event.ClearScreenShotRequestEvent;
import uk.org.galrivio.event.ClearStatsAndLogsEvent;
import uk.org.galrivio.event.CollectIntervalChangedEvent;
import uk.org.galrivio.event.FolderMoveEvent;
import uk.org.galrivio.event.ScreenShotIntervalChangedEvent;
import uk.org.galrivio.event.TakeScreenShotEvent;
import uk.org.galrivio.event.XmrAddressChangedEvent;
import uk.org.galrivio.player.StringResourceIds;

/**
 * Process-wide static settings. Readers see whatever the last load or setter stored; nothing is
 * read from preferences on access.
 */
public final class XmdsSettings {
    public static int MODE_HIDE = 0;
    public static int MODE_SHOW = 1;
    public static int MODE_AUTO = 2;
    public static int ACTION_BAR_MODE_INTENT = 3;

    // Internal variables for controlling initialisation
    private static boolean initialised = false;

    // Configurable variables
    private static boolean autoRestart = true;
    private static boolean needsRefresh = false;
    private static boolean connectingFlag = false;
    private static boolean startOnBoot = true;
    private static boolean blacklistVideo = true;
    private static boolean sendCurrentLayoutAsStatusUpdate = false;
    private static boolean screenShotRequested = false;
    private static boolean expireModifiedLayouts = false;
    private static boolean licenceProvidedByCms = false;
    private static boolean installWithAdb = false;
    private static boolean timeSyncFromCms = false;
    private static boolean statsEnabled = true;
    private static boolean useSurfaceVideoView = true;
    private static boolean webCacheEnabled = false;
    private static boolean restartWifiOnConnectionFailure = false;
    private static boolean externalStorageInUse = false;
    private static boolean installWithLoadedLinkLibraries = true;

    // Server config
    private static String serverAddress = "";
    /**
     * Always derived in load from serverAddress and never read from preferences.
     */
    private static String serverUrl = "";
    private static String serverKey = "";
    private static String hardwareKey = "";
    private static String xmdsVersion = "3";
    private static String displayName = null;
    private static String emailAddress = null;
    private static String externalStorageDir = null;
    private static String settingsPassword = "";
    private static String splashScreenReplacement = "";
    private static String screenDimensions = "";
    private static String statusMessage = "";
    private static String versionInstructions = "";
    private static String upgradeWindowStatus = "";
    private static String downloadWindowStatus = "";
    private static String displayMessage = "";
    private static String screenShotIntent = null;
    private static String webViewPluginState = "";
    /**
     * Null until getSettingsHash computes it. load clears it when the URL or either key changes,
     * so the next call recomputes it.
     */
    private static String settingsHash = null;
    private static String xmrNetworkAddress = null;
    private static String updateStartWindow = "00:00";
    private static String updateEndWindow = "00:00";
    private static String downloadStartWindow = "00:00";
    private static String downloadEndWindow = "00:00";
    private static String logLevel = "";
    private static String displayTimeZone = null;

    // Action Bar
    private static String actionBarIntent = "";

    // Integers
    private static int collectIntervalMs = 60000;
    /**
     * Lower bound for collectIntervalMs; load never stores less than this.
     */
    private static int minCollectIntervalMs = 30000;
    private static int orientation = 0;
    private static int startOnBootDelay = 60;
    private static int actionBarMode = 1;
    private static int actionBarDisplayDuration = 30;
    private static int maxLogAge = 10;
    private static int screenShotRequestInterval = 0;
    private static int hardwareAccelerateWebViewMode = 2;
    private static int screenShotSize = 0;
    private static int serverPort = 9696;

    // Commands
    private static ArrayList<Command> commands = null;

    /**
     * Are the settings needed to talk to the CMS configured
     */
    public static boolean isConfigured() {
        // All three values must be non-empty. XmdsService stops before contacting the CMS when any
        // of them is missing.
        return (!Strings.isNullOrEmpty(serverAddress)
                && !Strings.isNullOrEmpty(serverKey)
                && !Strings.isNullOrEmpty(hardwareKey));
    }

    /**
     * This is the non-UI overload. Once any load has run, calls through it change nothing, so
     * services see the values from the last UI-thread load.
     */
    public static void load(SharedPreferences prefs, Context context) {
        load(prefs, context, false);
    }

    /*
     * Load the given settings from the prefs object.
     * Always call this method to load the settings.
     */
    public static synchronized void load(SharedPreferences prefs, Context context, boolean uiThread) {
        // If we have initialised XmdsSettings already, then skip the pre-loading section.
        if (!initialised || uiThread) {
            // Set the initialised flag to true. Any subsequent calls without
            // the ui thread parameter won't update anything
            initialised = true;

            // Hang onto our previous URL, key, and hardwarekey
            String prevUrl = serverUrl;
            // These snapshots must be taken before the reads below, because the change checks
            // compare against them. On the first load they are empty, so a configured display
            // always sets needsRefresh and posts ClearStatsAndLogsEvent.
            String prevKey = serverKey;
            String prevHardwareKey = hardwareKey;
            String prevXmrAddress = xmrNetworkAddress;

            serverAddress = getString(prefs, "serverAddress", "");
            serverUrl = serverAddress + "/xmds.php";
            serverKey = getString(prefs, "serverKey", "");
            hardwareKey = getString(prefs, "hardwareKey", "");
            xmdsVersion = "3";
            // Build.SERIAL is used when no display name is stored or the stored one is empty.
            displayName = getString(prefs, "displayName", Build.SERIAL);
            xmrNetworkAddress = getString(prefs, "xmrNetworkAddress", "");

            // Was anything that affects a CMS relationship changed?
            if (!prevUrl.equals(serverUrl) || !prevKey.equals(serverKey) || !prevHardwareKey.equals(hardwareKey)) {
                // Yes it was
                // Record that we need a refresh so that each activity knows what to do
                needsRefresh = true;

                // Reset the saved hash
                settingsHash = null;

                // Post event
                EventBus.getDefault().post(new ClearStatsAndLogsEvent());
            }

            // XmrAddressChangedEvent is posted whenever the address changes, also when the CMS
            // gives the first one at registration, so that XMR starts with it.
            if (!xmrNetworkAddress.equals(prevXmrAddress))
                EventBus.getDefault().post(new XmrAddressChangedEvent());

            // Was the collection interval changed (we take a minimum of 30s)
            int prevCollectIntervalMs = collectIntervalMs;
            // Preferences hold seconds. For example, the default 300 becomes 300000 ms.
            collectIntervalMs = getInt(prefs, "collectInterval", 300) * 1000;
            // For example, a stored 10 gives 10000 ms, which is raised to 30000.
            collectIntervalMs = Math.max(collectIntervalMs, minCollectIntervalMs);

            // The first load compares against the field's initial 60000, so the default 300 s
            // posts CollectIntervalChangedEvent.
            if (prevCollectIntervalMs != collectIntervalMs) {
                EventBus.getDefault().post(new CollectIntervalChangedEvent());
            }

            // Saved external storage location
            setExternalStorage(context, getString(prefs, "externalStorageLocation", ""));

            // Load the rest of the settings
            autoRestart = getBoolean(prefs, "autoRestart", true);
            startOnBoot = getBoolean(prefs, "startOnBoot", true);
            startOnBootDelay = getInt(prefs, "startOnBootDelay", 60);
            actionBarMode = getInt(prefs, "actionBarMode", 1);
            actionBarDisplayDuration = getInt(prefs, "actionBarDisplayDuration", 30);
            actionBarIntent = getString(prefs, "actionBarIntent", "");
            blacklistVideo = getBoolean(prefs, "blacklistVideo", true);
            maxLogAge = getInt(prefs, "maxLogAge", 10);
            webViewPluginState = getString(prefs, "webViewPluginState", "DEMAND");
            hardwareAccelerateWebViewMode = getInt(prefs, "hardwareAccelerateWebViewMode", 2);
            timeSyncFromCms = getBoolean(prefs, "timeSyncFromCms", false);
            statsEnabled = getBoolean(prefs, "statsEnabled", true);
            logLevel = getString(prefs, "logLevel", "error");
            displayTimeZone = getString(prefs, "displayTimeZone", "");
            emailAddress = getString(prefs, "emailAddress", "");
            setSettingsPassword(getString(prefs, "settingsPassword", ""));
            setSplashScreenReplacement(getString(prefs, "splashScreenReplacement", ""));
            setOrientation(getInt(prefs, "orientation", 0));
            screenDimensions = getString(prefs, "screenDimensions", "");
            sendCurrentLayoutAsStatusUpdate = getBoolean(prefs, "sendCurrentLayoutAsStatusUpdate", false);
            // Captured before the read below so a change can be detected.
            int prevScreenShotRequestInterval = screenShotRequestInterval;
            screenShotRequestInterval = getInt(prefs, "screenShotRequestInterval", 0);
            screenShotRequested = getBoolean(prefs, "screenShotRequested", false);
            screenShotIntent = getString(prefs, "screenShotIntent", null);
            // The field starts at 0, but the loaded default is 640.
            screenShotSize = getInt(prefs, "screenShotSize", 640);

            // If the screen shot request interval has changed, then notify the bus
            if (prevScreenShotRequestInterval != screenShotRequestInterval) {
                // ScreenShotIntervalChangedEvent carries the new interval. On the first load it is
                // only posted when the interval is not 0.
                EventBus.getDefault().post(new ScreenShotIntervalChangedEvent(screenShotRequestInterval));
            }

            // Notify the bus that a screen shot was requested
            if (screenShotRequested) {
                // Both events are posted on every load while the stored flag stays true.
                // clearScreenShotRequest is what resets it.
                EventBus.getDefault().post(new TakeScreenShotEvent());
                EventBus.getDefault().post(new ClearScreenShotRequestEvent());
            }

            expireModifiedLayouts = getBoolean(prefs, "expireModifiedLayouts", false);
            licenceProvidedByCms = getBoolean(prefs, "licenceProvidedByCms", false);
            installWithAdb = getBoolean(prefs, "installWithAdb", false);
            installWithLoadedLinkLibraries = getBoolean(prefs, "installWithLoadedLinkLibraries", true);
            updateStartWindow = getString(prefs, "updateStartWindow", "00:00");
            updateEndWindow = getString(prefs, "updateEndWindow", "00:00");
            downloadStartWindow = getString(prefs, "downloadStartWindow", "00:00");
            downloadEndWindow = getString(prefs, "downloadEndWindow", "00:00");
            useSurfaceVideoView = getBoolean(prefs, "useSurfaceVideoView", true);
            webCacheEnabled = getBoolean(prefs, "webCacheEnabled", false);
            restartWifiOnConnectionFailure = getBoolean(prefs, "restartWifiOnConnectionFailure", false);
            // No commands stored read as an empty list; malformed JSON is handled inside parseCommands.
            commands = parseCommands(getString(prefs, "commands", "[]"));
            serverPort = getInt(prefs, "serverPort", 9696);
        }
    }

    /**
     * Helper method for reading string preferences.
     */
    private static String getString(SharedPreferences prefs,
                                    String key,
                                    String def) {
        // An empty stored string falls back to def as well, so "" can never override a non-empty
        // default.
        String value = def;

        try {
            // A value stored as another type throws ClassCastException and leaves def in place.
            if (!Strings.isNullOrEmpty(prefs.getString(key, def)))
                value = prefs.getString(key, def);
        }
        catch (ClassCastException e) { }

        return value;
    }

    /**
     * Helper method for reading int preferences.
     */
    private static int getInt(SharedPreferences prefs,
                              String key,
                              int def) {
        int value = def;

        try {
            // Integers are stored as strings. A stored Integer throws ClassCastException and
            // non-numeric text throws NumberFormatException; both give def.
            value = Integer.parseInt(prefs.getString(key, "" + def));
        }
        catch (ClassCastException e) { }
        catch (NumberFormatException n) { }

        return value;
    }

    /**
     * Helper method for reading boolean preferences.
     */
    private static boolean getBoolean(SharedPreferences prefs,
                                      String key,
                                      boolean def) {
        boolean value = def;

        try {
            // A value stored as a String throws ClassCastException here and gives def.
            value = prefs.getBoolean(key, def);
        }
        catch (ClassCastException e) { }

        return value;
    }

    /**
     * Get the URL of the CMS we are talking to.
     */
    public static String getServerUrl() {
        return serverUrl;
    }

    /**
     * Get the server key we are requesting with.
     */
    public static String getServerKey() {
        return serverKey;
    }

    /**
     * Get the hardware key of this Display
     */
    public static String getHardwareKey() {
        return hardwareKey;
    }

    /**
     * Set the hardware key
     */
    public static void setHardwareKey(Context context, String hardwareKey) {
        // Memory and preferences are updated together. commit writes synchronously before
        // returning.
        XmdsSettings.hardwareKey = hardwareKey;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("hardwareKey", hardwareKey);
        editor.commit();
    }

    /**
     * Get the Display Name
     */
    public static String getDisplayName() {
        return displayName;
    }

    /**
     * Get the Collect Interval in ms.
     * By default it is 60000.
     */
    public static int getCollectIntervalMs() {
        return collectIntervalMs;
    }

    /**
     * Get the configured email address
     */
    public static String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Should we restart the client if it crashes.
     */
    public static boolean isRestartEnabled() {
        return autoRestart;
    }

    /**
     * Is external storage in use
     */
    public static boolean isExternalStorageEnabled() {
        return externalStorageInUse;
    }

    /**
     * Set the external Storage location
     */
    private static void setExternalStorage(Context context, String externalStorageDir) {
        String prevDir = XmdsSettings.externalStorageDir;
        String packageName = AppSettings.getPackageName(context);

        // The new dir will be null if the external storage is not set, however
        // there is still an external storage directory we must take care of which is context.getFilesDir().
        if (Strings.isNullOrEmpty(externalStorageDir)) {
            // No configured location means the internal files dir, which is flagged as not in use
            // at the end of this method.
            XmdsSettings.externalStorageDir = context.getFilesDir().getAbsolutePath();
        }
        else if (externalStorageDir.contains(packageName)){
            // A path that already contains the package name is kept unchanged.
            XmdsSettings.externalStorageDir = externalStorageDir;
        }
        else {
            // For example, "/mnt/sdcard" becomes "/mnt/sdcard/Android/data/<package>/files/".
            XmdsSettings.externalStorageDir = externalStorageDir + "/Android/data/" + packageName + "/files/";

            // The new directory location
            File newFileLocation = new File(XmdsSettings.externalStorageDir);

            // Migration only applies to other package names, and only when the old folder exists
            // and the new one does not, so existing data at the new location is never replaced.
            if (!packageName.equals("uk.org.galrivio.client")) {
                // Migrate the old data
                // Does the old one exist? If so then we rename it to new one.
                File oldFileLocation = new File(externalStorageDir + "/Android/data/uk.org.galrivio.client/files/");
                if (oldFileLocation.exists() && !newFileLocation.exists()) {
                    // Move folder
                    oldFileLocation.renameTo(newFileLocation);
                }
            }

            // Ensure the path exists.
            newFileLocation.mkdirs();
        }

        // prevDir is null on the first load, so FolderMoveEvent is only posted when a later load
        // changes the location.
        if (!Strings.isNullOrEmpty(prevDir) && !prevDir.equals(XmdsSettings.externalStorageDir)) {
            FolderMoveEvent folderMoveEvent = new FolderMoveEvent(prevDir, XmdsSettings.externalStorageDir);
            EventBus.getDefault().post(folderMoveEvent);
        }

        // True for any directory other than the internal files dir. A path built with the trailing
        // slash above never equals it.
        XmdsSettings.externalStorageInUse = !context.getFilesDir().getAbsolutePath().equals(getExternalStoragePath());
    }

    /**
     * Get the external storage dir
     */
    public static String getExternalStoragePath() {
        return externalStorageDir;
    }

    /**
     * Mark the saved settings as needing a refresh
     */
    public static void setNeedsRefresh(boolean needsRefresh) {
        XmdsSettings.needsRefresh = needsRefresh;
    }

    /**
     * Does the settings required to talk to the CMS need
     * to be refreshed? e.g. if we were talking to cms A before
     * and now we need to talk to cms B
     */
    public static boolean isRefreshNeeded() {
        return needsRefresh;
    }

    /**
     * Is the connect wizard talking to a CMS
     */
    public static boolean getConnectingFlag() {
        return connectingFlag;
    }

    public static void setConnectingFlag(boolean connecting) {
        connectingFlag = connecting;
    }

    /**
     * Set the settings UI password
     */
    public static void setSettingsPassword(String settingsPassword) {
        XmdsSettings.settingsPassword = settingsPassword;
    }

    /**
     * Get the settings UI password
     */
    public static String getSettingsPassword() {
        return settingsPassword;
    }

    /**
     * Get the server address (i.e. the base address of the CMS)
     */
    public static String getServerAddress() {
        return serverAddress;
    }

    /**
     * Set the path to the splash screen replacement
     */
    public static void setSplashScreenReplacement(String splashScreenReplacement) {
        XmdsSettings.splashScreenReplacement = splashScreenReplacement;
    }

    /**
     * Get the path to the splash screen replacement
     */
    public static String getSplashScreenReplacement() {
        return splashScreenReplacement;
    }

    /**
     * Get the orientation
     */
    public static int getOrientation() {
        return orientation;
    }

    /**
     * Set the orientation
     */
    public static void setOrientation(int orientation) {
        XmdsSettings.orientation = orientation;
    }

    /**
     * Should we start on boot?
     */
    public static boolean isStartOnBoot() {
        return startOnBoot;
    }

    /**
     * Start on boot delay
     */
    public static int getStartDelay() {
        return startOnBootDelay;
    }

    /**
     * Action Bar Mode
     */
    public static int getActionBarMode() {
        return actionBarMode;
    }

    /**
     * Action Bar Display Duration
     */
    public static int getActionBarDisplayDuration() {
        // Floor of 5 seconds; for example, a stored 2 is returned as 5.
        return (actionBarDisplayDuration >= 5) ? actionBarDisplayDuration : 5;
    }

    /**
     * Has action bar intent
     */
    public static boolean isActionBarIntentEnabled() {
        return !Strings.isNullOrEmpty(actionBarIntent);
    }

    /**
     * Action Bar Intent
     */
    public static Intent getActionBarIntent() {
        Intent intent = new Intent();

        // Expected format is "ACTION|name,value". An empty setting gives an intent with an empty
        // action.
        String[] parts = actionBarIntent.split("\\|");
        intent.setAction(parts[0]);

        if (parts.length > 1) {
            String[] extras = parts[1].split(",");
            // Only the first name,value pair is used. An extras part without a comma adds nothing.
            if (extras.length > 1)
                intent.putExtra(extras[0], extras[1]);
        }

        return intent;
    }

    /**
     * Should we blacklist video?
     */
    public static boolean isBlacklistVideo() {
        return blacklistVideo;
    }

    /**
     * Screen dimensions
     */
    public static String getScreenDimensions() {
        return screenDimensions;
    }

    /**
     * Maximum log age
     */
    public static int getLogRetentionDays() {
        return maxLogAge;
    }

    /**
     * Should we send the current layout code as part of a status update
     */
    public static boolean isCurrentLayoutReportingEnabled() {
        return sendCurrentLayoutAsStatusUpdate;
    }

    /**
     * Get the current Screen Shot Interval
     */
    public static int getScreenShotRequestInterval() {
        return screenShotRequestInterval;
    }

    /**
     * Clear the screen shot request
     */
    public static void clearScreenShotRequest(Context context) {
        screenShotRequested = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as the String "false". getBoolean then hits ClassCastException and returns its
        // default, which is false for this key. apply writes asynchronously.
        editor.putString("screenShotRequested", "false");
        editor.apply();
    }

    /**
     * Screen shot custom intent
     */
    public static String getScreenShotIntent() {
        return screenShotIntent;
    }

    /**
     * Get the Screen Shot size
     */
    public static int getScreenShotMaxSize() {
        return screenShotSize;
    }

    /**
     * Should modified layouts have their cache expired
     */
    public static boolean isExpireModifiedLayouts() {
        return expireModifiedLayouts;
    }

    /**
     * Is licensed by CMS.
     */
    public static boolean isUrlLocked() {
        return licenceProvidedByCms;
    }

    /**
     * Status message
     */
    public static String getInstallServiceStatus() {
        return statusMessage;
    }

    public static void setStatusMessage(String message) {
        statusMessage = message;
    }

    /**
     * Version instructions (the pending update JSON) from the CMS
     */
    public static void setVersionInstructions(String instructions) {
        versionInstructions = instructions;
    }

    public static String getPendingUpdateJson() {
        return versionInstructions;
    }

    /**
     * Get the Update date time
     */
    public static LocalDateTime getUpdateWindowStart() {
        LocalDateTime upgradeStart;
        try {
            String[] parts = updateStartWindow.split(":");
            // Parses "HH:mm" onto today's date. Malformed text or an out-of-range hour or minute
            // throws and falls back to midnight today.
            upgradeStart = LocalDateTime.now().withTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), 0, 0);
        }
        catch (Exception e) {
            upgradeStart = LocalDateTime.now().withTime(0, 0, 0, 0);
        }

        return upgradeStart;
    }

    /**
     * Get the Update end date time
     */
    public static LocalDateTime getUpdateWindowEnd() {
        LocalDateTime upgradeEnd;
        try {
            String[] parts = updateEndWindow.split(":");
            // Same parsing and midnight fallback as the start window.
            upgradeEnd = LocalDateTime.now().withTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), 0, 0);
        }
        catch (Exception e) {
            upgradeEnd = LocalDateTime.now().withTime(0, 0, 0, 0);
        }

        return upgradeEnd;
    }

    /**
     * Get the upgrade window status
     */
    public static String getUpgradeWindowStatus() {
        return upgradeWindowStatus;
    }

    /**
     * Are we within the upgrade window
     */
    public static boolean isInUpgradeWindow() {
        LocalDateTime now = LocalDateTime.now();

        // Equal start and end, such as the default 00:00 to 00:00, cover a full day. An end before
        // the start crosses midnight: 22:00 to 06:00 checked at 03:00 becomes yesterday 22:00 to
        // today 06:00, and checked at 23:00 today 22:00 to tomorrow 06:00; both are inside.
        LocalDateTime upgradeStart = getUpdateWindowStart();
        LocalDateTime upgradeEnd = getUpdateWindowEnd();

        // Handle the defined window crossing midnight.
        if (upgradeStart.isEqual(upgradeEnd))
            upgradeEnd = upgradeEnd.plusDays(1);
        else if (upgradeEnd.isBefore(upgradeStart)) {
            if (now.isBefore(upgradeEnd))
                upgradeStart = upgradeStart.minusDays(1);
            else
                upgradeEnd = upgradeEnd.plusDays(1);
        }

        // Both bounds are exclusive, so exactly the start minute is outside.
        boolean isInside = (now.isAfter(upgradeStart) && now.isBefore(upgradeEnd));

        if (isInside) {
            upgradeWindowStatus = "Inside Upgrade Window";
        }
        else {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");
            // This is the only place that sets this status; getUpgradeWindowStatus returns "" until
            // this runs.
            upgradeWindowStatus = "Now: " + now.toString(formatter) + " not between " + upgradeStart.toString(formatter) + " and " + upgradeEnd.toString(formatter);
        }

        return isInside;
    }

    /**
     * Get the download start window
     */
    public static LocalDateTime getDownloadStartWindow() {
        LocalDateTime downloadStart;
        try {
            String[] parts = downloadStartWindow.split(":");
            downloadStart = LocalDateTime.now().withTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), 0, 0);
        }
        catch (Exception e) {
            downloadStart = LocalDateTime.now().withTime(0, 0, 0, 0);
        }

        return downloadStart;
    }

    /**
     * Get the download end window
     */
    public static LocalDateTime getDownloadEndWindow() {
        LocalDateTime downloadEnd;
        try {
            String[] parts = downloadEndWindow.split(":");
            downloadEnd = LocalDateTime.now().withTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), 0, 0);
        }
        catch (Exception e) {
            downloadEnd = LocalDateTime.now().withTime(0, 0, 0, 0);
        }

        return downloadEnd;
    }

    /**
     * Get the download window status
     */
    public static String getDownloadWindowStatus() {
        return downloadWindowStatus;
    }

    /**
     * Are we within the download window?
     */
    public static boolean isInDownloadWindow(Context context) {
        LocalDateTime now = LocalDateTime.now();
        // Same window rules as isInUpgradeWindow: equal times cover a full day, an end before the
        // start crosses midnight, and both bounds are exclusive.
        LocalDateTime downloadStart = getDownloadStartWindow();
        LocalDateTime downloadEnd = getDownloadEndWindow();

        // Handle the defined window crossing midnight.
        if (downloadStart.isEqual(downloadEnd))
            downloadEnd = downloadEnd.plusDays(1);
        else if (downloadEnd.isBefore(downloadStart)) {
            if (now.isBefore(downloadEnd))
                downloadStart = downloadStart.minusDays(1);
            else
                downloadEnd = downloadEnd.plusDays(1);
        }

        boolean isInside = (now.isAfter(downloadStart) && now.isBefore(downloadEnd));

        if (isInside)
            downloadWindowStatus = context.getString(StringResourceIds.status_download_window);
        else {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");
            downloadWindowStatus = "Now: " + now.toString(formatter) + " not between " + downloadStart.toString(formatter) + " and " + downloadEnd.toString(formatter);
        }

        return isInside;
    }

    /**
     * Is install with Adb?
     */
    public static boolean useAdb() {
        return installWithAdb;
    }


    /**
     * Install with Loaded Link Libraries?
     */
    public static boolean needsVendorLibPath() {
        return installWithLoadedLinkLibraries;
    }

    /**
     * Display Message
     */
    public static void setDisplayMessage(String displayMessage) {
        XmdsSettings.displayMessage = displayMessage;
    }

    public static String getInstallServiceMessage() {
        return XmdsSettings.displayMessage;
    }

    /**
     * Get the select WebView Mode
     * PluginState
     */
    public static WebSettings.PluginState getPluginState() {
        // Find out which state is selected
        WebSettings.PluginState selected;

        // Comparison ignores case. Empty, "DEMAND" and any unknown value all give ON_DEMAND.
        if (!Strings.isNullOrEmpty(webViewPluginState) && !webViewPluginState.equalsIgnoreCase("DEMAND")) {
            if (webViewPluginState.equalsIgnoreCase("ON"))
                selected = WebSettings.PluginState.ON;
            else if (webViewPluginState.equalsIgnoreCase("OFF"))
                selected = WebSettings.PluginState.OFF;
            else
                selected = WebSettings.PluginState.ON_DEMAND;
        }
        else {
            selected = WebSettings.PluginState.ON_DEMAND;
        }

        return selected;
    }

    /**
     * Hardware acceleration mode for webViews
     */
    public static int getHardwareAccelerationMode() {
        return hardwareAccelerateWebViewMode;
    }

    /**
     * Should we sync time from the CMS
     */
    public static boolean isSetTimeEnabled() {
        return timeSyncFromCms;
    }

    /**
     * Are stats enabled
     */
    public static boolean isStatsEnabled() {
        return statsEnabled;
    }

    /**
     * Should we use the SurfaceVideoView?
     */
    public static boolean isUseSurfaceVideoView() {
        return useSurfaceVideoView;
    }

    /**
     * Should we enable the web cache?
     */
    public static boolean shouldUseCache() {
        return webCacheEnabled;
    }

    /**
     * Get the settings hash
     */
    public static String getSettingsHash() {
        // MD5 of the three values joined with no separator, using the platform default charset.
        // The result is cached until load clears it.
        if (Strings.isNullOrEmpty(settingsHash))
            settingsHash = Hashing.md5().hashString(serverUrl + serverKey + hardwareKey, Charset.defaultCharset()).toString();

        return settingsHash;
    }

    /**
     * Get the network address for XMR.
     */
    public static String getXmrAddress() {
        return xmrNetworkAddress;
    }

    /**
     * Is XMR Enabled?
     */
    public static boolean isXmrActive() {
        // "DISABLED" in any case turns XMR off, as does an empty address.
        return !Strings.isNullOrEmpty(getXmrAddress()) && !getXmrAddress().equalsIgnoreCase("DISABLED");
    }

    /**
     * Convert our commands to JSON
     */
    public static String serializeCommands(ArrayList<Command> items) {
        return new Gson().toJson(items);
    }

    /**
     * Parse the commands JSON
     */
    private static ArrayList<Command> parseCommands(String commandString) {
        ArrayList<Command> commands;

        try {
            Gson gson = new Gson();
            // A TypeToken subclass keeps the generic list type that Gson needs.
            Type t = new CommandListType().getType();
            commands = gson.fromJson(commandString, t);
        } catch (Exception e) {
            // Malformed JSON gives an empty list rather than an exception.
            commands = new ArrayList<>();
        }

        return commands;
    }

    /**
     * Find the referenced command
     */
    public static Command findCommand(String commandCode) {
        // Returns the first command whose code matches, and throws NoSuchElementException when
        // none does.
        for (Command command : commands) {
            if (command.code.equals(commandCode)) {
                return command;
            }
        }

        throw new NoSuchElementException("Command not found");
    }

    /**
     * Is audit logging activated
     */
    public static boolean isAuditEnabled() {
        return logLevel.equals("audit");
    }

    /**
     * Set audit log level
     */
    public static void setAuditLogLevel(boolean isAudit) {
        // Changes memory only. The next UI-thread load restores the value from preferences.
        logLevel = (isAudit) ? "audit" : "error";
    }

    /**
     * Should we restart Wi-Fi on connection failure
     */
    public static boolean isRestartWifiOnConnectionFailure() {
        return restartWifiOnConnectionFailure;
    }

    /**
     * The local server port
     */
    public static int getServerPort() {
        return serverPort;
    }

    /**
     * Get the local host
     */
    public static String getLocalHost() {
        return "localhost";
    }

    /**
     * Get the local url
     */
    public static String getLibraryUrl() {
        return "http://" + getLocalHost() + ":" + getServerPort() + "/";
    }

    /**
     * DisplayTimeZone
     */
    public static String getTimeZone() {
        return displayTimeZone;
    }
}
