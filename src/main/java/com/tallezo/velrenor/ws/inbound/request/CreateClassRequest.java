package com.tallezo.velrenor.ws.inbound.request;

import com.tallezo.velrenor.ws.base.request.Request;

/**
 * A request of an LMS to map a class to a course (classId), or to create a class (under parentClassId, or at the top).
 */
public class CreateClassRequest extends Request {

	private long classId;
	private long parentClassId;
	private String courseId;
	private String courseName;

	public long getClassId() { return classId; }
	public void setClassId(long classId) { this.classId = classId; }
	public long getParentClassId() { return parentClassId; }
	public void setParentClassId(long parentClassId) { this.parentClassId = parentClassId; }
	public String getCourseId() { return courseId; }
	public void setCourseId(String courseId) { this.courseId = courseId; }
	public String getCourseName() { return courseName; }
	public void setCourseName(String courseName) { this.courseName = courseName; }
}
