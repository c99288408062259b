package com.tallezo.velrenor.pm.dto;

import java.io.Serializable;

/**
 * The value of an extra profile field for one user.
 */
public class UserFieldValueDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long userId;
	private long fieldId;
	private UserFieldDTO field;
	private String value;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getFieldId() {
		return fieldId;
	}

	public void setFieldId(long fieldId) {
		this.fieldId = fieldId;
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
}
