package com.tallezo.velrenor.ws.inbound.element;

/**
 * The status of a reply to an LMS: code 0 (done), 1 (error, with its message) or 100 (nothing, or no session); the session concerned.
 */
public class InboundStatusElement {

	private int code;
	private String message;
	private String session;

	public int getCode() { return code; }
	public void setCode(int code) { this.code = code; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public String getSession() { return session; }
	public void setSession(String session) { this.session = session; }
}
