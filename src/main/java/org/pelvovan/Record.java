/*
 * Owns one ZeroMQ socket created from a Connection's context. It offers connect, option setting,
 * subscribe, text send, and byte or text receive. checkError turns failures into ErrnoException
 * after reading the socket's errno. It lets zero and EAGAIN pass, so a receive with nothing
 * waiting returns null instead of throwing. Option setters other than setLinger return false when
 * the context has been terminated or the library reports EINVAL.
 */
package org.pelvovan;

import zmq.Ctx;
import zmq.Msg;
import zmq.SocketBase;
import zmq.ZError;
import zmq.ZMQ;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicBoolean;

public class Record implements Closeable {

	private final Ctx handle;
	private final SocketBase socket;

	private final AtomicBoolean closed = new AtomicBoolean(false);

	protected Record(Connection conn, int type) {
		this.handle = conn.handle;
		this.socket = handle.createSocket(type);
	}

	@Override
	public void close() {
		// compareAndSet lets only the first of repeated or concurrent calls close the socket.
		if (closed.compareAndSet(false, true)) {
			socket.close();
		}
	}

	public boolean connect(String address) {
		boolean ok = socket.connect(address);
		if (!ok) {
			checkError();
		}
		return ok;
	}

	private boolean setOption(int option, Object value) {
		boolean ok = false;
		try {
			ok = socket.setSocketOpt(option, value);
			// A setSocketOpt call that returned true is still reported as false when errno reads
			// EINVAL.
			ok = ok & (socket.errno() != ZError.EINVAL);
		} catch (ZError.CtxTerminatedException e) {
			// do nothing
		}
		return ok;
	}

	public boolean setLinger(int linger) {
		// Unlike the other setters, this skips setOption, so exceptions propagate and errno is not
		// checked.
		return socket.setSocketOpt(ZMQ.ZMQ_LINGER, linger);
	}

	public boolean setSendHighWaterMark(int limit) {
		return setOption(ZMQ.ZMQ_SNDHWM, limit);
	}

	public boolean setReceiveHighWaterMark(int limit) {
		return setOption(ZMQ.ZMQ_RCVHWM, limit);
	}

	/*
	 * Bytes
	 */
	public boolean subscribe(byte[] topic) {
		return setOption(ZMQ.ZMQ_SUBSCRIBE, topic);
	}

	public boolean send(String text) {
		// Encodes with ZMQ.CHARSET, the same charset that StoreFactory.textCharset exposes for
		// decoding in receiveText.
		boolean ok = socket.send(new Msg(text.getBytes(ZMQ.CHARSET)), 0);
		checkError();
		return ok;
	}

	public byte[] receive(int flags) {
		Msg blob = socket.recv(flags);
		if (blob != null) {
			return blob.data();

		} else {
			checkError();
		}

		return null;
	}

	public String receiveText() {
		return receiveText(0);
	}

	public String receiveText(int flags) {
		byte[] blob = receive(flags);
		if (blob != null) {
			return new String(blob, StoreFactory.textCharset);
		}

		return null;
	}

	/*
	 * Check error
	 */
	private void checkError() {

		int code = socket.errno();

		switch (code) {
		case 0:
		case ZError.EAGAIN:
			break;

		default:
			throw new ErrnoException(code);
		}
	}

	@Override
	public String toString() {
		return socket.toString();
	}

}
