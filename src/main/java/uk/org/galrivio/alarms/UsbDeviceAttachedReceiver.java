/*
 * Records USB attach events in the log. For an ACTION_USB_DEVICE_ATTACHED intent, it reads the
 * UsbDevice extra and asks the usbserial library whether the device is supported. Either way it
 * queues an audit entry with the vendor and device IDs through TaskExecutor.submitLog. Any other
 * action is logged as an error instead.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.xmds.TaskExecutor;

public class UsbDeviceAttachedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
			
			UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			
			// Only the supported entry includes the device name; the unsupported one has vendorId
			// and deviceId alone.
			if (UsbSerialDevice.isSupported(usbDevice)) {
				LogWriter log = new LogWriter(context.getApplicationContext(),
						LogWriter.TYPE_AUDIT, 
						"UsbDeviceAttachedReceiver - onReceive", 
						"Supported USB Device attached: vendorId = " + usbDevice.getVendorId() + 
							", deviceId = " + usbDevice.getDeviceId() + 
							", name = " + usbDevice.getDeviceName());
				
				TaskExecutor.submitLog(log);
			} else {
				LogWriter log = new LogWriter(context.getApplicationContext(),
						LogWriter.TYPE_AUDIT, 
						"UsbDeviceAttachedReceiver - onReceive", 
						"Unsupported USB Device attached: vendorId = " + usbDevice.getVendorId() + 
							", deviceId = " + usbDevice.getDeviceId());
				
				TaskExecutor.submitLog(log);
			}
		} else {
			// Logged as TYPE_ERROR, unlike the two audit entries above.
			LogWriter log = new LogWriter(context.getApplicationContext(),
					LogWriter.TYPE_ERROR, 
					"UsbDeviceAttachedReceiver - onReceive", 
					"Not a device attached event");
			
			TaskExecutor.submitLog(log);
		}
	}

}
