package com.tallezo.velrenor.ws.export.element;

/**
 * A media file of an exported question, by its name in the export zip.
 */
public class MediaElement {

	private String value;

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
