package com.tallezo.velrenor.session.auth.utilities.password;

import java.util.Date;

/**
 * How passwords are stored, how a login token is made from a profile, and new passwords.
 */
public interface IPasswordUtils {

	/** Returns the password as it is stored. */
	String encryptPassword(String password);

	/** Returns the token that stands for a login of the profile in a cookie. */
	String encryptToken(long id, Date created, String password);

	/** Returns a new random password of the given length. */
	String generate(int length);
}
