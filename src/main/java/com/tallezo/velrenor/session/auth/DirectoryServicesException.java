/*
 * Checked exception carrying no message, optionally wrapping the failure that caused it.
 */
package com.tallezo.velrenor.session.auth;

/**
 * The directory service failed.
 */
public class DirectoryServicesException extends Exception {

	private static final long serialVersionUID = 1L;

	public DirectoryServicesException() {
	}

	public DirectoryServicesException(Throwable cause) {
		super(cause);
	}
}
