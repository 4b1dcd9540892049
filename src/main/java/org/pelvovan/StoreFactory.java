package org.pelvovan;

import engine.Engine;

import java.nio.charset.Charset;

/**
 * Re-exports the engine's byte constants and text charset. Record decodes text with textCharset.
 */
public class StoreFactory {
	public static final byte[] firstBytes = Engine.firstBytes;

	public static final byte[] secondBytes = Engine.secondBytes;

	public static final byte[] thirdBytes = Engine.thirdBytes;

	public static final byte[] fourthBytes = Engine.fourthBytes;

	public static final byte[] fifthBytes = Engine.fifthBytes;

	public static final Charset textCharset = Engine.textCharset;

	public static Connection newConnection(int capacity) {
		// A new connection on every call, with nothing cached.
		Connection conn = new Connection(capacity);
		return conn;
	}

}
