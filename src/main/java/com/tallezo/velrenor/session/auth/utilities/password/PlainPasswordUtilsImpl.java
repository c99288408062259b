package com.tallezo.velrenor.session.auth.utilities.password;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;

/**
 * Stores passwords as given. The login token is the MD5 digest, in hexadecimal, of the profile
 * id, its creation time and its stored password.
 */
public class PlainPasswordUtilsImpl implements IPasswordUtils {

	private static final String PASSWORD_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private final SecureRandom random = new SecureRandom();

	public String encryptPassword(String password) {
		return password;
	}

	public String encryptToken(long id, Date created, String password) {
		return md5Hex(id + ":" + (created == null ? 0L : created.getTime()) + ":" + password);
	}

	public String generate(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(PASSWORD_CHARACTERS.charAt(random.nextInt(PASSWORD_CHARACTERS.length())));
		}
		return sb.toString();
	}

	/**
	 * The MD5 digest of the text's UTF-8 bytes as 32 lowercase hexadecimal digits; null stays null.
	 */
	static String md5Hex(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
