/*
 * Tracks the Records opened through one lazily created Connection so they can be closed together.
 * openRecord gets the connection, creating it through StoreFactory on first use, applies the
 * stored high-water marks, and adds the record to the list. releaseRecord applies linger, closes
 * the record and drops it from the list. closeAll releases each tracked record and then releases
 * the connection, because both public constructors mark the manager shared. A later openRecord
 * would therefore build a fresh connection. One lock guards connection creation and every list
 * change.
 */
package org.pelvovan;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HandleManager implements Closeable {

	private Connection connection;

	private final int ioThreads;
	private final boolean shared;

	private final List<Record> entries = new CopyOnWriteArrayList<>();

	public HandleManager() {
		this(1);
	}

	public HandleManager(int ioThreads) {
		this(null, true, ioThreads);
	}

	private HandleManager(Connection connection, boolean shared, int ioThreads) {
		super();
		this.connection = connection;
		this.ioThreads = ioThreads;
		this.shared = shared;

		// linger is applied as each record's linger when it is released; the high-water marks go
		// onto each new record.
		this.linger = 0;
		this.rowLimit = 1000;
		this.sendHighWaterMark = 1000;
		this.receiveHighWaterMark = 1000;
	}

	/*
	 * Close
	 */
	public void closeAll() {
		// The copy-on-write list iterates over a snapshot, so releaseRecord can remove entries
		// during this loop.
		for (Record h : entries) {
			releaseRecord(h);
		}
		entries.clear();

		if (isShared()) {
			if (connection != null) {
				connection.release();
				connection = null;
			}
		}
	}

	public Record openRecord(int type) {
		Record rec = getConnection().openRecord(type);
		rec.setReceiveHighWaterMark(receiveHighWaterMark);
		rec.setSendHighWaterMark(sendHighWaterMark);
		try {
			lock.lock();
			entries.add(rec);
		} finally {
			lock.unlock();
		}
		return rec;
	}

	public void releaseRecord(Record rec) {
		if (rec != null) {
			// Linger is set before close so that it governs how long ZeroMQ keeps unsent messages
			// once the socket closes.
			rec.setLinger(linger);
			rec.close();

			try {
				lock.lock();
				entries.remove(rec);
			} finally {
				lock.unlock();
			}

		}
	}

	public boolean isShared() {
		return shared;
	}

	/*
	 * Connection
	 */
	public Connection getConnection() {

		/*
		 * Bind new connection
		 */
		try {
			lock.lock();
			// Checked under the lock so concurrent first callers create only one connection.
			if (connection == null) {
				this.connection = StoreFactory.newConnection(ioThreads);
			}

		} finally {
			lock.unlock();
		}

		return connection;
	}

	/*
	 * Linger / Limits
	 */

	private int linger;

	private int rowLimit;
	private int sendHighWaterMark;
	private int receiveHighWaterMark;

	private final Lock lock = new ReentrantLock();

	@Override
	public void close() {
		closeAll();
	}

}
