// Stands in for the engine library's message (part of the adapter in Engine.java): hands on to
// jeromq's zmq.Msg.
package engine;

import zmq.Msg;

public final class Message {

    private final Msg msg;

    Message(Msg msg) {
        this.msg = msg;
    }

    public byte[] data() {
        return msg.data();
    }
}
