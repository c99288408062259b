package com.tallezo.velrenor.utilities.users;

/**
 * Sorts users by given name, then surname and middle initial, ignoring case.
 */
public class GivenNameSortKey extends UserNameSortKey implements Comparable<GivenNameSortKey> {

	public GivenNameSortKey(IUserInfo user) {
		super(user.getGivenName(), user.getSn(), user.getMi());
	}

	public int compareTo(GivenNameSortKey other) {
		return compareParts(other);
	}
}
