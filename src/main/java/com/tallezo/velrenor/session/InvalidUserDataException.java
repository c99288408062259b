package com.tallezo.velrenor.session;

/**
 * The user data of a request does not match the session; its messages are shown to the user.
 */
public class InvalidUserDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidUserDataException(String messages) {
		super(messages);
	}

	public String getMessages() {
		return getMessage();
	}
}
