/*
 * Holds three yes/no settings of an assignment as a serializable bean with no logic.
 */
package com.tallezo.velrenor.pm.dto;

import java.io.Serializable;

/**
 * The basic policy of an assignment.
 */
public class AssignmentPolicyDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive booleans, so a new instance has all three off until a setter turns them on.
	 */
	private boolean allowResubmitQuestion;
	private boolean showCurrentGrade;
	/**
	 * Each setting is read and written on its own; no setter changes another.
	 */
	private boolean useLockdown;

	public boolean isAllowResubmitQuestion() {
		return allowResubmitQuestion;
	}

	public void setAllowResubmitQuestion(boolean allowResubmitQuestion) {
		this.allowResubmitQuestion = allowResubmitQuestion;
	}

	public boolean isShowCurrentGrade() {
		return showCurrentGrade;
	}

	public void setShowCurrentGrade(boolean showCurrentGrade) {
		this.showCurrentGrade = showCurrentGrade;
	}

	public boolean isUseLockdown() {
		return useLockdown;
	}

	public void setUseLockdown(boolean useLockdown) {
		this.useLockdown = useLockdown;
	}
}
