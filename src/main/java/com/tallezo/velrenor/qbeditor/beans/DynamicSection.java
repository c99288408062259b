/*
 * Models one section of an inline multipart question. The section holds an ordered list that mixes
 * text pieces (String) with part placeholders (Integer part indexes), plus thirteen grading
 * settings. getStart and getEnd scan the list for the first and last placeholder, and isTextOnly
 * builds on getStart. The settings move three ways: in from a parsed Section via readElementsFrom,
 * out to a Section via writeElementsTo, and out to a question-field table via writeFieldsTo, which
 * goes through writeElementsTo so both outputs use the same string forms. The defaults below apply
 * until readElementsFrom overwrites them.
 */
package com.tallezo.velrenor.qbeditor.beans;

import gateway.question.xml.question.section.Section;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * One section of a dynamic (inline multipart) question: its text pieces and part placeholders
 * (Integer part indexes), and its grading settings, kept in the question file as
 * section.&lt;id&gt;.&lt;setting&gt;.
 */
public class DynamicSection implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Used only to build the "section.<id>." key prefix in writeFieldsTo.
	 */
	private int id;
	/**
	 * The order is significant: getStart and getEnd scan it from either end, so placeholders are
	 * expected in part order.
	 */
	private List<Object> questions = new ArrayList<Object>();
	/**
	 * The default grading settings: one attempt, no penalty, a full passing score, unit weights,
	 * feedback shown, answers hidden, no early exit and no skipping.
	 */
	private int attempts = 1;
	private double penalty = 0.0;
	private double passingScore = 1.0;
	private double correctWeight = 1.0;
	private boolean correctDisplay = true;
	private boolean correctShowAnswer = false;
	private boolean correctExit = false;
	private double incorrectWeight = 1.0;
	private boolean incorrectDisplay = true;
	private boolean incorrectShowAnswer = false;
	private boolean incorrectExit = false;
	private boolean allowSkip = false;
	private boolean solutionSection = false;

	public DynamicSection(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/** Adds a text piece (String) or a part placeholder (Integer). */
	public void addQuestion(Object item) {
		// Adding an item of any other type is accepted, but getStart and getEnd ignore it.
		questions.add(item);
	}

	public List<Object> getQuestions() {
		return questions;
	}

	/** The index of the first part in this section, or -1 if it has none. */
	public int getStart() {
		// Returns the first Integer met. For example, the list ["Intro", 3, "and", 4] gives 3.
		for (Object item : questions) {
			if (item instanceof Integer) {
				return ((Integer) item).intValue();
			}
		}
		return -1;
	}

	/** The index of the last part in this section, or -2 if it has none. */
	public int getEnd() {
		// Scans backwards, so ["Intro", 3, "and", 4] gives 4. For a text-only section, -2 stays
		// below getStart's -1, so an inclusive start-to-end range is empty.
		for (int i = questions.size() - 1; i >= 0; i--) {
			if (questions.get(i) instanceof Integer) {
				return ((Integer) questions.get(i)).intValue();
			}
		}
		return -2;
	}

	/** True when the section holds no parts. */
	public boolean isTextOnly() {
		// Relies on getStart returning -1 only when there is no placeholder. A placeholder holding
		// a negative index would also count as text-only.
		return getStart() < 0;
	}

	public void readElementsFrom(Section s) {
		// Only settings present in the Section overwrite the current values; missing ones keep
		// their defaults or earlier values. Each value is trimmed before parsing, so " 3 " gives 3
		// attempts. A non-numeric attempts or number value throws NumberFormatException.
		if (s.attempts != null) attempts = Integer.valueOf(s.attempts.trim());
		if (s.penalty != null) penalty = Double.valueOf(s.penalty.trim());
		if (s.passingScore != null) passingScore = Double.valueOf(s.passingScore.trim());
		if (s.correctWeight != null) correctWeight = Double.valueOf(s.correctWeight.trim());
		// Boolean.valueOf yields true only for "true" in any case, so "yes" or "1" silently
		// becomes false instead of failing.
		if (s.correctDisplay != null) correctDisplay = Boolean.valueOf(s.correctDisplay.trim());
		if (s.correctShowAnswer != null) correctShowAnswer = Boolean.valueOf(s.correctShowAnswer.trim());
		if (s.correctExit != null) correctExit = Boolean.valueOf(s.correctExit.trim());
		if (s.incorrectWeight != null) incorrectWeight = Double.valueOf(s.incorrectWeight.trim());
		if (s.incorrectDisplay != null) incorrectDisplay = Boolean.valueOf(s.incorrectDisplay.trim());
		if (s.incorrectShowAnswer != null) incorrectShowAnswer = Boolean.valueOf(s.incorrectShowAnswer.trim());
		if (s.incorrectExit != null) incorrectExit = Boolean.valueOf(s.incorrectExit.trim());
		if (s.allowSkip != null) allowSkip = Boolean.valueOf(s.allowSkip.trim());
		if (s.solutionSection != null) solutionSection = Boolean.valueOf(s.solutionSection.trim());
	}

	public void writeElementsTo(Section s) {
		// Writes every setting unconditionally, so any values already in the Section are replaced.
		// Doubles print in Java's form, for example 1.0 becomes "1.0", which readElementsFrom
		// parses back to the same value.
		s.attempts = String.valueOf(attempts);
		s.penalty = String.valueOf(penalty);
		s.passingScore = String.valueOf(passingScore);
		s.correctWeight = String.valueOf(correctWeight);
		s.correctDisplay = String.valueOf(correctDisplay);
		s.correctShowAnswer = String.valueOf(correctShowAnswer);
		s.correctExit = String.valueOf(correctExit);
		s.incorrectWeight = String.valueOf(incorrectWeight);
		s.incorrectDisplay = String.valueOf(incorrectDisplay);
		s.incorrectShowAnswer = String.valueOf(incorrectShowAnswer);
		s.incorrectExit = String.valueOf(incorrectExit);
		s.allowSkip = String.valueOf(allowSkip);
		s.solutionSection = String.valueOf(solutionSection);
	}

	/** Writes the settings as the question file keys section.&lt;id&gt;.&lt;setting&gt;. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void writeFieldsTo(Hashtable t) {
		// A fresh Section is used as a scratch buffer so these keys get exactly the strings
		// writeElementsTo produces. Every value comes from String.valueOf on a primitive, so none
		// is null and Hashtable.put cannot reject it.
		Section s = new Section();
		writeElementsTo(s);
		// For section id 2, this yields keys such as "section.2.attempts" mapped to "1" with the
		// defaults.
		String p = "section." + id + ".";
		t.put(p + "attempts", s.attempts);
		t.put(p + "penalty", s.penalty);
		t.put(p + "passingScore", s.passingScore);
		t.put(p + "correctWeight", s.correctWeight);
		t.put(p + "correctDisplay", s.correctDisplay);
		t.put(p + "correctShowAnswer", s.correctShowAnswer);
		t.put(p + "correctExit", s.correctExit);
		t.put(p + "incorrectWeight", s.incorrectWeight);
		t.put(p + "incorrectDisplay", s.incorrectDisplay);
		t.put(p + "incorrectShowAnswer", s.incorrectShowAnswer);
		t.put(p + "incorrectExit", s.incorrectExit);
		t.put(p + "allowSkip", s.allowSkip);
		t.put(p + "solutionSection", s.solutionSection);
	}

	/**
	 * Plain accessors with no range checks. For example, negative attempts or a penalty above 1
	 * are stored and written out as given.
	 */
	public int getAttempts() { return attempts; }
	public void setAttempts(int attempts) { this.attempts = attempts; }
	public double getPenalty() { return penalty; }
	public void setPenalty(double penalty) { this.penalty = penalty; }
	public double getPassingScore() { return passingScore; }
	public void setPassingScore(double passingScore) { this.passingScore = passingScore; }
	public double getCorrectWeight() { return correctWeight; }
	public void setCorrectWeight(double correctWeight) { this.correctWeight = correctWeight; }
	public boolean isCorrectDisplay() { return correctDisplay; }
	public void setCorrectDisplay(boolean correctDisplay) { this.correctDisplay = correctDisplay; }
	public boolean isCorrectShowAnswer() { return correctShowAnswer; }
	public void setCorrectShowAnswer(boolean correctShowAnswer) { this.correctShowAnswer = correctShowAnswer; }
	public boolean isCorrectExit() { return correctExit; }
	public void setCorrectExit(boolean correctExit) { this.correctExit = correctExit; }
	public double getIncorrectWeight() { return incorrectWeight; }
	public void setIncorrectWeight(double incorrectWeight) { this.incorrectWeight = incorrectWeight; }
	public boolean isIncorrectDisplay() { return incorrectDisplay; }
	public void setIncorrectDisplay(boolean incorrectDisplay) { this.incorrectDisplay = incorrectDisplay; }
	public boolean isIncorrectShowAnswer() { return incorrectShowAnswer; }
	public void setIncorrectShowAnswer(boolean incorrectShowAnswer) { this.incorrectShowAnswer = incorrectShowAnswer; }
	public boolean isIncorrectExit() { return incorrectExit; }
	public void setIncorrectExit(boolean incorrectExit) { this.incorrectExit = incorrectExit; }
	public boolean isAllowSkip() { return allowSkip; }
	public void setAllowSkip(boolean allowSkip) { this.allowSkip = allowSkip; }
	public boolean isSolutionSection() { return solutionSection; }
	public void setSolutionSection(boolean solutionSection) { this.solutionSection = solutionSection; }
}
