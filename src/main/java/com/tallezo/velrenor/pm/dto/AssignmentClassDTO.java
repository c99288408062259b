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



	public ClassDTO getClassDTO() {
		classDTO = (ClassDTO) BaseDTO.getObject(classDTO);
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

	/** The id of the classDTO; 0 without one. */
	public long getClassId() {
		return classDTO == null ? 0 : classDTO.getId();
	}

	/** Refers to the classDTO by its id only; it is loaded when it is read. */
	public void setClassId(long classId) {
		classDTO = new ClassDTO();
		classDTO.setObjectId(classId);
	}
}
