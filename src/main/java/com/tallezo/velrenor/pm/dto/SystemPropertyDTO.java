/*
 * Holds a key, its value and a group name as three plain strings. Nothing here checks them or ties
 * a key to its group.
 */
package com.tallezo.velrenor.pm.dto;

import java.io.Serializable;

/**
 * A system setting with its group.
 */
public class SystemPropertyDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String value;
	private String group;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}
}
