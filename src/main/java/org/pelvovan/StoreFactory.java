package org.pelvovan;

import zmq.ZMQ;

import java.nio.charset.Charset;

/**
 * Re-exports the engine's byte constants and text charset. Record decodes text with textCharset.
 */
public class StoreFactory {
	public static final byte[] firstBytes = ZMQ.MESSAGE_SEPARATOR;

	public static final byte[] secondBytes = ZMQ.SUBSCRIPTION_ALL;

	public static final byte[] thirdBytes = ZMQ.PROXY_PAUSE;

	public static final byte[] fourthBytes = ZMQ.PROXY_RESUME;

	public static final byte[] fifthBytes = ZMQ.PROXY_TERMINATE;

	public static final Charset textCharset = ZMQ.CHARSET;

	public static Connection newConnection(int capacity) {
		// A new connection on every call, with nothing cached.
		Connection conn = new Connection(capacity);
		return conn;
	}

}
