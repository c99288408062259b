package com.tallezo.velrenor.utilities.users;

/**
 * Sorts users by their names in a given order of name parts, ignoring case; missing parts sort
 * first.
 */
abstract class UserNameSortKey {

	private final String[] parts;

	UserNameSortKey(String... parts) {
		this.parts = new String[parts.length];
		for (int i = 0; i < parts.length; i++) {
			this.parts[i] = parts[i] == null ? "" : parts[i];
		}
	}

	int compareParts(UserNameSortKey other) {
		for (int i = 0; i < parts.length; i++) {
			int c = parts[i].compareToIgnoreCase(other.parts[i]);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	@Override
	public String toString() {
		return parts[0];
	}
}
