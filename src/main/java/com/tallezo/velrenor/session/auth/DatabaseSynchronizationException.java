package com.tallezo.velrenor.session.auth;

/**
 * The profile could not be synchronized with the directory.
 */
public class DatabaseSynchronizationException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseSynchronizationException() {
	}

	public DatabaseSynchronizationException(Throwable cause) {
		super(cause);
	}
}
