// Stands in for the USB serial library's device driver, UsbSerialDevice (no registry serves it):
// a plain USB serial device. Any device that UsbManager hands over counts as supported; open
// claims the interface with a bulk OUT endpoint, the line settings are kept, written bytes go out
// through the device's UsbDeviceConnection, and the read callback is registered.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class UsbSerialDevice {

    private static final int WRITE_TIMEOUT_MS = 1000;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbEndpoint out;
    private UsbSerialInterface.UsbReadCallback callback;

    private int baudRate;
    private int dataBits;
    private int parity;
    private int stopBits;
    private int flowControl;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /** Is the device supported */
    public static boolean isSupported(UsbDevice device) {
        return device != null;
    }

    /** A serial device over the connection, or null when no driver fits */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return isSupported(device) && connection != null ? new UsbSerialDevice(device, connection) : null;
    }

    /** Open: claim the interface that holds a bulk OUT endpoint */
    public boolean open() {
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
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    /** Data bits */
    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    /** Stop bits */
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    /** Parity */
    public void setParity(int parity) {
        this.parity = parity;
    }

    /** Flow control */
    public void setFlowControl(int flowControl) {
        this.flowControl = flowControl;
    }

    /** Write: the number of bytes sent, or -1 */
    public int write(byte[] data) {
        return connection.bulkTransfer(out, data, data.length, WRITE_TIMEOUT_MS);
    }

    /** Start reading into the callback */
    public void read(UsbSerialInterface.UsbReadCallback callback) {
        this.callback = callback;
    }
}
