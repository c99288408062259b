package com.tallezo.velrenor.pm.dto.misc;

import java.io.Serializable;
import java.util.Date;

/**
 * A user id and login with a score, its date and the external data of the attempt.
 */
public class IdStringScoreDateDataDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String string;
	private double score;
	private Date date;
	private String data;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = string;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
