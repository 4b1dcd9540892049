/*
 * Builds a device identifier and a hardware address by trying sources in order and falling back
 * whenever a value is empty or on a fixed reject list. getDeviceUuid tries the secure Android ID,
 * then the telephony device ID, and hashes the result into a name-based UUID. getMacAddress2 tries
 * the Wi-Fi service, then the wlan0 and eth0 interfaces. Nothing is cached, so every call repeats
 * the lookups.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import uk.org.galrivio.database.LogWriter;

public class DeviceIdentifier {
    private static String TAG = "UuidGenerator";

    public static String getDeviceUuid(Context context) {
        String deviceId = "";

        try {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (isInvalidId(deviceId)) {
                try {
                    final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // This needs the phone-state permission; without it the exception is swallowed
                    // and the rejected Android ID stays, so the checks below still treat it as
                    // invalid.
                    deviceId = tm.getDeviceId();
                } catch (SecurityException e) {
                    // No permission
                }
            }

            // Get the UUID with these details
            if (!isInvalidId(deviceId)) {
                // nameUUIDFromBytes hashes the bytes with MD5 into a version 3 UUID, so the same
                // source ID always gives the same UUID.
                UUID uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
                deviceId = uuid.toString();
            }

            // This check also runs after hashing, so a UUID equal to a listed value is replaced
            // too; the random UUID is not stored and differs on every call.
            if (isInvalidId(deviceId)) {
                deviceId = UUID.randomUUID().toString();
            }

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        return deviceId;
    }

    private static boolean isInvalidId(String deviceId) {
        return Strings.isNullOrEmpty(deviceId)
                || deviceId.equals("9774d56d682e549c")
                || deviceId.equals("19764045b48c416a")
                || deviceId.equals("4c819f3c-3053-392a-bd53-76fe657e3c88");
    }

    public static String getMacAddress2(Context context) {
        String macAddress = getWifiMacAddress(context);

        if (isInvalidMac(macAddress)) {
            macAddress = getInterfaceMacAddress("wlan0");
        }

        if (isInvalidMac(macAddress)) {
            macAddress = getInterfaceMacAddress("eth0");
        }

        // This can still be invalid, for example the default from getInterfaceMacAddress when eth0
        // is absent, so callers should test it with isInvalidMac.
        return macAddress;
    }

    public static boolean isInvalidMac(String macAddress) {
        return Strings.isNullOrEmpty(macAddress)
                || macAddress.equals("00:00:00:00:00:00")
                || macAddress.equals("02:00:00:00:00:00")
                || macAddress.equals("00:15:18:01:81:31");
    }

    private static String getWifiMacAddress(Context context) {
        String mac = "";

        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            mac = wInfo.getMacAddress();
        } catch (Exception e) {
            TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, TAG, "Unable to get Wifi Mac Address: " + e.getMessage()));
        }

        return mac;
    }

    private static String getInterfaceMacAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // A null name matches the first interface; only the first match is examined, and
                // when it has no hardware address the result is an empty string.
                if (interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName))
                    continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                    return "";

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac)
                    buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ignored) {
        }

        // Returned when no interface has the name or enumeration throws; isInvalidMac rejects this
        // value.
        return "02:00:00:00:00:00";
    }
}
