package com.tallezo.velrenor.application;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the application's messages in the bundle named by
 * Constants.MODULES_RESOURCE_BUNDLE_PATH, in the locale chosen for the current client. A key the
 * bundle does not hold is returned as given, so callers may pass either a key or a plain text.
 */
public final class MessageUtils {

	/** Palette labels are held in the same bundle under this prefix. */
	private static final String PALETTE_PREFIX = "Palette.";

	private MessageUtils() {
	}

	public static String getMessage(String key) {
		return getMessage(key, null);
	}

	/**
	 * Returns the message of the key with its {0}, {1}, ... placeholders filled from args.
	 */
	public static String getMessage(String key, Object[] args) {
		String text = lookup(key);
		if (text == null) {
			return key;
		}
		if (args == null || args.length == 0) {
			return text;
		}
		MessageFormat format = new MessageFormat(text, locale());
		return format.format(args);
	}

	/**
	 * Returns the label of a palette token; an unknown token is its own label.
	 */
	public static String getPalette(String token) {
		String text = lookup(PALETTE_PREFIX + token);
		return text == null ? token : text;
	}

	/**
	 * Returns the label made from the palette pattern with the token in its {0} placeholder.
	 */
	public static String getPalette(String pattern, String token) {
		String text = lookup(PALETTE_PREFIX + pattern);
		if (text == null) {
			return token;
		}
		return new MessageFormat(text, locale()).format(new Object[] { token });
	}

	private static Locale locale() {
		return Constants.getAppResourceLocale();
	}

	private static String lookup(String key) {
		if (key == null) {
			return null;
		}
		try {
			return ResourceBundle.getBundle(Constants.MODULES_RESOURCE_BUNDLE_PATH, locale()).getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
