package com.tallezo.velrenor.ws;

import edu15.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Web service settings, read from system.properties through edu15.Properties.
 */
public class WSProperties {

	/** The LMS kinds whose sessions are told apart. */
	public enum wsServerType { BLACKBOARD, WEBCT }

	/** Seconds a signed request stays valid (WS_REQUEST_TIMEOUT, default 300). */
	public static final long WS_REQUEST_TIMEOUT = Properties.WS_REQUEST_TIMEOUT;

	public static boolean emailAllowed() {
		return Properties.WS_EMAIL_ON_ERROR;
	}

	public static boolean pushGradeAllowed() {
		return Properties.WS_ACTIVE_ALLOWED && Properties.WS_PUSH_GRADE_ALLOWED;
	}

	/** True in a session that an LMS opened through the web services. */
	public static boolean inWSSession(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		return session != null && Boolean.TRUE.equals(session.getAttribute("WS_SESSION"));
	}
}
