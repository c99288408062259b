package com.tallezo.velrenor.pm.dto.misc;

import java.io.Serializable;
import java.util.Date;

/**
 * A row count with the latest date among the rows.
 */
public class CountDateDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long count;
	private Date date;

	public Long getCount() {
		return count;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
