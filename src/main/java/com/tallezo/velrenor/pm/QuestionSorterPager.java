package com.tallezo.velrenor.pm;

/**
 * Orders a question query and picks one page of it. Its condition follows the query's WHERE
 * clause, on the question table aliased q.
 */
public class QuestionSorterPager {

	public enum SORT_BY {
		NAME("name"), CREATED("created"), LASTMODIFIED("lastmodified");

		private final String column;

		private SORT_BY(String column) {
			this.column = column;
		}

		/**
		 * Returns the sort key of the given name, ignoring case; CREATED when there is none.
		 */
		public static SORT_BY getByName(String name) {
			for (SORT_BY sortBy : values()) {
				if (sortBy.name().equalsIgnoreCase(name)) {
					return sortBy;
				}
			}
			return CREATED;
		}
	}

	public enum ORDER {
		ASCENDING("ASC"), DESCENDING("DESC");

		private final String sql;

		private ORDER(String sql) {
			this.sql = sql;
		}
	}

	private final SORT_BY sortBy;
	private final ORDER order;
	private final Integer pageSize;
	private final Integer page;

	/**
	 * Sorts by name in ascending order, without paging.
	 */
	public QuestionSorterPager() {
		this(SORT_BY.NAME, ORDER.ASCENDING, null, null);
	}

	/**
	 * @param pageSize rows of a page; null or less than one for all rows
	 * @param page the page, counted from 0
	 */
	public QuestionSorterPager(SORT_BY sortBy, ORDER order, Integer pageSize, Integer page) {
		this.sortBy = sortBy;
		this.order = order;
		this.pageSize = pageSize;
		this.page = page;
	}

	/**
	 * Returns the ORDER BY clause, with LIMIT and OFFSET when paging, led by a space.
	 */
	public String getSortByCondition() {
		StringBuilder sql = new StringBuilder(" ORDER BY q.").append(sortBy.column).append(' ').append(order.sql);
		if (pageSize != null && pageSize.intValue() > 0) {
			int offset = page == null ? 0 : page.intValue() * pageSize.intValue();
			sql.append(" LIMIT ").append(pageSize.intValue()).append(" OFFSET ").append(offset);
		}
		return sql.toString();
	}
}
