package com.tallezo.velrenor.qbeditor.struts.action.addquestion;

import org.apache.struts.action.ActionForm;

/**
 * The editor form of one part (SRO) of an inline question: its type and weighting, and for an
 * HTML5 part its answer and grading code.
 */
public class InlineGenericForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String mode;
	private String weighting;
	private String answer;
	private String gradingCode;

	public String getMode() { return mode; }
	public void setMode(String mode) { this.mode = mode; }
	public String getWeighting() { return weighting; }
	public void setWeighting(String weighting) { this.weighting = weighting; }
	public String getAnswer() { return answer; }
	public void setAnswer(String answer) { this.answer = answer; }
	public String getGradingCode() { return gradingCode; }
	public void setGradingCode(String gradingCode) { this.gradingCode = gradingCode; }
}
