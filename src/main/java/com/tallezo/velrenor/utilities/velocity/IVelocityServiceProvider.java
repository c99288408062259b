package com.tallezo.velrenor.utilities.velocity;

/**
 * Fills a Velocity template with named values.
 */
public interface IVelocityServiceProvider {

	/** Names the template, a file of the templates folder of this package. */
	void setTemplateName(String templateName);

	void addProperty(String name, Object value);

	/** Returns the template filled with the values added so far. */
	String applyTemplate() throws Exception;
}
