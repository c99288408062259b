package com.tallezo.velrenor.ws.session;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.session.ActiveSessions;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.ws.exception.WsException;
import com.tallezo.velrenor.ws.inbound.request.ConnectRequest;

import gateway.ClassConf;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class WsSession {

	public static boolean isSessionValid(HttpServletRequest request) {
		if (getSession(request) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Try to get a session based on the request
	 * 
	 * @param request
	 * @return HttpSession or null if there is no session or it has no context
	 */
	public static HttpSession getSession(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session != null) {
			Context taContext = Context.getContext(session);
			if (taContext == null) {
				return null;
			}
		} else {
			return null;
		}
		return session;
	}

	public static HttpSession createSession(HttpServletRequest request, ConnectRequest connectRequest) throws WsException {
		// Attempt to retrieve a pre-existing or newly created empty jsession
		HttpSession session = request.getSession();
		
		try {			
			if (connectRequest.getUserLogin().isEmpty()) {
				request.setAttribute("errorMessage", MessageUtils.getMessage("msg.WS.Exception.InvalidRequest"));
				return null;
			} 
			// Create or replace the context of the session; the session is only
			// logged out when a different user or class comes in
			if (!updateContext(request, connectRequest, session)) {
				return null;
			}
			
			if (isSessionValid(request)) {
				updateClass(connectRequest);
			}
			session = getSession(request);
			if (session != null) {
				session.setAttribute("WS_SESSION", true);
			}
			return getSession(request);
		} catch (Exception e) {
			e.printStackTrace();
			throw new WsException(e);
		}
	}
	
	private static boolean updateContext(HttpServletRequest request, ConnectRequest connectRequest, HttpSession session) throws WsException {
		
		// By default, if a prior context is already set, keep it. If necessary it will be logged
		// out afterwards
		HttpSession realSession = session;

		String newUid = connectRequest.getUserLogin();
		long newCid = connectRequest.getClassId();
		Context taContext = Context.getContext(session);
		if (taContext != null) {
			String storedUid = taContext.getUser().getUid();
			long storedCid = taContext.getCid();

			// If the user or the class differ from the stored context, the prior
			// Context() state must not be carried over
			if ((newUid != null) && ((storedUid == null) || !storedUid.equals(newUid) || (storedCid != newCid))) {

				// Invalidate the current session / logout current user since it is not the same user
				ActiveSessions.logoutUser(session);
				realSession = request.getSession(true);
				
				// Clear taContext to force re-creation.
				taContext = null;
			}
		}

		if (taContext == null) {

			// Throttle logins when registered user count alone meets or exceeds the maximum number of
			// simultaneous login sessions.
			RolePrivilegesDTO role;
			try {
				role = ServiceFactory.rolePrivilegesService().findByName(connectRequest.getUserRole());
			} catch (Exception e) {
				role = VelreNorSystemConfiguration.getDEFAULT_ROLE();
			}
			if ((ActiveSessions.getUserCount() >= VelreNorSystemConfiguration.getMAX_USERS()) && (role != null) && !(role.isAdminRole() || role.isFacultyRole())) {
				request.setAttribute("errorMessage", MessageUtils.getMessage("LoginActionForm.systemBusy.error"));
				return false;
			}
			createContext(request, connectRequest, realSession, newCid);
		}
		return true;
	}

	private static Context createContext(HttpServletRequest request, ConnectRequest connectRequest, HttpSession session, long cid) throws WsException {
		UserDTO userDTO = WsSessionUser.getUser(request, connectRequest, cid);
		Context taContext = new Context(userDTO, request);
		taContext.setCid(cid);
		Context.setContext(session, taContext);
		return taContext;
	}
	private static void updateClass(ConnectRequest connectRequest) {
		String courseId = connectRequest.getCourseId();
		ClassConf classConf = SystemConf.getClassConf(connectRequest.getClassId());
		if (classConf != null) {
			if (courseId != null && !courseId.equals(classConf.getCourseId())) {
				try {
					classConf.setCourseId(courseId);
					ServiceFactory.classesService().persistClassDTO(classConf.getClassDTO());
				} catch (Exception e) {
					// We tried updating the class with the new courseId and failed, not a huge problem 
				}
			}
		}
	}

	public static Context getContext(HttpServletRequest request) {
		return Context.getContext(getSession(request));
	}

}
