/*
 * Carries one query row as five plain properties, with no checks or derived values.
 */
package com.tallezo.velrenor.pm.dto.misc;

import java.io.Serializable;
import java.util.Date;

/**
 * A rubric row: its id, its owner's id, name, total points and date.
 */
public class IdIdNameScoreDateDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * Set and read as given; nothing here relates it to id.
	 */
	private long id2;
	private String name;
	/**
	 * The score and the date are boxed, so a row can leave either one null, while the primitive
	 * ids fall back to 0 when unset.
	 */
	private Double score;
	private Date date;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId2() {
		return id2;
	}

	public void setId2(long id2) {
		this.id2 = id2;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getScore() {
		return score;
	}

	public void setScore(Double score) {
		this.score = score;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
