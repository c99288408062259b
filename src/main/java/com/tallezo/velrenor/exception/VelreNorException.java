package com.tallezo.velrenor.exception;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * An error the user is told about: it holds a message key of the application bundle and the
 * values of its placeholders, and adds itself to the Struts messages of a page.
 */
public class VelreNorException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Object[] values;

	public VelreNorException(String key, Object... values) {
		super(key);
		this.values = values;
	}

	/**
	 * Adds this error's message, by its key and values, to the given messages.
	 */
	public void addMessage(ActionMessages messages) {
		messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(getMessage(), values));
	}
}
