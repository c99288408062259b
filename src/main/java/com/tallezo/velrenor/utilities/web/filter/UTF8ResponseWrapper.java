package com.tallezo.velrenor.utilities.web.filter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Makes a response UTF-8: its character encoding is UTF-8 and any content type set on it says so.
 */
public class UTF8ResponseWrapper extends HttpServletResponseWrapper {

	private static final String UTF8 = "UTF-8";

	public UTF8ResponseWrapper(HttpServletResponse response) {
		super(response);
		response.setCharacterEncoding(UTF8);
	}

	@Override
	public void setContentType(String type) {
		super.setContentType(type);
		super.setCharacterEncoding(UTF8);
	}

	@Override
	public void setCharacterEncoding(String charset) {
		super.setCharacterEncoding(UTF8);
	}
}
