/*
 * Carries a school's uid, name, parent uid and creator uid as plain fields. Unlike most classes
 * here, it does not extend BaseDTO.
 */
package com.tallezo.velrenor.pm.dto;

import java.io.Serializable;
import java.util.UUID;

/**
 * A school that content is attributed to.
 */
public class SchoolDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private UUID uid;
	private String name;
	/**
	 * The parent is linked by uid only, and no parent object is held or loaded.
	 */
	private UUID parentUid;
	private UUID createdBy;

	public UUID getUid() {
		return uid;
	}

	public void setUid(UUID uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public UUID getParentUid() {
		return parentUid;
	}

	public void setParentUid(UUID parentUid) {
		this.parentUid = parentUid;
	}

	public UUID getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(UUID createdBy) {
		this.createdBy = createdBy;
	}
}
