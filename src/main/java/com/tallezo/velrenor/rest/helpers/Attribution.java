package com.tallezo.velrenor.rest.helpers;

import com.tallezo.velrenor.pm.dto.AuthorDTO;
import com.tallezo.velrenor.pm.dto.SchoolDTO;

import java.util.UUID;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Who a question is credited to: an author (optional) and a school. As a POST body it names the
 * school by uid, or by name for a new school, and whether the author is credited.
 */
@XmlRootElement
public class Attribution {
	private UUID authorUid;
	private String authorName;
	private UUID schoolUid;
	private String schoolName;
	private boolean attributeAuthor;

	public Attribution() {
	}

	public Attribution(AuthorDTO author, SchoolDTO school) {
		if (author != null) {
			this.authorUid = author.getUid();
			this.authorName = author.getDisplayName();
			this.attributeAuthor = true;
		}
		if (school != null) {
			this.schoolUid = school.getUid();
			this.schoolName = school.getName();
		}
	}

	public UUID getAuthorUid() {
		return authorUid;
	}

	public void setAuthorUid(UUID authorUid) {
		this.authorUid = authorUid;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public UUID getSchoolUid() {
		return schoolUid;
	}

	public void setSchoolUid(UUID schoolUid) {
		this.schoolUid = schoolUid;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public boolean isAttributeAuthor() {
		return attributeAuthor;
	}

	public void setAttributeAuthor(boolean attributeAuthor) {
		this.attributeAuthor = attributeAuthor;
	}
}
