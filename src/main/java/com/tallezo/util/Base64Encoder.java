package com.tallezo.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 text of a string's UTF-8 bytes, by way of server.Base64.
 */
public final class Base64Encoder {

	private Base64Encoder() {
	}

	/**
	 * Appends the Base64 encoding of the text's UTF-8 bytes to the buffer.
	 */
	public static void encode(String text, StringBuffer out) {
		out.append(server.Base64.encode(text.getBytes(StandardCharsets.UTF_8)));
	}
}
