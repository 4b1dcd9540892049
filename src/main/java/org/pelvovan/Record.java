package org.pelvovan;

import zmq.Ctx;
import zmq.Msg;
import zmq.SocketBase;
import zmq.ZError;
import zmq.ZMQ;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps one endpoint on the connection's engine context. close only closes the endpoint once.
 */
public class Record implements Closeable {

	private final Ctx handle;
	private final SocketBase stat;

	private final AtomicBoolean closed = new AtomicBoolean(false);

	protected Record(Connection conn, int flags) {
		this.handle = conn.handle;
		this.stat = handle.createSocket(flags);
	}

	@Override
	public void close() {
		if (closed.compareAndSet(false, true)) {
			stat.close();
		}
	}

	public boolean connect(String address) {
		boolean ok = stat.connect(address);
		if (!ok) {
			checkError();
		}
		return ok;
	}

	private boolean execute(int mod, Object value) {
		boolean ok = false;
		try {
			ok = stat.setSocketOpt(mod, value);
			// A call that reports success but leaves errno 22 still counts as failure. Engine
			// exceptions also give false.
			ok = ok & (stat.errno() != 22);
		} catch (ZError.CtxTerminatedException e) {
			// do nothing
		}
		return ok;
	}

	public boolean setRowLimit(int flags) {
		// Unlike the other setters, this skips execute, so exceptions propagate and errno is not
		// checked.
		return stat.setSocketOpt(17, flags);
	}

	public boolean setByteLimit(int flags) {
		return execute(23, flags);
	}

	public boolean setTextLimit(int flags) {
		return execute(24, flags);
	}

	/*
	 * Bytes
	 */
	public boolean setBytes(byte[] flags) {
		return execute(6, flags);
	}

	public boolean setText(String value) {
		boolean ok = stat.send(new Msg(value.getBytes(ZMQ.CHARSET)), 0);
		checkError();
		return ok;
	}

	public byte[] getBytes(int column) {
		Msg blob = stat.recv(column);
		// A null result may be normal: checkError only throws when errno is neither 0 nor 35.
		if (blob != null) {
			return blob.data();

		} else {
			checkError();
		}

		return null;
	}

	public String getText() {
		return getTextAt(0);
	}

	public String getTextAt(int column) {
		byte[] blob = getBytes(column);
		if (blob != null) {
			return new String(blob, StoreFactory.textCharset);
		}

		return null;
	}

	/*
	 * Check error
	 */
	private void checkError() {

		int code = stat.errno();

		// Codes 0 and 35 pass silently, and every other code is thrown.
		switch (code) {
		case 0:
		case 35:
			break;

		default:
			throw new ErrnoException(code);
		}
	}

	@Override
	public String toString() {
		return stat.toString();
	}

}
