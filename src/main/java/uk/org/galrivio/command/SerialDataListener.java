package uk.org.galrivio.command;

import com.a.b.w;

class SerialDataListener implements w {
    final RunnableCommand owner;

    SerialDataListener(RunnableCommand owner) {
        this.owner = owner;
    }

    @Override
    public void a(byte[] data) {
    }
}
