package com.tallezo.velrenor.utilities.web;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request being served, with the server address that the client used.
 */
public class DefaultWebContext {

	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final ServletContext servletContext;

	public DefaultWebContext(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
		this.request = request;
		this.response = response;
		this.servletContext = servletContext;
	}

	public HttpServletRequest getHttpServletRequest() {
		return request;
	}

	public HttpServletResponse getHttpServletResponse() {
		return response;
	}

	/** The context path, such as "/ctx" ("" for the root context). */
	public String getContextName() {
		return request.getContextPath();
	}

	public String getServerName() {
		return request.getServerName();
	}

	public int getServerPort() {
		return request.getServerPort();
	}

	public String getServerScheme() {
		return request.getScheme();
	}

	/**
	 * The URL of the application, ending with "/" after the context path.
	 */
	public URL getServerURL() {
		try {
			return new URL(getServerScheme(), getServerName(), getServerPort(), getContextName() + "/");
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}
}
