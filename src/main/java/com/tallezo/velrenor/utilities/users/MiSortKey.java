package com.tallezo.velrenor.utilities.users;

/**
 * Sorts users by middle initial, then surname and given name, ignoring case.
 */
public class MiSortKey extends UserNameSortKey implements Comparable<MiSortKey> {

	public MiSortKey(IUserInfo user) {
		super(user.getMi(), user.getSn(), user.getGivenName());
	}

	public int compareTo(MiSortKey other) {
		return compareParts(other);
	}
}
