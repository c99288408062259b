package com.tallezo.velrenor.qbeditor.struts.actionform;

import org.apache.struts.action.ActionForm;

/**
 * The source of a question being edited as text (its fields, one "name=" line, the value lines
 * and an "@" line each).
 */
public class EditSourceActionForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String source = "";

	public String getSource() { return source; }
	public void setSource(String source) { this.source = source == null ? "" : source; }
}
