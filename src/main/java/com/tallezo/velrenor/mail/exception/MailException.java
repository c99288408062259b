package com.tallezo.velrenor.mail.exception;

/**
 * A mail that could not be sent.
 */
public class MailException extends Exception {

	private static final long serialVersionUID = 1L;

	public MailException(String message) {
		super(message);
	}

	public MailException(Throwable cause) {
		super(cause);
	}
}
