package com.tallezo.velrenor.pm.dto;

import java.io.Serializable;

/**
 * The value of an extra profile field for one user.
 */
public class UserFieldValueDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long userId;
	private UserFieldDTO field;
	private String value;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}



	public UserFieldDTO getField() {
		return field;
	}

	public void setField(UserFieldDTO field) {
		this.field = field;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** The id of the field; 0 without one. */
	public long getFieldId() {
		return field == null ? 0 : field.getId();
	}

	/** Refers to the field by its id only; it is loaded when it is read. */
	public void setFieldId(long fieldId) {
		field = new UserFieldDTO();
		field.setObjectId(fieldId);
	}
}
