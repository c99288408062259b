/*
 * Holds a row's id, score and user id with no logic. All three are primitives, so an unset score
 * reads as 0.0 and is never null.
 */
package com.tallezo.velrenor.pm.dto.misc;

import java.io.Serializable;

/**
 * A test record id with its score and user id.
 */
public class IdScoreUseridDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private double score;
	private long userid;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public long getUserid() {
		return userid;
	}

	public void setUserid(long userid) {
		this.userid = userid;
	}
}
