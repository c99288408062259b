package com.tallezo.velrenor.utilities.web;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL-encodes text as UTF-8 and back.
 */
public final class UTF8Encoder {

	private static final String UTF8 = "UTF-8";

	private UTF8Encoder() {
	}

	/**
	 * Percent-encodes the text as UTF-8. With plusForSpace a space becomes "+" (form encoding),
	 * else "%20", which decodeURIComponent also reads. Null stays null.
	 */
	public static String escape(String text, boolean plusForSpace) {
		if (text == null) {
			return null;
		}
		try {
			String escaped = URLEncoder.encode(text, UTF8);
			return plusForSpace ? escaped : escaped.replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Decodes percent-encoded UTF-8. With plusIsSpace a "+" is a space, else it stays "+".
	 * Null stays null.
	 */
	public static String unescape(String text, boolean plusIsSpace) {
		if (text == null) {
			return null;
		}
		try {
			return URLDecoder.decode(plusIsSpace ? text : text.replace("+", "%2B"), UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
