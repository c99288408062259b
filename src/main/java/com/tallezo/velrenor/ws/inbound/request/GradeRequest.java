/*
 * Carries the parameters of a grade request: a class id, assignment ids, a user filter, a
 * start/end date pair and a score type. Each getter swaps a null field for 0, an empty string, an
 * empty list or the default score type, so callers never get null back; a fresh list returned for
 * a null field is not stored.
 */
package com.tallezo.velrenor.ws.inbound.request;

import com.tallezo.velrenor.ws.base.request.Request;

import edu15.Properties;

import java.util.ArrayList;

public class GradeRequest extends Request{

	Long classId;
	ArrayList<Long> assignmentList = new ArrayList<Long>();
	String userFilter = "";
	
	Long startDate = 0L;
	Long endDate = 0L;
	Integer scoreType = Properties.GRADE_EXPORT_TYPE.ordinal();

	public ArrayList<Long> getAssignmentList() {
		return assignmentList == null ? new ArrayList<Long>() : assignmentList;
	}

	public Long getClassId() {
		return classId == null ? 0L : classId;
	}

	public Long getEndDate() {
		return endDate == null ? 0L : endDate;
	}

	public Integer getScoreType() {
		// Null and any value above 2 both fall back to the ordinal of
		// Properties.GRADE_EXPORT_TYPE, so 5 gives that default while 2 comes back unchanged.
		return (scoreType==null || scoreType>2) ? Properties.GRADE_EXPORT_TYPE.ordinal() : scoreType;
	}

	public Long getStartDate() {
		return startDate == null ? 0L : startDate;
	}

	public String getUserFilter() {
		return userFilter == null ? "" : userFilter;
	}

	public void setAssignmentList(ArrayList<Long> assignmentList) {
		this.assignmentList = assignmentList;
	}

	public void setClassId(Long classId) {
		this.classId = classId;
	}

	public void setEndDate(Long endDate) {
		this.endDate = endDate;
	}

	public void setScoreType(Integer scoreType) {
		this.scoreType = scoreType;
	}

	public void setStartDate(Long startDate) {
		this.startDate = startDate;
	}

	public void setUserFilter(String userFilter) {
		this.userFilter = userFilter;
	}
	
}
