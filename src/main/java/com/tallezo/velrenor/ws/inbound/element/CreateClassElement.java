package com.tallezo.velrenor.ws.inbound.element;

/**
 * The class created or mapped for an LMS.
 */
public class CreateClassElement {

	private long id;
	private String name;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
