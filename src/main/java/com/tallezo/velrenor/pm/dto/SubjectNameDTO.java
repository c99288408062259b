/*
 * Carries one subject name in one language, linked to its subject by uid, as plain fields with no
 * checks. It does not override equals, so two instances with the same values still compare as
 * different objects.
 */
package com.tallezo.velrenor.pm.dto;

import java.io.Serializable;
import java.util.UUID;

/**
 * The name of a subject in one language.
 */
public class SubjectNameDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private UUID subjectUid;
	private String name;
	private String language;
	private UUID modifiedBy;

	public UUID getSubjectUid() {
		return subjectUid;
	}

	public void setSubjectUid(UUID subjectUid) {
		this.subjectUid = subjectUid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public UUID getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(UUID modifiedBy) {
		this.modifiedBy = modifiedBy;
	}
}
