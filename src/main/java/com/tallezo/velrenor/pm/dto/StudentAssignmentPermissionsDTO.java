/*
 * Holds one permission grant and answers whether it covers a required action. isActionAllowed
 * matches the stored action either directly or through two combined values. getAssignmentDTO
 * passes the stored assignment through BaseDTO.getObject on each read, while the class and user
 * fields are returned as stored.
 */
package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.pm.dto.base.BaseDTO;
import gateway.StudentGateway;
import java.io.Serializable;
import java.util.Date;

/**
 * What a student may do on an assignment of a class, who allowed it and until when.
 */
public class StudentAssignmentPermissionsDTO extends BaseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private StudentGateway.AUTHORIZATION_TYPE actionAllowed;
	private AssignmentDTO assignmentDTO;
	private ClassDTO classDTO;
	private UserDTO userDTO;
	private UserDTO authorizingUserDTO;
	private Date permissionDate;
	private Date endTime;
	private Integer timeLimit;

	/**
	 * Reads the id from the field directly without going through BaseDTO.getObject, and gives 0
	 * when no assignment is held.
	 */
	public long getAssignmentId() {
		return assignmentDTO == null ? 0 : assignmentDTO.getId();
	}

	/**
	 * Tells whether the permission allows the action: the same permission, or one that joins
	 * starting or re-entering with grading.
	 */
	public boolean isActionAllowed(StudentGateway.AUTHORIZATION_TYPE required) {
		// Compares enum references, so a null stored action also matches a null required one.
		if (actionAllowed == required) {
			return true;
		}
		// For example, ALLOW_START_AND_GRADE covers ALLOW_NEW_TEST and ALLOW_GRADING but not
		// ALLOW_RE_ENTRY.
		if (actionAllowed == StudentGateway.AUTHORIZATION_TYPE.ALLOW_START_AND_GRADE) {
			return required == StudentGateway.AUTHORIZATION_TYPE.ALLOW_NEW_TEST || required == StudentGateway.AUTHORIZATION_TYPE.ALLOW_GRADING;
		}
		// ALLOW_RE_ENTRY_AND_GRADE covers ALLOW_RE_ENTRY and ALLOW_GRADING but not ALLOW_NEW_TEST.
		if (actionAllowed == StudentGateway.AUTHORIZATION_TYPE.ALLOW_RE_ENTRY_AND_GRADE) {
			return required == StudentGateway.AUTHORIZATION_TYPE.ALLOW_RE_ENTRY || required == StudentGateway.AUTHORIZATION_TYPE.ALLOW_GRADING;
		}
		// Any other stored value covers only itself. For example, ALLOW_GRADING does not cover
		// ALLOW_START_AND_GRADE.
		return false;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public StudentGateway.AUTHORIZATION_TYPE getActionAllowed() {
		return actionAllowed;
	}

	public void setActionAllowed(StudentGateway.AUTHORIZATION_TYPE actionAllowed) {
		this.actionAllowed = actionAllowed;
	}

	public AssignmentDTO getAssignmentDTO() {
		// The field is overwritten with what BaseDTO.getObject returns, so later reads reuse that
		// object.
		assignmentDTO = (AssignmentDTO) BaseDTO.getObject(assignmentDTO);
		return assignmentDTO;
	}

	public void setAssignmentDTO(AssignmentDTO assignmentDTO) {
		this.assignmentDTO = assignmentDTO;
	}

	public ClassDTO getClassDTO() {
		return classDTO;
	}

	public void setClassDTO(ClassDTO classDTO) {
		this.classDTO = classDTO;
	}

	public UserDTO getUserDTO() {
		return userDTO;
	}

	public void setUserDTO(UserDTO userDTO) {
		this.userDTO = userDTO;
	}

	public UserDTO getAuthorizingUserDTO() {
		return authorizingUserDTO;
	}

	public void setAuthorizingUserDTO(UserDTO authorizingUserDTO) {
		this.authorizingUserDTO = authorizingUserDTO;
	}

	public Date getPermissionDate() {
		return permissionDate;
	}

	public void setPermissionDate(Date permissionDate) {
		this.permissionDate = permissionDate;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Integer getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(Integer timeLimit) {
		this.timeLimit = timeLimit;
	}
}
