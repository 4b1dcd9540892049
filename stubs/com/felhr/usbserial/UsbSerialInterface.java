// Stands in for the USB serial library's UsbSerialInterface (no registry serves it), with only its
// read callback: onReceivedData(data) is handed the bytes that the device reads.
package com.felhr.usbserial;

public interface UsbSerialInterface {

    interface UsbReadCallback {

        void onReceivedData(byte[] data);
    }
}
