/*
 * Checked exception with no message of its own; LoginAction gives it its own message.
 */
package com.tallezo.velrenor.session.auth;

/**
 * The account is disabled.
 */
public class AccountDisabledException extends Exception {

	private static final long serialVersionUID = 1L;

	public AccountDisabledException() {
	}

	public AccountDisabledException(Throwable cause) {
		super(cause);
	}
}
