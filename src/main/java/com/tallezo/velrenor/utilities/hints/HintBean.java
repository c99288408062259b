/*
 * A serializable bean that carries one hint's fields to a page (id, text, name, description,
 * modification time, order position and penalty) with no logic of its own.
 */
package com.tallezo.velrenor.utilities.hints;

import java.io.Serializable;
import java.util.Date;

/**
 * A hint of a question as a page shows it: its text already randomized for the version.
 */
public class HintBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String hint;
	private String name;
	private String description;
	private Date modified;
	private int orderId;
	/**
	 * A boxed Double, so the penalty can be null when none is set, unlike the primitive fields,
	 * which default to 0.
	 */
	private Double penalty;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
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

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public Double getPenalty() {
		return penalty;
	}

	public void setPenalty(Double penalty) {
		this.penalty = penalty;
	}
}
