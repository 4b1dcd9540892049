package uk.org.galrivio.xmds;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPrivateKey;
import java.util.Calendar;
import java.util.Date;

import okhttp3.OkHttpClient;

import org.joda.time.Seconds;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.error.ValidationException;
import uk.org.galrivio.player.PreferenceIds;
import uk.org.galrivio.workaround.TlsSocketFactory;
import uk.org.galrivio.xmdsclient.XmdsClient;

/**
 * Static application settings
 */
public class AppSettings {
    /**
     * The cached fields mirror keys in the "XIBO" shared preferences. null, 0 or empty means the
     * value has not been loaded yet.
     */
    private static String installationId = null;
    private static String macAddress = null;
    private static Date installDate = null;
    private static String versionName = null;
    private static int versionCode = 0;
    private static int xmdsVersion = 0;

    private static KeyPair keyPair = null;
    private static Boolean sessionFlag = false;

    private static Boolean licensed = null;
    private static String licenceType = "";
    private static int licenceMode = 0;

    private static boolean downloading = false;

    private static String registerStatus = "Not Active";
    private static String cmsStatus= "Not Active";
    private static String xmdsStatus = "Not Active";
    private static String playerStatus = "Initialised";

    private static int requestCount = 0;
    private static String packageName = "";

    /**
     * Global HTTP client, re-used by the builders handed out below.
     */
    public static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Gets the installation id of this installation.
     * <p>
     * If no id is stored yet, one is taken from the device identifier and the install date is stored.
     *
     * @param context the application context
     */
    public static synchronized String getInstallationId(Context context) {
        // The first call reads the stored id. If none is stored, the id comes from the device UUID
        // and only INSTALL_DATE is written. The id itself is persisted only by setInstallationId.
        if (installationId == null) {
            SharedPreferences settings = context.getSharedPreferences("XIBO", Application.MODE_PRIVATE);
            installationId = settings.getString("INSTALLATION", null);

            if (installationId == null) {
                installationId = DeviceIdentifier.getDeviceUuid(context).toString();

                // Save the date too
                Date installDate = new Date();
                Editor editor = settings.edit();
                editor.putLong("INSTALL_DATE", installDate.getTime());
                // commit writes synchronously, so the date is stored before this method returns.
                editor.commit();
            }
        }

        return installationId;
    }

    public static synchronized void setInstallationId(Context context, String id) {
        installationId = id;

        // Store this Id
        SharedPreferences settings = context.getSharedPreferences("XIBO", Application.MODE_PRIVATE);

        Editor editor = settings.edit();
        editor.putString("INSTALLATION", installationId);
        editor.commit();
    }

    public static String getMacAddress(Context context) {
        if (Strings.isNullOrEmpty(macAddress)) {
            SharedPreferences preferences = context.getSharedPreferences("XIBO", Application.MODE_PRIVATE);
            macAddress = preferences.getString("MAC_ADDRESS", "");
        }

        // An empty stored value is treated like a missing one and falls through to the device
        // lookup.
        if (Strings.isNullOrEmpty(macAddress)) {
            macAddress = DeviceIdentifier.getMacAddress2(context);

            // Save it for the next time
            SharedPreferences preferences = context.getSharedPreferences("XIBO", Application.MODE_PRIVATE);
            Editor editor = preferences.edit();
            editor.putString("MAC_ADDRESS", macAddress);
            // apply writes asynchronously. The in-memory value is already set, so later calls in
            // this process do not depend on the write.
            editor.apply();
        }

        return macAddress;
    }

    /**
     * Updates the session flag.
     */
    public static void setSessionFlag(Boolean flag) {
        sessionFlag = flag;
    }

    /**
     * Gets the current session flag.
     */
    public static synchronized Boolean getSessionFlag() {
        return sessionFlag;
    }

    public static void setDownloading() {
        downloading = true;
    }

    public static synchronized Boolean isDownloading() {
        return downloading;
    }

    /**
     * Gets the installation date of this application.
     *
     * @param context the application context
     */
    public static synchronized Date getInstallDate(Context context) {
        if (installDate == null) {
            SharedPreferences settings = context.getSharedPreferences("XIBO", Application.MODE_PRIVATE);
            // With no stored INSTALL_DATE the default 0 gives the epoch, so the trial is long
            // expired.
            installDate = new Date(settings.getLong("INSTALL_DATE", 0));
        }

        return installDate;
    }

    /**
     * Checks whether the application is licensed.
     * A licenced instance will always return true, an unlicensed in-trial application will return true while
     * the trial is valid but will return false as soon as it's not.
     *
     * @param context the application context
     */
    public static synchronized Boolean isLicensed(Context context) {
        // Read the stored status
        if (licensed == null) {
            SharedPreferences settings = context.getSharedPreferences("XIBO", Application.MODE_PRIVATE);
            licensed = settings.getBoolean("LICENSED", false);
        }

        // If we were not marked as licensed, check to see if we are in trial mode
        Calendar c = Calendar.getInstance();
        // Within 14 days of install this returns true whatever the stored flag says. After that it
        // returns the stored flag. licenceType becomes "full", "trial" or "".
        c.setTime(getInstallDate(context));
        c.add(Calendar.DATE, 14);    // Two weeks trial

        Date expiresAt = c.getTime();
        Date now = new Date();

        if (expiresAt.after(now)) {
            licenceType = ((licensed) ? "full" : "trial");
            return true;
        } else {
            licenceType = ((licensed) ? "full" : "");
        }

        return licensed;
    }

    /**
     * Is the remote licence check due?
     */
    public static synchronized boolean isRemoteLicenceCheckDue(Context context) {
        SharedPreferences settings = context.getSharedPreferences("XIBO", Application.MODE_PRIVATE);

        // Start the licence check?
        Calendar lastLicenceCheck = Calendar.getInstance();
        // Both due checks read LAST_LICENSE_CHECK, which only setLicensed writes. With no check
        // recorded, 0 gives the epoch, so both are due at once.
        lastLicenceCheck.setTime(new Date(settings.getLong("LAST_LICENSE_CHECK", 0)));
        lastLicenceCheck.add(Calendar.DATE, 30);    // Check every 30 days

        Date now = new Date();
        // Due once the deadline is now or already past.
        return (!lastLicenceCheck.getTime().after(now));
    }

    /**
     * Is the local licence check due?
     */
    public static synchronized boolean isLocalLicenceCheckDue(Context context) {

        SharedPreferences settings = context.getSharedPreferences("XIBO", Application.MODE_PRIVATE);

        // Start the licence check?
        Calendar lastLicenceCheck = Calendar.getInstance();
        lastLicenceCheck.setTime(new Date(settings.getLong("LAST_LICENSE_CHECK", 0)));
        lastLicenceCheck.add(Calendar.DATE, 15);    // Check every 15 days

        Date now = new Date();
        return (!lastLicenceCheck.getTime().after(now));
    }

    /**
     * Sets whether this instance is licenced and records the time of the check
     *
     * @param context the application context
     * @param value   the licence state
     */
    public static synchronized void setLicensed(Context context, boolean value) {
        licensed = value;
        Date checkTime = new Date();

        SharedPreferences settings = context.getSharedPreferences("XIBO", Application.MODE_PRIVATE);

        Editor editor = settings.edit();
        editor.putBoolean("LICENSED", value);
        // One timestamp drives both the 30 day remote interval and the 15 day local interval.
        editor.putLong("LAST_LICENSE_CHECK", checkTime.getTime());
        editor.commit();
    }

    /**
     * Gets the version name from the package info
     */
    public static String getVersionName(Context context) {

        // Both version getters fill versionName and versionCode together. A failure here leaves
        // versionCode at 0, so getVersionCode will look it up again.
        if (versionName == null) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pInfo.versionName;
                versionCode = pInfo.versionCode;

            } catch (PackageManager.NameNotFoundException e) {
                TaskExecutor.submitLog(new LogWriter(context, "Installation", "Unable to get version name"));
                versionName = "Unknown";
            }
        }

        return versionName;
    }

    /**
     * Sets the CMS status.
     */
    public static void setCmsStatus(String status) {
        cmsStatus = status;
    }

    /**
     * Gets the CMS status.
     */
    public static String getCmsStatus() {
        return cmsStatus;
    }

    /**
     * Sets the XMDS status.
     */
    public static void setXmdsStatus(String status) {
        xmdsStatus = status;
    }

    /**
     * Gets the XMDS status.
     */
    public static String getXmdsStatus() {
        return xmdsStatus;
    }

    /**
     * Sets the registration status
     */
    public static void setRegisterStatus(String status) {
        registerStatus = status;
    }

    /**
     * Gets the registration status
     */
    public static String getRegisterStatus() {
        return registerStatus;
    }

    /**
     * Sets the Player status
     */
    public static void setPlayerStatus(String status) {
        playerStatus = status;
    }

    /**
     * Gets the Player status
     */
    public static String getPlayerStatus() {
        return playerStatus;
    }

    /**
     * Gets the version code from the package info
     */
    public static int getVersionCode(Context context) {

        if (versionCode == 0) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pInfo.versionName;
                versionCode = pInfo.versionCode;

            } catch (PackageManager.NameNotFoundException e) {
                TaskExecutor.submitLog(new LogWriter(context, "Installation", "Unable to get version code"));
                versionName = "Unknown";
                // -1 marks a failed lookup, so the lookup is not retried on later calls.
                versionCode = -1;
            }
        }

        return versionCode;
    }

    /**
     * What is the licence type?
     */
    public static String getLicenceType() {
        return licenceType;
    }

    /**
     * How many days are left until the trial expires
     */
    public static int getDaysRemaining(Context context) {

        Date now = new Date();
        long difference = now.getTime() - getInstallDate(context).getTime();
        // Integer division truncates to whole days. 3.5 days elapsed gives 3, so 11 is returned.
        // The result goes negative once more than 14 days have passed.
        long differenceDays = (int)(difference / (1000 * 60 * 60 * 24));

        return 14 - (int)differenceDays;
    }

    /**
     * Is the app white labelled?
     */
    public static boolean isWhiteLabel(Context context) {
        return context.getResources().getBoolean(PreferenceIds.is_white_label);
    }

    /**
     * RSA License Key Mode
     * <p>
     * 1=normal, 2=degraded, 3=killed
     */
    public static int getLicenceMode(Context context) {

        if (licenceMode == 0) {
            SharedPreferences settings = context.getSharedPreferences("XIBO", Application.MODE_PRIVATE);
            // Defaults to 1 (normal) when nothing is stored. 0 only means the value has not been
            // loaded.
            licenceMode = settings.getInt("LICENCE_MODE", 1);
        }

        return licenceMode;
    }

    /**
     * RSA License Key Mode
     *
     * @param unlocked 1=normal, 2=degraded, 3=killed
     */
    public static void setLicenceMode(Context context, int unlocked) {
        licenceMode = unlocked;

        SharedPreferences settings = context.getSharedPreferences("XIBO", Application.MODE_PRIVATE);

        Editor editor = settings.edit();
        editor.putInt("LICENCE_MODE", licenceMode);
        editor.commit();
    }

    /**
     * Get the XMDS Version.
     */
    public static int getXmdsVersion(Context context, boolean upgrade) {

        if (xmdsVersion == 0) {
            SharedPreferences settings = context.getSharedPreferences("XIBO", Application.MODE_PRIVATE);
            xmdsVersion = settings.getInt("XMDS_VERSION", 0);
        }

        // Probe for the latest, if we have not yet done that, or if a refresh is needed and requested
        if (xmdsVersion == 0 || (XmdsSettings.isRefreshNeeded() && upgrade)) {
            // Probe for the correct XMDS version
            int probeVersion = XmdsClient.probeXmdsVersion(context);

            if (probeVersion > 0)
                setXmdsVersion(context, probeVersion);
        }

        return xmdsVersion;
    }

    /**
     * Set the XMDS Version
     */
    public static void setXmdsVersion(Context context, int xmdsVersion) {
        AppSettings.xmdsVersion = xmdsVersion;

        SharedPreferences settings = context.getSharedPreferences("XIBO", Application.MODE_PRIVATE);

        Editor editor = settings.edit();
        editor.putInt("XMDS_VERSION", AppSettings.xmdsVersion);
        editor.apply();
    }

    public static void syncSystemTime(Context context, String date, String timeZone) {

        // Are we setting the system datetime?
        if (!Strings.isNullOrEmpty(date) && !Strings.isNullOrEmpty(timeZone)) {

            org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            org.joda.time.LocalDateTime now = org.joda.time.LocalDateTime.now();
            org.joda.time.LocalDateTime requestDate = org.joda.time.LocalDateTime.parse(date, formatter);

            // Only adjust when we are more than 3 seconds out
            if (Math.abs(Seconds.secondsBetween(now, requestDate).getSeconds()) > 3) {
                boolean systemUid = context.getResources().getBoolean(PreferenceIds.is_system_uid);

                // Set the time
                if (systemUid || eu.chainfire.libsuperuser.Shell.SU.available()) {
                    String timeString;

                    // The date command takes a different argument format depending on the SDK
                    // level.
                    if (Build.VERSION.SDK_INT < 23) {
                        timeString = "date -s " + requestDate.toString(org.joda.time.format.DateTimeFormat.forPattern("yyyyMMdd.HHmmss"));
                    } else {
                        timeString = "date " + requestDate.toString(org.joda.time.format.DateTimeFormat.forPattern("MMddHHmmYY.ss"));
                    }

                    TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "setDateTime", "Running: " + timeString));

                    if (systemUid)
                        eu.chainfire.libsuperuser.Shell.SH.run(timeString);
                    else
                        eu.chainfire.libsuperuser.Shell.SU.run(timeString);
                }
            }
        }
    }

    // region Key

    /**
     * Gets the private RSA key for this application instance.
     *
     * @return the RSA key or throws
     */
    public static RSAPrivateKey getXmrPrivateKey(Context context) throws ValidationException {
        try {
            // On return, keyPair is non-null, or an exception has been thrown.
            ensureKeyPair(context);

            return (RSAPrivateKey) keyPair.getPrivate();
        } catch (Exception e) {
            TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_ERROR, "getXmrPrivateKey", "Key Pair generation failure. " + e.getClass().getCanonicalName()));
            TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "getXmrPrivateKey", e.getMessage()));

            // Any failure, whether in loading, generating or storing, reaches callers as a
            // ValidationException. The details are logged above.
            throw new ValidationException("Cannot get Private RSA Key");
        }
    }

    /**
     * Gets the public RSA key for this application instance as a String.
     *
     * @return the RSA key or throws
     */
    public static String getXmrPublicKeyString(Context context) throws ValidationException {
        try {
            ensureKeyPair(context);
            // Base64 flag 0 is DEFAULT, which breaks the output into lines.
            return Base64.encodeToString(keyPair.getPublic().getEncoded(), 0);
        } catch (Exception e) {
            TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_ERROR, "getXmrPubKeyString", "Key Pair generation failure. " + e.getClass().getCanonicalName()));
            TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "getXmrPubKeyString", e.getMessage()));

            throw new ValidationException("Cannot get Public RSA Key");
        }
    }

    /**
     * Ensures that we have an RSA pair in the static field, loading or generating it as needed.
     *
     * @param context the application context
     */
    private static synchronized void ensureKeyPair(Context context) throws IOException, NoSuchAlgorithmException {
        // Synchronized so concurrent first calls cannot generate and store two different pairs.
        if (keyPair == null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("XIBO", Application.MODE_PRIVATE);
            String key = sharedPreferences.getString("xmrKey", "");

            // Do we have one?
            if (Strings.isNullOrEmpty(key)) {
                // We need to generate one
                keyPair = generateKeyPair();

                // Store it
                saveKeyPair(sharedPreferences, "xmrKey");

            } else {
                try {
                    // Try to load the key we have stored to assign to our field
                    ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(key, 0));
                    ObjectInput in = new ObjectInputStream(bis);

                    // The stored value is a Java-serialised KeyPair in Base64, as written by
                    // saveKeyPair.
                    keyPair = (KeyPair) in.readObject();
                } catch (Exception e) {
                    // The stored key could not be read, so replace it
                    TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "setXmrKey", "Existing RSA key is corrupt, generating a new key. " + e.getMessage()));

                    // Generate a new key
                    keyPair = generateKeyPair();

                    // Store it
                    saveKeyPair(sharedPreferences, "xmrKey");
                }
            }
        }
    }

    /**
     * Generates a 2048 bit RSA keypair.
     *
     * @throws NoSuchAlgorithmException
     */
    private static KeyPair generateKeyPair() throws NoSuchAlgorithmException {

        KeyPairGenerator keyGen = null;
        try {
            // Try the BouncyCastle provider first
            keyGen = KeyPairGenerator.getInstance("RSA", "BC");
        } catch (NoSuchProviderException ex) {
            // Falls back to the default provider when "BC" is not installed.
            keyGen = KeyPairGenerator.getInstance("RSA");
        }

        keyGen.initialize(2048);

        // Generate keypair
        return keyGen.generateKeyPair();
    }

    /**
     * Saves the keypair in the shared preferences
     *
     * @throws IOException
     */
    private static void saveKeyPair(SharedPreferences sharedPreferences, String name) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = new ObjectOutputStream(bos);
        out.writeObject(keyPair);

        // Serialise and Base64 encode
        byte[] keyBytes = bos.toByteArray();

        // We store this as a Base64 encoded string
        String key = Base64.encodeToString(keyBytes, 0);

        // Put it
        sharedPreferences.edit().putString(name, key).apply();
    }
    //endregion

    public static int getRequestCount() {
        return requestCount;
    }

    public static void incrementRequestCount() {
        AppSettings.requestCount += 1;
    }

    public static void resetRequestCount() {
        AppSettings.requestCount = 0;
    }

    /**
     * Gets the packagename of this app
     *
     */
    public static String getPackageName(Context context) {
        if (Strings.isNullOrEmpty(packageName)) {
            packageName = context.getPackageName();
        }

        return packageName;
    }


    /**
     * Gets the app label
     *
     */
    public static String getAppLabel(Context context)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Is network available? Assumes it is when the connectivity service cannot be queried.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        } catch (NullPointerException e) {
            // A null ConnectivityManager is treated as connected, so callers are not blocked when
            // the service cannot be queried.
            return true;
        }
    }

    /**
     * Create a new HTTP client builder (to make downstream calls), using the global HTTP client where
     * appropriate
     */
    public static OkHttpClient.Builder newHttpClientBuilder() {
        // newBuilder shares httpClient's connection pool and dispatcher. Changes made to the
        // builder do not affect httpClient.
        OkHttpClient.Builder builder = httpClient.newBuilder();

        if (Build.VERSION.SDK_INT < 20) {
            try {
                // If the factory cannot be created, the builder keeps the default socket factory.
                builder.sslSocketFactory(new TlsSocketFactory());
            } catch (Exception e) {
                // Keep the default socket factory
            }
        }

        return builder;
    }
}
