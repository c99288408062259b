/*
 * Holds one hint of a question and moves its data two ways: toProperties writes it into a
 * question's Properties under keys built from the order id, and readElementsFrom copies the set
 * values of an imported Hint element into it.
 */
package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.pm.dto.base.BaseDTO;
import gateway.question.xml.question.hint.Hint;
import java.io.Serializable;
import java.util.Date;
import java.util.Properties;

/**
 * A hint of a question, in its order, with the penalty for viewing it.
 */
public class HintDTO extends BaseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private long questionId;
	private int orderId;
	private String name;
	private String description;
	private String hint;
	private Double penalty;
	private Date modified;

	public void setModifiedLong(long modified) {
		this.modified = new Date(modified);
	}

	/**
	 * Writes this hint into the question's fields under "hint.<order id>", as the question stores
	 * its hints.
	 */
	public void toProperties(Properties fields) {
		// With orderId 2 the keys are hint.2, hint.2.name, hint.2.description, hint.2.penalty and
		// hint.2.modified; a second hint with the same order id overwrites them.
		String key = "hint." + orderId;
		fields.put(key, hint == null ? "" : hint);
		fields.put(key + ".name", name == null ? "" : name);
		fields.put(key + ".description", description == null ? "" : description);
		// Missing texts become empty strings and a missing penalty 0.00, since Properties rejects
		// null values; a set penalty uses Double.toString, so 0.5 gives 0.5, not 0.50.
		fields.put(key + ".penalty", penalty == null ? "0.00" : penalty.toString());
		// Without a modified date the current time in milliseconds is written instead.
		fields.put(key + ".modified", String.valueOf(modified == null ? System.currentTimeMillis() : modified.getTime()));
	}

	/**
	 * Takes the text, name, description and penalty that the imported hint holds.
	 */
	public void readElementsFrom(Hint element) {
		if (element.getText() != null) {
			hint = element.getText();
		}
		if (element.getName() != null) {
			name = element.getName();
		}
		if (element.getDescription() != null) {
			description = element.getDescription();
		}
		// A null or blank penalty keeps the old one; otherwise the trimmed text is parsed, so "
		// 1.5 " gives 1.5, and text that is not a number throws NumberFormatException.
		if (element.getPenalty() != null && element.getPenalty().trim().length() > 0) {
			penalty = Double.valueOf(element.getPenalty().trim());
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getQuestionId() {
		return questionId;
	}

	public void setQuestionId(long questionId) {
		this.questionId = questionId;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public Double getPenalty() {
		return penalty;
	}

	public void setPenalty(Double penalty) {
		this.penalty = penalty;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}
}
