package uk.org.galrivio.command;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.player.PreferenceIds;
import uk.org.galrivio.xmds.StatusUpdateTask;
import uk.org.galrivio.xmds.TaskExecutor;

/**
 * An executable command
 */
public class RunnableCommand implements Runnable {
    Context context;
    private Command command;
    private UsbSerialInterface.UsbReadCallback serialCallback = new SerialDataListener(this);
    private final BroadcastReceiver permissionReceiver = new PermissionReceiver(this);

    public RunnableCommand(Context context, Command command) {
        this.context = context;
        this.command = command;
    }

    @Override
    public void run() {
        try {
            boolean isSuccess = true;
            List<String> output = new ArrayList<>();

            if (command.commandString.startsWith("rs232|")) {
                runRs232();
            } else {
                if (command.commandString.startsWith("intent|")) {
                    String[] intentSettings = command.commandString.split("\\|");

                    final Intent intent = new Intent();
                    intent.setAction(intentSettings[2]);

                    if (intentSettings[1].equals("activity")) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else if (intentSettings[1].equals("service")) {
                        context.startService(intent);
                    } else {
                        context.sendBroadcast(intent);
                    }
                } else {
                    boolean isSystemUid = context.getResources().getBoolean(PreferenceIds.is_system_uid);

                    if (!isSystemUid && eu.chainfire.libsuperuser.Shell.SU.available()) {
                        output = eu.chainfire.libsuperuser.Shell.SU.run(command.commandString);
                    } else if (isSystemUid) {
                        output = eu.chainfire.libsuperuser.Shell.SH.run(command.commandString);
                    } else {
                        isSuccess = false;

                        TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_ERROR,
                                "RunnableCommand - run",
                                "Root access or system signing is required to run commands"));
                    }
                }

                // Run a status update
                if (isSuccess && !Strings.isNullOrEmpty(command.validationString)) {
                    boolean lastCommandSuccess = output.size() > 0
                            && output.contains(command.validationString);

                    TaskExecutor.submitStatusUpdate(new StatusUpdateTask(this.context,
                            "lastCommandSuccess", lastCommandSuccess + ""));
                }
            }
        } catch (Exception e) {
            TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_ERROR,
                    "RunnableCommand - run", e.getMessage()));
        }
    }

    private void runRs232() {
        processRs232Command(false);
    }

    final void processRs232Command(boolean havePermission) {
        try {
            String[] rs232Settings = command.commandString.split("\\|");
            final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

            if (deviceList.isEmpty()) {
                throw new Exception("No devices connected");
            }

            // Get the name of this device
            String[] deviceDetails = rs232Settings[1].split(",");
            UsbDevice device = deviceList.get(deviceDetails[0]);

            if (device == null) {
                throw new Exception("Device " + deviceDetails[0] + " not found");
            }

            // Check that we have permission
            UsbDeviceConnection connection = usbManager.openDevice(device);

            if (connection == null) {
                // Need to get permission
                if (havePermission) {
                    throw new Exception("Still no permission on second request to run command");
                }

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                        new Intent("uk.org.galrivio.alarms.GRANTED_USB_PERMISSION"), 0);
                IntentFilter filter = new IntentFilter("uk.org.galrivio.alarms.GRANTED_USB_PERMISSION");
                context.registerReceiver(permissionReceiver, filter);
                usbManager.requestPermission(device, pendingIntent);

                TaskExecutor
                        .submitLog(new LogWriter(context.getApplicationContext(),
                                LogWriter.TYPE_AUDIT,
                                "RunnableCommand - processRs232Command",
                                "Requesting permission to use requested USB device"));
            } else {
                UsbSerialDevice serialDevice = UsbSerialDevice.createUsbSerialDevice(device, connection);

                if (serialDevice == null) {
                    connection.close();
                    throw new Exception("No driver for given device, even generic CDC driver could not be loaded");
                }

                // Open a connection using this driver
                if (serialDevice.open()) {
                    // Set our settings up
                    serialDevice.setBaudRate(Integer.parseInt(deviceDetails[1]));
                    serialDevice.setDataBits(Integer.parseInt(deviceDetails[2]));
                    serialDevice.setParity(Integer.parseInt(deviceDetails[3]));
                    serialDevice.setStopBits(Integer.parseInt(deviceDetails[4]));
                    serialDevice.setFlowControl(Integer.parseInt(deviceDetails[5]));

                    if (deviceDetails.length >= 7 && deviceDetails[6].equals("1")) {
                        // Treat our string as a Hex string
                        serialDevice.write(BaseEncoding.base16().decode(
                                rs232Settings[2].replace(" ", "")));
                    } else {
                        serialDevice.write(rs232Settings[2].getBytes());
                    }

                    if (!Strings.isNullOrEmpty(command.validationString)) {
                        serialDevice.read(serialCallback);
                    } else {
                        connection.close();
                    }
                } else {
                    connection.close();
                    throw new Exception("Serial port could not be opened, I/O or CDC driver error");
                }
            }
        } catch (Exception e) {
            TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_ERROR,
                    "RunnableCommand - processRs232Command", e.getMessage()));
        }
    }
}
