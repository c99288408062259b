package com.tallezo.velrenor.ws.export.element;

import gateway.question.InformationField;

/**
 * An information field of a question exported as a tag, written "name:value". The field named
 * customtype gives the question's type instead.
 */
public class TagElement {

	private String name;
	private String value;

	public TagElement(InformationField field) {
		this.name = field.getName();
		this.value = field.getValue();
	}

	public boolean isCustomTypeTag() {
		return "customtype".equalsIgnoreCase(name == null ? null : name.trim());
	}

	@Override
	public String toString() {
		return name + ":" + value;
	}
}
