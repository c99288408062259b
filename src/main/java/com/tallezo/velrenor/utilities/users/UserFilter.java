package com.tallezo.velrenor.utilities.users;

/**
 * A condition that narrows a list of users.
 */
public abstract class UserFilter {

	/** Tells whether the filter keeps every user. */
	public abstract boolean isEmpty();

	/** Returns the value for an SQL LIKE that matches the users kept. */
	public abstract String getSqlLikeValue();
}
