// Stands in for the USB serial library's device driver, called as com.a.b.l (no registry serves
// it): a plain USB serial device. Any device that UsbManager hands over counts as supported; open
// claims the interface with a bulk OUT endpoint, the line settings are kept, written bytes go out
// through the device's UsbDeviceConnection, and the read callback is registered.
package com.a.b;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class l {

    private static final int WRITE_TIMEOUT_MS = 1000;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbEndpoint out;
    private w callback;

    private int baudRate;
    private int dataBits;
    private int parity;
    private int stopBits;
    private int flowControl;

    private l(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /** Is the device supported */
    public static boolean a(UsbDevice device) {
        return device != null;
    }

    /** A serial device over the connection, or null when no driver fits */
    public static l a(UsbDevice device, UsbDeviceConnection connection) {
        return a(device) && connection != null ? new l(device, connection) : null;
    }

    /** Open: claim the interface that holds a bulk OUT endpoint */
    public boolean a() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                        && connection.claimInterface(usbInterface, true)) {
                    out = endpoint;
                    return true;
                }
            }
        }
        return false;
    }

    /** Baud rate */
    public void a(int baudRate) {
        this.baudRate = baudRate;
    }

    /** Data bits */
    public void b(int dataBits) {
        this.dataBits = dataBits;
    }

    /** Stop bits */
    public void c(int stopBits) {
        this.stopBits = stopBits;
    }

    /** Parity */
    public void d(int parity) {
        this.parity = parity;
    }

    /** Flow control */
    public void e(int flowControl) {
        this.flowControl = flowControl;
    }

    /** Write: the number of bytes sent, or -1 */
    public int a(byte[] data) {
        return connection.bulkTransfer(out, data, data.length, WRITE_TIMEOUT_MS);
    }

    /** Start reading into the callback */
    public void a(w callback) {
        this.callback = callback;
    }
}
