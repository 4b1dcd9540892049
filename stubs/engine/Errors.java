// Stands in for the engine library's error texts (part of the adapter in Engine.java): hands on to
// jeromq's zmq.ZError.
package engine;

import zmq.ZError;

public final class Errors {

    private Errors() {
    }

    public static String toMessage(int errno) {
        return ZError.toString(errno);
    }
}
