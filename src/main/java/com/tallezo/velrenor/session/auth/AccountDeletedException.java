/*
 * Checked exception with no message of its own; LoginAction reports it like wrong credentials.
 */
package com.tallezo.velrenor.session.auth;

/**
 * The account is deleted.
 */
public class AccountDeletedException extends Exception {

	private static final long serialVersionUID = 1L;

	public AccountDeletedException() {
	}

	public AccountDeletedException(Throwable cause) {
		super(cause);
	}
}
