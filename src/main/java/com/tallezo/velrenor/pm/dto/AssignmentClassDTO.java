package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.pm.dto.base.BaseDTO;
import java.io.Serializable;
import java.util.Date;

/**
 * The use of an assignment in a class.
 */
public class AssignmentClassDTO extends BaseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private long assignmentId;
	private long classId;
	private ClassDTO classDTO;
	private Date lastModified;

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

	public ClassDTO getClassDTO() {
		return classDTO;
	}

	public void setClassDTO(ClassDTO classDTO) {
		this.classDTO = classDTO;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
}
