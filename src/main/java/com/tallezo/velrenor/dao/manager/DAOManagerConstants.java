package com.tallezo.velrenor.dao.manager;

public class DAOManagerConstants {

	/**
	 * How an example value is matched. Forms index values() by ordinal, and the user search lists
	 * START, ANYWHERE and EXACT in this order.
	 */
	public enum QUERY_MODE {
		START, ANYWHERE, EXACT, END
	}
}
