package uk.org.galrivio.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import eu.chainfire.libsuperuser.Shell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import uk.org.galrivio.xmds.StandInCms;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsSettings;
import uk.org.galrivio.xmdsclient.XmdsV3Client;

/**
 * Commands of the settings run on the command pool: an intent command broadcasts its action; a
 * shell command is refused without root or system signing, and with su runs through sh, its output
 * checked against the validation string and reported as a status update. A serial command waits
 * for the user's permission to use the USB device, and stops listening for the answer once it has
 * it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunnableCommandTest.StatusCapture.class, instrumentedPackages = "uk.org.galrivio.xmdsclient")
public class RunnableCommandTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** Keeps the status updates that reach the XMDS client */
    @Implements(XmdsV3Client.class)
    public static class StatusCapture {
        static final List<String> statuses = new CopyOnWriteArrayList<>();

        @Implementation
        protected boolean notifyStatus(String status) {
            statuses.add(status);
            return true;
        }
    }

    /** One USB device, which the user hasn't yet let the player open */
    @Implements(UsbManager.class)
    public static class UnpermittedUsb {
        @Implementation
        protected HashMap<String, UsbDevice> getDeviceList() {
            HashMap<String, UsbDevice> devices = new HashMap<>();
            devices.put("usb1", Shadow.newInstanceOf(UsbDevice.class));
            return devices;
        }

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return null;
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
        }
    }

    @After
    public void suOff() {
        Shell.SU.setAvailable(false);
    }

    @Test
    public void intentBroadcastsAndShellNeedsRoot() throws Exception {
        // The commands as registration stores them in the settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("commands", XmdsSettings.serializeCommands(new ArrayList<>(Arrays.asList(
                command("wake", "intent|broadcast|uk.org.galrivio.WAKE", null), command("check", "echo ok", "ok"))))).commit();
        XmdsSettings.load(prefs, context, true);

        TaskExecutor.submitCommand(new RunnableCommand(context, XmdsSettings.findCommand("wake")));
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        StandInCms.await(() -> !sent.isEmpty());
        assertEquals("uk.org.galrivio.WAKE", sent.get(0).getAction());

        TaskExecutor.submitCommand(new RunnableCommand(context, XmdsSettings.findCommand("check")));
        StandInCms.await(() -> !ShadowLog.getLogsForTag("RunnableCommand - run").isEmpty());
        assertEquals("Root access or system signing is required to run commands", ShadowLog.getLogsForTag("RunnableCommand - run").get(0).msg);
        assertTrue(StatusCapture.statuses.isEmpty());

        // Only a test's own call turns su on
        Shell.SU.setAvailable(true);
        TaskExecutor.submitCommand(new RunnableCommand(context, XmdsSettings.findCommand("check")));
        StandInCms.await(() -> !StatusCapture.statuses.isEmpty());
        assertTrue(StatusCapture.statuses.toString(), StatusCapture.statuses.get(0).startsWith("{\"lastCommandSuccess\":\"true\""));
    }

    @Test
    @Config(shadows = UnpermittedUsb.class)
    public void serialCommandAsksForPermissionOnce() {
        new RunnableCommand(context, command("serial", "rs232|usb1,9600,8,0,1,0|on", null)).run();
        Intent answer = new Intent("uk.org.galrivio.alarms.GRANTED_USB_PERMISSION");
        assertEquals(1, shadowOf(context).getReceiversForIntent(answer).size());

        context.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(context).hasReceiverForIntent(answer));
    }

    private static Command command(String code, String commandString, String validationString) {
        Command command = new Command();
        command.code = code;
        command.commandString = commandString;
        command.validationString = validationString;
        return command;
    }
}
