package com.tallezo.velrenor.session.auth;

/**
 * The login or the password is wrong.
 */
public class InvalidCredentialsException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidCredentialsException() {
	}

	public InvalidCredentialsException(Throwable cause) {
		super(cause);
	}
}
