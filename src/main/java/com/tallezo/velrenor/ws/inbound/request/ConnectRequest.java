/*
 * Holds the fields of an LMS connect request on top of the signed timestamp from Request. These
 * fields are the user's login, names, email, student id and role, and the class and course the
 * launch concerns. Each field is a plain value with a getter and a setter.
 */
package com.tallezo.velrenor.ws.inbound.request;

import com.tallezo.velrenor.ws.base.request.Request;

/**
 * A connect (launch) request of an LMS: the user, the class and the course it maps to.
 */
public class ConnectRequest extends Request {

	private String userLogin;
	/**
	 * This is a primitive long, so a class id that is never set reads as 0, not null.
	 */
	private long classId;
	private String userRole;
	/**
	 * The course id is free text, unlike the numeric class id.
	 */
	private String courseId;
	private String firstName;
	private String lastName;
	private String middleName;
	private String userEmail;
	private String studentId;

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
}
