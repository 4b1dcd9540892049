package uk.org.galrivio.command;

import com.felhr.usbserial.UsbSerialInterface;

class SerialDataListener implements UsbSerialInterface.UsbReadCallback {
    final RunnableCommand owner;

    SerialDataListener(RunnableCommand owner) {
        this.owner = owner;
    }

    @Override
    public void onReceivedData(byte[] data) {
    }
}
