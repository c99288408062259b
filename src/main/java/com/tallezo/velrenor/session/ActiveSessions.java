/*
 * Static helpers that track logged-in users through the session id stored by the profile service.
 * Logging out clears that stored id and then invalidates the live HttpSession if one is still
 * found. Service failures are printed and replaced with fallbacks: empty lists, the MAX_USERS
 * count, or "active" for a status check.
 */
package com.tallezo.velrenor.session;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.UserDTO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActiveSessions {
	public static Log log = LogFactory.getLog(ActiveSessions.class);
	/**
	 * Empty, but removeContext still calls it.
	 */
	private static void updateUsage() {
	}
	/***
	 * Remove the session and context when a session is destroyed
	 */
	public static void removeContext(HttpSession session) {
		if (session != null) {
			try {
				// The stored session id is cleared before the context is cleaned up, so the user
				// stops counting as logged in first.
				ServiceFactory.profileService().resetSessionId(session.getId());
			} catch (ServiceProviderException e) {
				e.printStackTrace();
			}
			Context ctx = getContext(session);
			if (ctx != null) {
				// Closes the math app worksheets the context still holds.
				ctx.closeAllMathAppWorksheets();
				updateUsage();
			}
			reportSessionDestroyed(session, ctx);
		}
	}
	/**
	 * find the session by id and invalidate (if still exists)
	 */
	public static void logoutUser(String sessionId) {
		// When the session is no longer found, only the stored id is reset.
		HttpSession session = SessionListener.getSession(sessionId);
		if (session != null) {
			logoutUser(session);
		} else {
			try {
				ServiceFactory.profileService().resetSessionId(sessionId);
			} catch (ServiceProviderException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * invalidate the session  (if still exists)
	 */
	public static void logoutUser(HttpSession session) {
		if (session != null) {
			try {
				ServiceFactory.profileService().resetSessionId(session.getId());
			} catch (ServiceProviderException e) {
				e.printStackTrace();
			}
			try {
				// Exceptions from invalidate are swallowed, e.g. when the session was already
				// invalidated.
				session.invalidate();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns 0 or 1: it returns 1 whenever a stored session id was found, even if no live
	 * HttpSession remained for it.
	 */
	public static int logoutUser(Context context) {
		int count = 0;
		if ( context != null) {
			String sessionId = null;
			try {
				// Requires context.getUser() to be non-null.
				sessionId = ServiceFactory.profileService().getSessionIdById(context.getUser().getId());
			} catch (ServiceProviderException e) {
				e.printStackTrace();
			}
			if (sessionId != null) {
				logoutUser(sessionId);
				count++;
			} 
		}
		return count;
	}
	
	public static List<UserDTO> getUsers(){
		List<UserDTO> list = new ArrayList<UserDTO>();
		try {
			list = ServiceFactory.profileService().getLoggedInUsers();
		} catch (ServiceProviderException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public static List<UserDTO> getUsers(long classId) {
		// On failure an empty list is returned instead of an error.
		List<UserDTO> list = new ArrayList<UserDTO>();
		try {
			list = ServiceFactory.profileService().getLoggedInUsers(classId);
		} catch (ServiceProviderException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public static Set<UserDTO> getActiveUsers() {
		List<UserDTO> list = new ArrayList<UserDTO>();
		try {
			list = ServiceFactory.profileService().getLoggedInUsers();
		} catch (ServiceProviderException e) {
			e.printStackTrace();
		}
		// Duplicates collapse according to UserDTO's equals and hashCode.
		return new HashSet<UserDTO>(list);
	}
		
	public static int getUserCount() {
		try {
			return ServiceFactory.profileService().getLoggedInCount();
		} catch (ServiceProviderException e) {
			e.printStackTrace();
			// On failure it reports the configured maximum, so the count looks full.
			return VelreNorSystemConfiguration.getMAX_USERS();
		}
	}
	
	public static boolean isActive ( long userId  ){
		try {
			// An id of 0 is treated as logged out without a lookup; a failed lookup falls through
			// to return true.
			return userId == 0 ? false : ServiceFactory.profileService().isLoggedIn(userId);
		} catch (ServiceProviderException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	private static Context getContext(HttpSession session){
		// Returns null when the session has no "context" attribute.
		return (Context) session.getAttribute("context");
	}
	private static void reportSessionDestroyed(HttpSession session,
			Context context) {
		if (log.isDebugEnabled() && session != null) {
				// Only the user's uid is logged, or an empty string when there is no context.
				String user = context == null? "" : context.getUser().getUid();
				// the session id is a credential and is kept out of the log
				log.debug("SESSION LOG  : Destroyed session:"
					    + user);
		}
	}
}
