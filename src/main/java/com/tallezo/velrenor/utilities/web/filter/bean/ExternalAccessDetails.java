package com.tallezo.velrenor.utilities.web.filter.bean;

import com.tallezo.velrenor.session.SessionManager;
import com.tallezo.velrenor.ws.WSProperties;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells whether the current request comes through an external server's session (a Blackboard or
 * a WebCT Vista session). Without a request there is none.
 */
public class ExternalAccessDetails {

	private final HttpServletRequest request;
	private boolean initialized = false;
	private boolean blackboardSession;
	private boolean vistaSession;

	public ExternalAccessDetails(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * Reads the session marks of the request, once.
	 */
	public ExternalAccessDetails init() {
		if (!initialized) {
			blackboardSession = request != null && SessionManager.isBBSession(request);
			vistaSession = request != null && SessionManager.isVistaSession(request.getSession(false));
			initialized = true;
		}
		return this;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public boolean isExternalSession(WSProperties.wsServerType serverType) {
		init();
		if (serverType == WSProperties.wsServerType.BLACKBOARD) {
			return blackboardSession;
		}
		if (serverType == WSProperties.wsServerType.WEBCT) {
			return vistaSession;
		}
		return false;
	}
}
