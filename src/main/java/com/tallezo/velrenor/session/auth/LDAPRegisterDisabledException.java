package com.tallezo.velrenor.session.auth;

/**
 * The directory user has no profile and registering from the directory is disabled.
 */
public class LDAPRegisterDisabledException extends Exception {

	private static final long serialVersionUID = 1L;

	public LDAPRegisterDisabledException() {
	}

	public LDAPRegisterDisabledException(Throwable cause) {
		super(cause);
	}
}
