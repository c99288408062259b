/*
 * Carries rubric page input between Struts and its actions: which rubric and assignment, the
 * record, the rubric's name, content and points, a grading result and score, and a delete
 * confirmation. reset clears most fields before each population, so values from an earlier request
 * do not carry into the next.
 */
package com.tallezo.velrenor.contentmanager.rubric.struts.actionform;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * The rubric pages: the rubric shown (its content, name and total points), and the grading of an
 * external assignment's record with it (record, result, score). actionConfirmed is set once the
 * user confirmed a delete.
 */
public class RubricListForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String actionID;
	/**
	 * Boxed at 0 rather than null, so a request without rubricId still yields a non-null id of 0.
	 */
	private Long rubricId = 0L;
	private long assignmentId;
	/**
	 * -1 until a value is posted, both at construction and after reset.
	 */
	private long trId = -1L;
	private String name;
	private String content;
	private Double totalPoints;
	private String rubricResult;
	private Double score;
	private boolean actionConfirmed;

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		rubricId = 0L;
		trId = -1L;
		name = null;
		content = null;
		totalPoints = null;
		rubricResult = null;
		score = null;
		actionConfirmed = false;
	}

	public String getActionID() { return actionID; }
	public void setActionID(String actionID) { this.actionID = actionID; }
	public Long getRubricId() { return rubricId; }
	public void setRubricId(Long rubricId) { this.rubricId = rubricId; }
	public long getAssignmentId() { return assignmentId; }
	public void setAssignmentId(long assignmentId) { this.assignmentId = assignmentId; }
	public long getTrId() { return trId; }
	public void setTrId(long trId) { this.trId = trId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public Double getTotalPoints() { return totalPoints; }
	public void setTotalPoints(Double totalPoints) { this.totalPoints = totalPoints; }
	public String getRubricResult() { return rubricResult; }
	public void setRubricResult(String rubricResult) { this.rubricResult = rubricResult; }
	public Double getScore() { return score; }
	public void setScore(Double score) { this.score = score; }
	public boolean isActionConfirmed() { return actionConfirmed; }
	public void setActionConfirmed(boolean actionConfirmed) { this.actionConfirmed = actionConfirmed; }
}
