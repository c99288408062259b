/*
 * Holds the counts for one logging period, stamped with logTime, plus a restart flag, as plain
 * fields. Every counter is an int set from outside, and nothing here derives one counter from
 * another.
 */
package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.pm.dto.base.BaseDTO;
import java.io.Serializable;
import java.util.Date;

/**
 * The usage counted in one logging period.
 */
public class UsageDTO extends BaseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private Date logTime;
	/**
	 * Starts at 0 on a new instance and holds whatever the setter is given, including a negative
	 * value. It is not tied to the other counters.
	 */
	private int count;
	private int startedAssignments;
	private int finishedAssignments;
	private int logins;
	/**
	 * False on a new instance until setRestart changes it.
	 */
	private boolean restart;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getLogTime() {
		return logTime;
	}

	public void setLogTime(Date logTime) {
		this.logTime = logTime;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getStartedAssignments() {
		return startedAssignments;
	}

	public void setStartedAssignments(int startedAssignments) {
		this.startedAssignments = startedAssignments;
	}

	public int getFinishedAssignments() {
		return finishedAssignments;
	}

	public void setFinishedAssignments(int finishedAssignments) {
		this.finishedAssignments = finishedAssignments;
	}

	public int getLogins() {
		return logins;
	}

	public void setLogins(int logins) {
		this.logins = logins;
	}

	public boolean isRestart() {
		return restart;
	}

	public void setRestart(boolean restart) {
		this.restart = restart;
	}
}
