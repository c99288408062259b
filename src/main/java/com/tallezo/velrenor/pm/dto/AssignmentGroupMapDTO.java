/*
 * Pairs an assignment id with a question group id as one link record.
 */
package com.tallezo.velrenor.pm.dto;

import java.io.Serializable;

/**
 * The question group an assignment takes its questions from.
 */
public class AssignmentGroupMapDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both ids are boxed Longs, so either may be null until set.
	 */
	private Long assignmentId;
	private Long groupId;

	public Long getAssignmentId() {
		return assignmentId;
	}

	public void setAssignmentId(Long assignmentId) {
		this.assignmentId = assignmentId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
}
