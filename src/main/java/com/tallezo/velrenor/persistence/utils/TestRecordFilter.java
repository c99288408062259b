package com.tallezo.velrenor.persistence.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Conditions for a test record query: classes, assignments, users (single or arrays), assignment
 * modes, a user filter, an activity state and a date range on the start time. TestRecordDAOJdbc
 * turns each item into an AND condition.
 */
public class TestRecordFilter {

	/** Any state other than ACTIVE selects inactive records; REVIEW also requires not fully graded. */
	public enum ActivityState {
		ACTIVE, INACTIVE, REVIEW
	}

	public static final ActivityState ACTIVE = ActivityState.ACTIVE;
	public static final ActivityState REVIEW = ActivityState.REVIEW;

	/** A start time range; a null end leaves it open. */
	public static class DateRange {
		private final Date start;
		private final Date end;

		public DateRange(Date start, Date end) {
			this.start = start;
			this.end = end;
		}

		public Date getStart() {
			return start;
		}

		public Date getEnd() {
			return end;
		}
	}

	private final List<Object> items = new ArrayList<Object>();

	public void add(Object item) {
		items.add(item);
	}

	public void add(Date start, Date end) {
		items.add(new DateRange(start, end));
	}

	public int size() {
		return items.size();
	}

	public Object get(int index) {
		return items.get(index);
	}
}
