package com.tallezo.velrenor.persistence.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Sort order for test record queries: each item's toString() is a column expression, sorted
 * ascending or descending.
 */
public class TestRecordOrderSpec {

	private final List<Object> items = new ArrayList<Object>();
	private final List<Boolean> ascending = new ArrayList<Boolean>();

	public int size() {
		return items.size();
	}

	public boolean isAsc(int index) {
		return ascending.get(index);
	}

	public Object getItem(int index) {
		return items.get(index);
	}
}
