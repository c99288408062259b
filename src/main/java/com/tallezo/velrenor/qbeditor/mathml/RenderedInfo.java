package com.tallezo.velrenor.qbeditor.mathml;

import java.util.Map;

/**
 * The result of MathRenderer.parse: the text to display, the MathML parts it replaced (by id
 * MML_ID_n) and the next free id.
 */
public class RenderedInfo {

	private String question;
	private Map<String, String> map;
	private String index;

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public Map<String, String> getMap() {
		return map;
	}

	public void setMap(Map<String, String> map) {
		this.map = map;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}
}
