/*
 * Carries one query row as four plain properties: an id, a name and two scores, with no checks or
 * derived values.
 */
package com.tallezo.velrenor.pm.dto.misc;

import java.io.Serializable;

/**
 * An external assignment with its score and its total points.
 */
public class IdNameScoreScoreDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	/**
	 * Both scores are boxed Doubles, so either can stay null for a row that lacks it, whereas the
	 * primitive id defaults to 0.
	 */
	private Double score;
	private Double score2;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public Double getScore2() {
		return score2;
	}

	public void setScore2(Double score2) {
		this.score2 = score2;
	}
}
