package com.tallezo.velrenor.ws.export.element;

import java.util.ArrayList;
import java.util.List;

/**
 * The manifest of an EZTO export: the questions it holds.
 */
public class MapleContentElement {

	private List<MapleQuestionElement> questions = new ArrayList<MapleQuestionElement>();

	public List<MapleQuestionElement> getQuestions() {
		return questions;
	}
}
