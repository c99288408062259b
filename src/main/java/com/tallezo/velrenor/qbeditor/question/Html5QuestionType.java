/*
 * Models an HTML5 part of an inline question by adding an answer and grading code to the base part
 * state. Each of setState, getState and setActionFormState handles these two fields and then
 * delegates to SROQuestionType for the mode and weighting. getMode supplies "Html5", which the
 * base class writes as the mode.
 */
package com.tallezo.velrenor.qbeditor.question;

import com.tallezo.velrenor.qbeditor.struts.action.addquestion.InlineGenericForm;

import java.util.Map;

/**
 * The model of an HTML5 part of an inline question: its answer and its grading code.
 */
public class Html5QuestionType extends SROQuestionType {

	private static final long serialVersionUID = 1L;

	private String answer;
	private String gradingCode;

	public String getMode() {
		return "Html5";
	}

	@Override
	public void setState(Map<String, String> questionData) {
		// Only keys present in the map overwrite, so a partial update keeps the earlier answer or
		// grading code.
		if (questionData.get("answer") != null) {
			answer = questionData.get("answer");
		}
		if (questionData.get("gradingCode") != null) {
			gradingCode = questionData.get("gradingCode");
		}
		// Delegating after the local fields lets the base class apply the weighting from the same
		// map.
		super.setState(questionData);
	}

	@Override
	public Map<String, Object> getState() {
		// The base map already holds "mode" = "Html5" and the weighting. Both fields are added
		// even when null, so getState always has these keys.
		Map<String, Object> m = super.getState();
		m.put("answer", answer);
		m.put("gradingCode", gradingCode);
		return m;
	}

	@Override
	public InlineGenericForm setActionFormState(InlineGenericForm bean) {
		bean.setAnswer(answer);
		bean.setGradingCode(gradingCode);
		// The base call sets the mode and weighting on the same bean and returns it, so this
		// returns the filled bean.
		return super.setActionFormState(bean);
	}
}
