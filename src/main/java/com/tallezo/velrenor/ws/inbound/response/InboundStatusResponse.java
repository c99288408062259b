package com.tallezo.velrenor.ws.inbound.response;

import com.tallezo.velrenor.ws.inbound.element.InboundStatusElement;

/**
 * A reply to an LMS that holds only a status.
 */
public class InboundStatusResponse {

	private InboundStatusElement status;

	public InboundStatusElement getStatus() { return status; }
	public void setStatus(InboundStatusElement status) { this.status = status; }
}
