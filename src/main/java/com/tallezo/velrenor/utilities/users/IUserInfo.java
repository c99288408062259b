package com.tallezo.velrenor.utilities.users;

/**
 * The names of a user, as shown and as sorted.
 */
public interface IUserInfo {

	/** The name shown for the user: given name, middle initial and surname. */
	String getDisplayName();

	String getGivenName();

	String getMi();

	String getSn();
}
