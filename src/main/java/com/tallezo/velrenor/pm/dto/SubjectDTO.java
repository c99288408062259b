package com.tallezo.velrenor.pm.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A subject that question groups are filed under, with its names in each language.
 */
public class SubjectDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private UUID uid;
	private UUID parentUid;
	private UUID modifiedBy;
	private List<SubjectNameDTO> names = new ArrayList<SubjectNameDTO>();

	public UUID getUid() {
		return uid;
	}

	public void setUid(UUID uid) {
		this.uid = uid;
	}

	public UUID getParentUid() {
		return parentUid;
	}

	public void setParentUid(UUID parentUid) {
		this.parentUid = parentUid;
	}

	public UUID getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(UUID modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public List<SubjectNameDTO> getNames() {
		return names;
	}

	public void setNames(List<SubjectNameDTO> names) {
		this.names = names;
	}

	/**
	 * A subject is known by its uid: the class lists gather the classes of each subject, loaded
	 * once for every class, under one key.
	 */
	@Override
	public boolean equals(Object other) {
		return other == this || (uid != null && other instanceof SubjectDTO && uid.equals(((SubjectDTO) other).uid));
	}

	@Override
	public int hashCode() {
		return uid == null ? System.identityHashCode(this) : uid.hashCode();
	}
}
