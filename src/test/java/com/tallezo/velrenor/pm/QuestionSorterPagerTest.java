/*
 * Checks the SQL tail that the question sorter and pager builds, and the lookup of privacy levels
 * by their stored id.
 */
package com.tallezo.velrenor.pm;

import static org.junit.Assert.assertEquals;

import com.tallezo.velrenor.pm.QuestionSorterPager.ORDER;
import com.tallezo.velrenor.pm.QuestionSorterPager.SORT_BY;

import org.junit.Test;

public class QuestionSorterPagerTest {

	@Test
	public void ordersAndPicksThePageCountedFromZero() {
		// Page 2 with a size of 5 skips 2 × 5 = 10 rows, so pages count from zero.
		assertEquals(" ORDER BY q.name DESC LIMIT 5 OFFSET 10",
				new QuestionSorterPager(SORT_BY.getByName("Name"), ORDER.DESCENDING, 5, 2).getSortByCondition());
		// An unknown sort name falls back to creation time, and a null size and page add no LIMIT
		// or OFFSET.
		assertEquals(" ORDER BY q.created ASC",
				new QuestionSorterPager(SORT_BY.getByName("unknown"), ORDER.ASCENDING, null, null).getSortByCondition());
	}

	@Test
	public void privacyLevelsAreFoundByTheirStoredId() {
		assertEquals(Constants.PRIVACY_LEVEL.PRIVATE, Constants.PRIVACY_LEVEL.getLevelById(10));
		assertEquals(Constants.PRIVACY_LEVEL.PUBLIC, Constants.PRIVACY_LEVEL.getLevelById(Constants.PRIVACY_LEVEL.PUBLIC.id()));
	}
}
