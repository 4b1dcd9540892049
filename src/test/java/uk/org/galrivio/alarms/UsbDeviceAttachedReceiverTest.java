/*
 * Sets the log level to audit, sends the attach broadcast with a blank shadow UsbDevice as its
 * extra, and polls the log table until the receiver's entry appears. A blank device reports vendor
 * and device ids 0 and no name, which gives the exact text expected.
 */
package uk.org.galrivio.alarms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import uk.org.galrivio.database.DatabaseHelper;
import uk.org.galrivio.database.LogCounter;
import uk.org.galrivio.xmds.StandInCms;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * The system's USB attach broadcast reaches the receiver that the manifest registers, which writes
 * an audit log saying whether the device is supported.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbDeviceAttachedReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void anAttachedDeviceIsAuditLogged() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("logLevel", "audit").commit();
        // The level is first written to preferences and takes effect through this load.
        XmdsSettings.load(PreferenceManager.getDefaultSharedPreferences(context), context, true);
        // An upload was just made, so the log stays in the table
        LogCounter.setClock(LocalDateTime.now());

        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, Shadow.newInstanceOf(UsbDevice.class)));
        shadowOf(Looper.getMainLooper()).idle();

        // The entry is written off the main thread, so idling the looper isn't enough; await keeps
        // re-querying until the row is there.
        StandInCms.await(() -> messages().contains("Supported USB Device attached: vendorId = 0, deviceId = 0, name = null"));
        // The failure message lists every audit message found.
        assertTrue(messages().toString(), messages().contains("Supported USB Device attached: vendorId = 0, deviceId = 0, name = null"));
    }

    private List<String> messages() {
        List<String> messages = new ArrayList<>();
        // Reads only the message column of rows in the audit category; try-with-resources closes
        // the cursor even if reading fails.
        try (Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase().query("log", new String[] { "message" }, "cat = 'audit'", null, null, null, null)) {
            while (cursor.moveToNext()) {
                messages.add(cursor.getString(0));
            }
        }
        // An empty list means no audit row has been written yet.
        return messages;
    }
}
