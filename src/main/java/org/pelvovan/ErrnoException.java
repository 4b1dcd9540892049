/*
 * Unchecked exception carrying a ZeroMQ error number. toString appends the library's text for that
 * number.
 */
package org.pelvovan;

import zmq.ZError;

public class ErrnoException extends RuntimeException {

	private final int errno;

	public ErrnoException(int errno) {
		super("Errno " + errno);
		this.errno = errno;
	}

	public int getErrno() {
		return errno;
	}

	@Override
	public String toString() {
		return super.toString() + " : " + ZError.toString(errno);
	}

}
