/*
 * Asks a licence service whether this installation may run and checks the signed, comma-separated
 * reply. Both checks send a blocking HTTP POST with form fields describing the device and app. The
 * remote check can change the licence mode kept in AppSettings (1 normal, 2 degraded, 3 killed).
 * When its reply is accepted, or is correctly signed but has a bad timestamp, it stores a new
 * installation id. The local check posts to the CMS server and only compares the id and version.
 * Both parsers end in verifySignature, which rebuilds the signed text from all fields but the last
 * and checks it with SHA1withRSA against the embedded public key.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.error.AccessException;
import uk.org.galrivio.player.StringResourceIds;

/**
 * Class to contain the hockey-pokey for licence checking
 */
public class LicenceChecker {

    /**
     * Check remote licence
     */
    public static boolean checkRemoteLicence(Context context) throws Exception {
        // Builds on the shared client's builder, so pools and settings are reused, with a 10
        // second connect timeout for this call only.
        OkHttpClient httpClient = AppSettings.newHttpClientBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

        URL endpointUrl = new URL("http://licence.vendor.example/licence_18.php");

        // The MAC-derived value becomes the new id; when it is invalid, the stored installation id
        // is used instead, so "id" and "oldid" can be equal.
        String newInstallationId = DeviceIdentifier.getMacAddress2(context);
        String oldInstallationId = AppSettings.getInstallationId(context);

        if (DeviceIdentifier.isInvalidMac(newInstallationId)) {
            newInstallationId = oldInstallationId;
        }

        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("id", newInstallationId)
                .add("oldid", oldInstallationId)
                .add("email", XmdsSettings.getEmailAddress())
                .add("displayname", XmdsSettings.getDisplayName())
                .add("version", AppSettings.getVersionName(context))
                .add("version_code", "" + AppSettings.getVersionCode(context))
                .add("manufacturer", android.os.Build.MANUFACTURER)
                .add("model", android.os.Build.MODEL)
                .add("is_whitelabel", "" + AppSettings.isWhiteLabel(context))
                .add("cms_url", "" + XmdsSettings.getServerUrl())
                .add("app_name", "" + context.getResources().getString(StringResourceIds.app_name));

        TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "License", "Check remote licence with ID " + newInstallationId + " and old ID " + oldInstallationId));

        // execute() is synchronous and blocks the calling thread; network errors propagate out as
        // IOException.
        Response response = httpClient.newCall(new Request.Builder()
                .url(endpointUrl)
                .post(formBuilder.build())
                .build())
                .execute();

        if (response.isSuccessful()) {
            // Parse the response from the licence service
            boolean valid = false;

            try {
                // Only AccessException is caught here, so an empty reply, a bad number or a short
                // reply throws out of this method.
                valid = parseRemoteResponse(context, response.body().string(), newInstallationId);

                if (valid) {
                    TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "License", "Valid, setting ID to " + newInstallationId));

                    // Update the ID to match
                    AppSettings.setInstallationId(context, newInstallationId);
                }
            } catch (AccessException e) {
                // The reply was correctly signed but outside the time window: valid stays false,
                // yet the id is still migrated.
                TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "License", "Licence validation failed on date/time, migrating from " + oldInstallationId + " to " + newInstallationId));

                // An access exception here means that the signature was valid, but the time on the device was wrong
                AppSettings.setInstallationId(context, newInstallationId);
            }

            TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "License", "Check remote licence finished with " + (valid ? "valid" : "invalid")));

            return valid;
        } else {
            // A non-2xx status throws, so callers can tell an unreachable service apart from an
            // invalid licence.
            throw new Exception("Cannot get to licence service");
        }
    }

    public static boolean checkLocalLicence(Context context) throws Exception {
        OkHttpClient httpClient = AppSettings.newHttpClientBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

        // The local endpoint hangs off the CMS server address, and the device is identified by the
        // stored MAC address rather than the installation id.
        URL endpointUrl = new URL(XmdsSettings.getServerAddress() + "/android_licence.php");
        String currentId = AppSettings.getMacAddress(context);

        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("id", currentId)
                .add("email", XmdsSettings.getEmailAddress())
                .add("displayname", XmdsSettings.getDisplayName())
                .add("version", AppSettings.getVersionName(context))
                .add("version_code", "" + AppSettings.getVersionCode(context))
                .add("manufacturer", android.os.Build.MANUFACTURER)
                .add("model", android.os.Build.MODEL);

        Response response = httpClient.newCall(new Request.Builder()
                .url(endpointUrl)
                .post(formBuilder.build())
                .build())
                .execute();

        if (response.isSuccessful()) {
            // Parse the response from the licence service
            return parseLocalResponse(context, response.body().string(), currentId);
        }

        throw new Exception("Cannot get to local licence service");
    }

    /**
     * Parse the remote response
     */
    public static boolean parseRemoteResponse(Context context, String responseString, String newInstallationId) throws Exception {
        boolean valid = false;

        // An empty body throws. A bare "D" sets degraded mode and returns false with no signature
        // check.
        if (responseString.equals(""))
            throw new Exception("Empty Response");
        else if (responseString.equals("D")) {
            // DEGRADED MODE
            AppSettings.setLicenceMode(context, 2);
        } else {
            // Any other reply first resets the mode to normal. A kill or an exception further down
            // leaves it at 3 or 1.
            AppSettings.setLicenceMode(context, 1);

            // Normal or Killed Mode
            String[] response = responseString.split(",");
            // The expected layout is id, version, seconds since the epoch, then the signature
            // last. For a kill reply the layout is "K", then the signature.
            String sig = response[response.length - 1];
            String id = response[0];

            // Kill mode is only entered for a correctly signed "K". An unsigned one throws and
            // leaves the mode at 1.
            if (id.equals("K")) {
                // Do we really want to kill the app
                if (!verifySignature(sig, response))
                    throw new Exception("Licence server requested kill mode, but signing failed");

                // We received a signed K, so Kill the app
                AppSettings.setLicenceMode(context, 3);

            } else {
                String version = response[1];
                // The field is seconds since the epoch, parsed as an int, so a larger value throws
                // NumberFormatException. Multiplying by 1000L keeps the milliseconds in long
                // arithmetic without overflow.
                Date tokenDate = new Date(Integer.parseInt(response[2]) * 1000L);

                // An id or version mismatch is only logged; valid stays false and no exception is
                // raised.
                if (id.equals(newInstallationId) == false) {
                    // The response contained data for another ID
                    TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "License", "Licence rejected, id mismatch"));

                } else if (version.equals(AppSettings.getVersionName(context)) == false) {
                    // The response contained data for another Version
                    TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "License", "Licence rejected, version mismatch"));

                } else {
                    Date now = new Date();

                    // Date calculations
                    Calendar acceptLicenceTime = Calendar.getInstance();
                    acceptLicenceTime.setTime(now);

                    // The token must lie within 16 hours either side of the device clock. A token
                    // stamped 20 hours ago fails, and so does one 17 hours ahead.
                    acceptLicenceTime.add(Calendar.HOUR, 16);
                    Date futureDate = acceptLicenceTime.getTime();    // Up and Down

                    // Resets the calendar to now, because the previous add moved it 16 hours
                    // forward.
                    acceptLicenceTime.setTime(now);
                    acceptLicenceTime.add(Calendar.HOUR, -16);
                    Date pastDate = acceptLicenceTime.getTime();

                    // Does this fall inside 16 hours either side of now?
                    if (tokenDate.before(pastDate) || tokenDate.after(futureDate)) {
                        // The device time is probably wrong, so the check has to happen again once it is set correctly.
                        TaskExecutor.submitLog(new LogWriter(context, "License", "The licence response is out of date. Please check the time on your device."));

                        // A correctly signed but out of date response is reported to the caller
                        if (verifySignature(sig, response))
                            throw new AccessException();

                        // Bad signature, leave the licence invalid.

                    } else {
                        // Both tokens are valid. Check signature returns true
                        valid = verifySignature(sig, response);
                    }
                }
            }
        }

        // Returns false for degraded mode, kill mode and rejected replies alike; callers read the
        // mode from AppSettings to tell them apart.
        return valid;
    }

    /**
     * Parses the local response
     */
    public static boolean parseLocalResponse(Context context, String responseString, String currentId) throws Exception
    {
        boolean valid = false;

        if (responseString.equals(""))
            throw new Exception("Empty Response");
        else {

            // The local reply is id, version, any further fields, then the signature. Every field
            // but the last is covered by the signature.
            String[] response = responseString.split(",");
            String sig = response[response.length - 1];
            String id = response[0];
            // A reply without a comma has only one field, so reading index 1 throws
            // ArrayIndexOutOfBoundsException.
            String version = response[1];

            if (id.equals(currentId) == false) {
                // The response contained data for another ID
                TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "License", "Local Licence rejected, ID mismatch"));

            } else if (version.equals(AppSettings.getVersionName(context)) == false) {
                // The response contained data for another Version
                TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "License", "Local Licence rejected, version mismatch"));

            } else {
                // Both tokens are valid. Check signature returns true
                valid = verifySignature(sig, response);
            }
        }

        return valid;
    }

    /**
     * Verify the signature (the last field) over the other comma separated fields
     */
    private static boolean verifySignature(String sig, String[] response) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        boolean isValid = false;

        // Load the RSA public key
        PublicKey pub = loadPublicKey("RSA");

        // Reconstruct the response string
        StringBuilder responseString = new StringBuilder();
        // Rejoins every field except the last with commas, reproducing the signed text:
        // ["a","b","S"] gives "a,b". String.split drops trailing empty fields, so a reply ending
        // in a comma signs different text.
        for (int i = 0; i < response.length - 1; i++) {
            responseString.append(response[i]);

            if (i != response.length - 2)
                responseString.append(",");
        }

        // Validate the signature
        Signature sig2 = Signature.getInstance("SHA1withRSA");
        sig2.initVerify(pub);
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        sig2.update(responseString.toString().getBytes());

        // Flag 0 is Base64.DEFAULT; malformed Base64 throws IllegalArgumentException.
        byte[] sigToVerify = Base64.decode(sig, 0);
        isValid = sig2.verify(sigToVerify);

        return isValid;
    }

    /**
     * Load Public Key
     * @param algorithm
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    public static PublicKey loadPublicKey(String algorithm) throws NoSuchAlgorithmException, InvalidKeySpecException {

        // Base64 of an X.509 SubjectPublicKeyInfo structure, the form that X509EncodedKeySpec
        // below expects.
        String key =  "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAyDBmRQjyNH4nh8ZhZhiF\n"
        + "w+dZtYfaX4NZOaneC7DeKmCLyu6ZUDDd+zwmF61fXkQT0Ymon5lPy8K/QE/YQ6oz\n"
        + "JgKXWpn/YC2OnnlzLbF4sI5/MmQpYLp6v3z6xxvNjzB93PvDu3sKDQUUshs0HWpW\n"
        + "G35WOGnVqTJGzVX6w6N47T0cy9JxPSD/SMtytQbpiG0/115aSC5bUOb71hQbkyAM\n"
        + "lj3iYmATudRYuxg1fneW8KUp+RD04P5iotBOGxCp5hwyYIjR2a4Tx76bWnUqSlSE\n"
        + "cvpZsZWuxLsH6/6Q/bGfGXWP9aSaehQnNNO2tAGqE/AeQK/PJvl2d0WPHHTook+n\n"
        + "VfpqhQXCAy96xJNy/DiOpKlb4dIxAaj5JtO9uvAcLaXc3LYhVBBjrXkeTSTxUfk1\n"
        + "Jqjgd/j9UVHt072rlpGN6RvXk6Jhl2IxIfQgN/m7BTE1TGEirAzEOmR1FIiLmzs9\n"
        + "o602kb54umaIUI6mR3vnnkKhzoiTwGuP9oXFX/ty6ivmD9m2vs34BS187yVJwQ5F\n"
        + "JL5dWgJRcgPJSRGiVTFXBWoETEu9d0sibHOLxiUq9qPmZNQu5v+mZYUTLHr4M5Lf\n"
        + "4RHI6LNv1GUyXJC+q4Q8uopaOc1ocDpq/MulXYaQKkUaG8zoGgeCbzpam/h7p0YI\n"
        + "qfKhDu70KUIjMIdwldF8fhcCAwEAAQ==";

        byte[] encoded = Base64.decode(key, 0);

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
        // verifySignature passes "RSA"; an algorithm that does not match the key makes
        // generatePublic throw InvalidKeySpecException.
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);

        // The key is decoded and built afresh on every call; nothing is cached.
        return keyFactory.generatePublic(keySpec);
    }
}
