package com.tallezo.velrenor.qbeditor.question;

import com.tallezo.velrenor.qbeditor.struts.action.addquestion.InlineGenericForm;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The model of one part (SRO) of an inline question while it is edited, kept in the session map
 * "questionModels" by its sro id. Its state is the part's question fields (mode, weighting, ...).
 */
public abstract class SROQuestionType implements Serializable {

	private static final long serialVersionUID = 1L;

	private String weighting = "1";

	public abstract String getMode();

	public void setState(Map<String, String> questionData) {
		if (questionData.get("weighting") != null) {
			weighting = questionData.get("weighting");
		}
	}

	public Map<String, Object> getState() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("mode", getMode());
		m.put("weighting", weighting);
		return m;
	}

	public InlineGenericForm setActionFormState(InlineGenericForm bean) {
		bean.setMode(getMode());
		bean.setWeighting(weighting);
		return bean;
	}
}
