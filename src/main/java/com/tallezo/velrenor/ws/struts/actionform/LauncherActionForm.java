/*
 * A Struts form bean for an LMS launch request: Struts copies the request parameters of the same
 * names into it through the setters, and the action that handles the launch reads them back
 * through the getters. It holds no logic of its own, so the only rules it keeps are the defaults a
 * field has when its parameter is absent.
 */
package com.tallezo.velrenor.ws.struts.actionform;

import org.apache.struts.action.ActionForm;

/**
 * The parameters of a launch by an LMS (ws/launcher.do): the signed time, the user, the class
 * and course, and what is launched (wsActionID, assignmentId, externalData).
 */
public class LauncherActionForm extends ActionForm {

	/**
	 * ActionForm is Serializable, so the form can be kept in a session.
	 */
	private static final long serialVersionUID = 1L;

	private String wsActionID;
	/**
	 * A Long rather than a long, so a launch without a timestamp leaves it null and this can be
	 * told apart from zero.
	 */
	private Long timestamp;
	private String signature;
	private String userLogin;
	/**
	 * Stays -1 when the launch names no class; assignmentId, by contrast, is left at 0.
	 */
	private long classId = -1;
	private String userRole;
	private String courseId;
	private String firstName;
	private String lastName;
	private String middleName;
	private String userEmail;
	/**
	 * Starts as an empty string, so readers get "" rather than null when no student id is sent.
	 */
	private String studentId = "";
	private long assignmentId;
	private String externalData;

	public String getWsActionID() { return wsActionID; }
	public void setWsActionID(String wsActionID) { this.wsActionID = wsActionID; }
	public Long getTimestamp() { return timestamp; }
	public void setTimestamp(Long timestamp) { this.timestamp = timestamp; }
	public String getSignature() { return signature; }
	public void setSignature(String signature) { this.signature = signature; }
	public String getUserLogin() { return userLogin; }
	public void setUserLogin(String userLogin) { this.userLogin = userLogin; }
	public long getClassId() { return classId; }
	public void setClassId(long classId) { this.classId = classId; }
	public String getUserRole() { return userRole; }
	public void setUserRole(String userRole) { this.userRole = userRole; }
	public String getCourseId() { return courseId; }
	public void setCourseId(String courseId) { this.courseId = courseId; }
	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }
	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }
	public String getMiddleName() { return middleName; }
	public void setMiddleName(String middleName) { this.middleName = middleName; }
	public String getUserEmail() { return userEmail; }
	public void setUserEmail(String userEmail) { this.userEmail = userEmail; }
	public String getStudentId() { return studentId; }
	public void setStudentId(String studentId) { this.studentId = studentId; }
	public long getAssignmentId() { return assignmentId; }
	public void setAssignmentId(long assignmentId) { this.assignmentId = assignmentId; }
	public String getExternalData() { return externalData; }
	public void setExternalData(String externalData) { this.externalData = externalData; }
}
