/*
 * Re-exports ZeroMQ's protocol byte constants and text charset under local names. It is also the
 * factory HandleManager uses to create Connections, since Connection's constructor is protected.
 */
package org.pelvovan;

import zmq.ZMQ;

import java.nio.charset.Charset;

public class StoreFactory {
	public static final byte[] messageSeparator = ZMQ.MESSAGE_SEPARATOR;

	public static final byte[] subscriptionAll = ZMQ.SUBSCRIPTION_ALL;

	public static final byte[] proxyPause = ZMQ.PROXY_PAUSE;

	public static final byte[] proxyResume = ZMQ.PROXY_RESUME;

	public static final byte[] proxyTerminate = ZMQ.PROXY_TERMINATE;

	public static final Charset textCharset = ZMQ.CHARSET;

	public static Connection newConnection(int ioThreads) {
		return new Connection(ioThreads);
	}

}
