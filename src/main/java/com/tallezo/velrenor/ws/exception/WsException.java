package com.tallezo.velrenor.ws.exception;

/**
 * A failure of a web service request, with a message for the caller.
 */
public class WsException extends Exception {

	private static final long serialVersionUID = 1L;

	public WsException(String message) {
		super(message);
	}

	public WsException(Throwable cause) {
		super(cause);
	}
}
