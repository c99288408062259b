package com.tallezo.velrenor.ws.inbound.response;

import com.tallezo.velrenor.ws.inbound.element.CreateClassElement;

/**
 * The reply to a create-class request: the class (element), and a status on failure.
 */
public class CreateClassResponse extends InboundStatusResponse {

	private CreateClassElement element = new CreateClassElement();

	public CreateClassElement getElement() { return element; }
	public void setElement(CreateClassElement element) { this.element = element; }
}
