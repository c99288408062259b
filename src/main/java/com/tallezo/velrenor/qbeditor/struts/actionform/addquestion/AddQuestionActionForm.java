/*
 * Copies seven question properties between a Properties map and the form's fields, using one key
 * list that the private get and set switch on by name; the public getters and setters serve the
 * editor page.
 */
package com.tallezo.velrenor.qbeditor.struts.actionform.addquestion;

import java.util.Properties;

import org.apache.struts.action.ActionForm;

/**
 * The question editor form: the question's type (mode), name, text, comment, algorithm, information fields
 * and solution, read from and written to the question fields of the same names.
 */
public class AddQuestionActionForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	/**
	 * The keys both fill methods walk; a new copied field needs an entry here and a branch in get
	 * and in set, since a key matched by neither branch falls through to solution.
	 */
	private static final String[] KEYS = { "mode", "name", "question", "comment", "algorithm", "info", "solution" };

	/**
	 * Not in KEYS, so neither fill method reads or writes it.
	 */
	private String uid;
	private String mode;
	private String name;
	private String question;
	private String comment;
	private String algorithm;
	private String info;
	private String solution;

	/** Takes the values of a stored question. */
	public void fillFromFields(Properties fields) {
		// Every key is set, so a key missing from the fields (getProperty gives null) clears
		// whatever value the form held before.
		for (String key : KEYS) {
			set(key, fields.getProperty(key));
		}
	}

	/** Lays the non-null values of the form over the fields. */
	public void fillFields(Properties fields) {
		for (String key : KEYS) {
			String value = get(key);
			// Nulls are skipped so stored fields the form never received keep their value; an
			// empty string still overwrites.
			if (value != null) {
				fields.put(key, value);
			}
		}
	}

	private String get(String key) {
		if (key.equals("mode")) return mode;
		if (key.equals("name")) return name;
		if (key.equals("question")) return question;
		if (key.equals("comment")) return comment;
		if (key.equals("algorithm")) return algorithm;
		if (key.equals("info")) return info;
		return solution;
	}

	private void set(String key, String value) {
		if (key.equals("mode")) mode = value;
		else if (key.equals("name")) name = value;
		else if (key.equals("question")) question = value;
		else if (key.equals("comment")) comment = value;
		else if (key.equals("algorithm")) algorithm = value;
		else if (key.equals("info")) info = value;
		else solution = value;
	}

	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }
	public String getMode() { return mode; }
	public void setMode(String mode) { this.mode = mode; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getQuestion() { return question; }
	public void setQuestion(String question) { this.question = question; }
	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }
	public String getAlgorithm() { return algorithm; }
	public void setAlgorithm(String algorithm) { this.algorithm = algorithm; }
	public String getInfo() { return info; }
	public void setInfo(String info) { this.info = info; }
	public String getSolution() { return solution; }
	public void setSolution(String solution) { this.solution = solution; }
}
