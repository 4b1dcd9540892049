package uk.org.galrivio.command;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.xmds.TaskExecutor;

class PermissionReceiver extends BroadcastReceiver {
    final RunnableCommand owner;

    PermissionReceiver(RunnableCommand owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("uk.org.galrivio.alarms.GRANTED_USB_PERMISSION".equals(action)) {
            owner.context.unregisterReceiver(this);
            synchronized (this) {
                final UsbDevice deviceReceived = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    TaskExecutor.submitLog(new LogWriter(owner.context, LogWriter.TYPE_ERROR,
                            "RunnableCommand - processRs232Command",
                            "Permission Granted"));
                    owner.processRs232Command(true);
                } else {
                    TaskExecutor.submitLog(new LogWriter(owner.context, LogWriter.TYPE_ERROR,
                            "RunnableCommand - processRs232Command",
                            "Permission Denied in Receiver"));
                }
            }
        }
    }
}
