/*
 * Holds an author's record: a numeric id, a uid, an instance uid, a display name and default
 * school, and who created and last changed it and when. Plain accessors only; nothing is derived
 * or checked.
 */
package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.pm.dto.base.BaseDTO;
import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * An author of content, known across instances by uid.
 */
public class AuthorDTO extends BaseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * uid, instanceUid, defaultSchool, createdBy and modifiedBy are all UUIDs and may be null;
	 * they are separate from the numeric id.
	 */
	private UUID uid;
	private UUID instanceUid;
	private String displayName;
	private UUID defaultSchool;
	/**
	 * The Date fields are stored by reference, so changing a passed Date later changes this record
	 * too.
	 */
	private Date created;
	private UUID createdBy;
	private Date modified;
	private UUID modifiedBy;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public UUID getUid() {
		return uid;
	}

	public void setUid(UUID uid) {
		this.uid = uid;
	}

	public UUID getInstanceUid() {
		return instanceUid;
	}

	public void setInstanceUid(UUID instanceUid) {
		this.instanceUid = instanceUid;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public UUID getDefaultSchool() {
		return defaultSchool;
	}

	public void setDefaultSchool(UUID defaultSchool) {
		this.defaultSchool = defaultSchool;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public UUID getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(UUID createdBy) {
		this.createdBy = createdBy;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public UUID getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(UUID modifiedBy) {
		this.modifiedBy = modifiedBy;
	}
}
