package com.tallezo.velrenor.contentmanager.question.dynamic.struts.actionform;

import org.apache.struts.action.ActionForm;

/**
 * A dynamic question's section graded on its own: which question (indexId, dynamicId) and
 * version, the section (index, or solutionIndex when a solution step is verified), the state of
 * earlier sections (correct, studentAttempts), and what is asked (questionStatus: "showSolution",
 * "verifySolution" or a plain grading; nextSection; showHints).
 */
public class DynamicGraderForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private long indexId;
	private String dynamicId = "";
	private String version;
	private int index;
	private int solutionIndex;
	private String questionStatus = "";
	private boolean nextSection;
	private boolean showHints;
	private boolean[] correct = new boolean[0];
	private int[] studentAttempts = new int[0];

	public long getIndexId() { return indexId; }
	public void setIndexId(long indexId) { this.indexId = indexId; }
	public String getDynamicId() { return dynamicId; }
	public void setDynamicId(String dynamicId) { this.dynamicId = dynamicId == null ? "" : dynamicId; }
	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	public int getIndex() { return index; }
	public void setIndex(int index) { this.index = index; }
	public int getSolutionIndex() { return solutionIndex; }
	public void setSolutionIndex(int solutionIndex) { this.solutionIndex = solutionIndex; }
	public String getQuestionStatus() { return questionStatus; }
	public void setQuestionStatus(String questionStatus) { this.questionStatus = questionStatus == null ? "" : questionStatus; }
	public boolean isNextSection() { return nextSection; }
	public void setNextSection(boolean nextSection) { this.nextSection = nextSection; }
	public boolean isShowHints() { return showHints; }
	public void setShowHints(boolean showHints) { this.showHints = showHints; }
	public boolean[] getCorrect() { return correct; }
	public void setCorrect(boolean[] correct) { this.correct = correct; }
	public int[] getStudentAttempts() { return studentAttempts; }
	public void setStudentAttempts(int[] studentAttempts) { this.studentAttempts = studentAttempts; }
}
