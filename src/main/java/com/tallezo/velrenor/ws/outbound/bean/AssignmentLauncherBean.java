package com.tallezo.velrenor.ws.outbound.bean;

import java.io.Serializable;

/**
 * The assignment an LMS launched a user into, kept in the session until the assignment starts, with the LMS's data for the grade it will receive.
 */
public class AssignmentLauncherBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long assignmentId;
	private Long classId;
	private String externalData;

	public Long getAssignmentId() { return assignmentId; }
	public void setAssignmentId(Long assignmentId) { this.assignmentId = assignmentId; }
	public Long getClassId() { return classId; }
	public void setClassId(Long classId) { this.classId = classId; }
	public String getExternalData() { return externalData; }
	public void setExternalData(String externalData) { this.externalData = externalData; }
}
