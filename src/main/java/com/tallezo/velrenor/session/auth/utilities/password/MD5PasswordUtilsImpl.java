package com.tallezo.velrenor.session.auth.utilities.password;

/**
 * Stores passwords as their MD5 digest, 32 lowercase hexadecimal digits.
 */
public class MD5PasswordUtilsImpl extends PlainPasswordUtilsImpl {

	@Override
	public String encryptPassword(String password) {
		return md5Hex(password);
	}
}
