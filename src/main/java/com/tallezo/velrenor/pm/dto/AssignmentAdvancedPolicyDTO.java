package com.tallezo.velrenor.pm.dto;

import java.io.Serializable;

/**
 * An advanced policy of an assignment: a keyword that the assignment must have, or must not have.
 */
public class AssignmentAdvancedPolicyDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long assignmentId;
	private int keyword;
	private boolean has;

	public boolean has() {
		return has;
	}

	public void setHas(boolean has) {
		this.has = has;
	}

	public long getAssignmentId() {
		return assignmentId;
	}

	public void setAssignmentId(long assignmentId) {
		this.assignmentId = assignmentId;
	}

	public int getKeyword() {
		return keyword;
	}

	public void setKeyword(int keyword) {
		this.keyword = keyword;
	}
}
