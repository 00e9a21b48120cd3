/*
 * Unchecked exception for the BPM module, built from a message, a cause, or both.
 */
package com.evletix.fsc.bpm.exception;

public class BpmException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BpmException(String msg) {
		super(msg);
	}

	public BpmException(Throwable cause) {
		super(cause);
	}

	public BpmException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
