package com.tallezo.velrenor.utilities.struts;

import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.session.Context;

import gateway.ClassConf;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Helpers of the Struts actions: the session, context and class of a request, and messages for
 * the page.
 */
public final class ActionUtils {

	/** Request attribute of a message that the page shows in an alert box. */
	public static final String ALERT = "alert";
	/** Request attribute of a question that the page asks in a confirmation box. */
	public static final String CONFIRM = "confirm";

	private ActionUtils() {
	}

	public static HttpSession getSession(HttpServletRequest request) {
		return request.getSession();
	}

	public static Context getContext(HttpServletRequest request) {
		return Context.getContext(request);
	}

	/** The configuration of the class the user is working in. */
	public static ClassConf getClassConf(HttpServletRequest request) {
		return getContext(request).getClassConf();
	}

	/** The class that owns the resources (web site files, worksheets) of the request. */
	public static ClassDTO getResourceOwner(HttpServletRequest request) {
		Context context = getContext(request);
		return context == null ? null : context.getClassDTO();
	}

	/**
	 * Escapes the text for a JavaScript string literal inside a page; null gives "".
	 */
	public static String javaScriptEscape(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '<': sb.append("\\u003C"); break;
			case '>': sb.append("\\u003E"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static void setAlert(HttpServletRequest request, String message) {
		request.setAttribute(ALERT, message);
	}

	public static void setConfirm(HttpServletRequest request, String message) {
		request.setAttribute(CONFIRM, message);
	}
}
