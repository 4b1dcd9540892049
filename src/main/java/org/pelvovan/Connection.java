/*
 * Wraps one ZeroMQ context, created with the given I/O thread count, and hands out Record sockets
 * built on it. release and close terminate that context at most once.
 */
package org.pelvovan;

import zmq.Ctx;
import zmq.ZMQ;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicBoolean;

public class Connection implements Closeable {

	/**
	 * Package-private so Record can create its socket from this context.
	 */
	final Ctx handle;
	private final AtomicBoolean closed = new AtomicBoolean(false);

	protected Connection(int ioThreads) {
		super();
		handle = ZMQ.init(ioThreads);
	}

	public void release() {
		// compareAndSet lets only the first of repeated or concurrent calls terminate the context.
		if (closed.compareAndSet(false, true)) {
			handle.terminate();
		}
	}

	public Record openRecord(int type) {
		return new Record(this, type);
	}

	@Override
	public void close() {
		this.release();
	}

}
