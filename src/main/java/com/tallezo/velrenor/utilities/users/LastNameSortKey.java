package com.tallezo.velrenor.utilities.users;

/**
 * Sorts users by surname, then given name and middle initial, ignoring case.
 */
public class LastNameSortKey extends UserNameSortKey implements Comparable<LastNameSortKey> {

	public LastNameSortKey(IUserInfo user) {
		super(user.getSn(), user.getGivenName(), user.getMi());
	}

	public int compareTo(LastNameSortKey other) {
		return compareParts(other);
	}
}
