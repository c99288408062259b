package com.tallezo.velrenor.persistence.service.profiles;

import com.tallezo.velrenor.dao.manager.DAOManagerConstants;

/**
 * How a user search matches its values: case and match mode.
 */
public interface IUserSearchFilter {

	public boolean isMatchCase();

	public DAOManagerConstants.QUERY_MODE getMatchMode();
}
