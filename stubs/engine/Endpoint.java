// Stands in for the engine library's socket (part of the adapter in Engine.java): hands on to
// jeromq's zmq.SocketBase.
package engine;

import zmq.Msg;
import zmq.SocketBase;
import zmq.ZMQ;

public final class Endpoint {

    private final SocketBase socket;

    Endpoint(SocketBase socket) {
        this.socket = socket;
    }

    public boolean setOption(int option, Object value) {
        return socket.setSocketOpt(option, value);
    }

    public int errno() {
        return socket.errno();
    }

    public boolean connect(String address) {
        return socket.connect(address);
    }

    public boolean send(String text) {
        return socket.send(new Msg(text.getBytes(ZMQ.CHARSET)), 0);
    }

    public Message receive(int flags) {
        Msg msg = socket.recv(flags);
        return msg == null ? null : new Message(msg);
    }

    public void close() {
        socket.close();
    }
}
