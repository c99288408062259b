/*
 * Mutable implementation of IUserSearchFilter: the setters store case sensitivity and the query
 * mode, and the getters return them; matchCase starts false and matchMode starts null until set.
 */
package com.tallezo.velrenor.persistence.service.profiles;

import com.tallezo.velrenor.dao.manager.DAOManagerConstants;

public class UserSearchFilter implements IUserSearchFilter {

	private boolean matchCase;

	private DAOManagerConstants.QUERY_MODE matchMode;

	public boolean isMatchCase() {
		return matchCase;
	}

	public void setMatchCase(boolean matchCase) {
		this.matchCase = matchCase;
	}

	public DAOManagerConstants.QUERY_MODE getMatchMode() {
		return matchMode;
	}

	public void setMatchMode(DAOManagerConstants.QUERY_MODE matchMode) {
		this.matchMode = matchMode;
	}
}
