/*
 * Holds one user's result in an external assignment: ids of the assignment and class, an optional
 * rubric id with its result text, a score and the user, whose reference is resolved lazily.
 */
package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.pm.dto.base.BaseDTO;
import java.io.Serializable;

/**
 * The grade of a user in an external assignment.
 */
public class ExternalTestRecordDTO extends BaseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private long assignmentId;
	private long classId;
	private Long rubricId;
	private String rubricResult;
	/**
	 * Boxed, so a null score stays distinct from 0.0.
	 */
	private Double score;
	private UserDTO user;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getAssignmentId() {
		return assignmentId;
	}

	public void setAssignmentId(long assignmentId) {
		this.assignmentId = assignmentId;
	}

	public long getClassId() {
		return classId;
	}

	public void setClassId(long classId) {
		this.classId = classId;
	}

	public Long getRubricId() {
		return rubricId;
	}

	public void setRubricId(Long rubricId) {
		this.rubricId = rubricId;
	}

	public String getRubricResult() {
		return rubricResult;
	}

	public void setRubricResult(String rubricResult) {
		this.rubricResult = rubricResult;
	}

	public Double getScore() {
		return score;
	}

	public void setScore(Double score) {
		this.score = score;
	}

	public UserDTO getUser() {
		// Replaces the field with what BaseDTO.getObject returns, so the resolved user is kept for
		// later calls.
		user = (UserDTO) BaseDTO.getObject(user);
		return user;
	}

	public void setUser(UserDTO user) {
		this.user = user;
	}
}
