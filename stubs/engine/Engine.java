// Stands in for the engine library that org/pelvovan calls, which no registry serves: a thin
// adapter that hands every call on to jeromq's package zmq.
package engine;

import java.nio.charset.Charset;

import zmq.ZMQ;

public final class Engine {

    public static final byte[] firstBytes = ZMQ.MESSAGE_SEPARATOR;
    public static final byte[] secondBytes = ZMQ.SUBSCRIPTION_ALL;
    public static final byte[] thirdBytes = ZMQ.PROXY_PAUSE;
    public static final byte[] fourthBytes = ZMQ.PROXY_RESUME;
    public static final byte[] fifthBytes = ZMQ.PROXY_TERMINATE;

    public static final Charset textCharset = ZMQ.CHARSET;

    private Engine() {
    }

    public static EngineContext createContext(int ioThreads) {
        return new EngineContext(ZMQ.init(ioThreads));
    }
}
