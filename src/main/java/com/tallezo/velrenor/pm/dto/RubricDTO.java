/*
 * Holds a rubric's identity, content, point total and owner ids as plain fields. It adds no
 * behaviour of its own beyond what BaseDTO provides.
 */
package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.pm.dto.base.BaseDTO;
import java.io.Serializable;
import java.util.UUID;

/**
 * A rubric table used to grade external assignments.
 */
public class RubricDTO extends BaseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private UUID uid;
	private String name;
	private String content;
	/**
	 * totalPoints and latestRevision are wrapper types, so either can be null. classId and userId
	 * are primitives and default to 0.
	 */
	private Double totalPoints;
	private long classId;
	private long userId;
	private Long latestRevision;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * May return null, and unboxing that into a double throws a NullPointerException.
	 */
	public Double getTotalPoints() {
		return totalPoints;
	}

	public void setTotalPoints(Double totalPoints) {
		this.totalPoints = totalPoints;
	}

	public long getClassId() {
		return classId;
	}

	public void setClassId(long classId) {
		this.classId = classId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public Long getLatestRevision() {
		return latestRevision;
	}

	public void setLatestRevision(Long latestRevision) {
		this.latestRevision = latestRevision;
	}
}
