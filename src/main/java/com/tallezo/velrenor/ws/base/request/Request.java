package com.tallezo.velrenor.ws.base.request;

/**
 * A signed web service request: its time (ms) and the signature of that time.
 */
public class Request {

	private Long timestamp;
	private String signature;

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[timestamp=" + timestamp + ", signature=" + signature + "]";
	}
}
