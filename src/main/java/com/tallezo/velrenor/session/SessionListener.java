package com.tallezo.velrenor.session;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates a session table so that any HttpSession can be found in memory from its id
 *
 */
public class SessionListener implements HttpSessionListener {
	
	Log log = LogFactory.getLog(SessionListener.class);

	private static Map<String, HttpSession> sessions = Collections.synchronizedMap(new HashMap<String, HttpSession>());
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
	 */
	public void sessionCreated(HttpSessionEvent event) {		
		synchronized(sessions){
			sessions.put(event.getSession().getId(), event.getSession());
		}
		if (log.isDebugEnabled()) {
			log.debug("Initializing session:" + event.getSession().getId());
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.http.HttpSessionEvent)
	 */
	public void sessionDestroyed(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		if (log.isDebugEnabled()) {
			log.debug("Destroying session:" + event.getSession().getId());
		}
		ActiveSessions.removeContext(session);
		synchronized(sessions){
			sessions.remove(session.getId());
		}
	}
	
	/**
	 * Retrieve a session from its key (session id)
	 * @param sessionId
	 */
	public static HttpSession getSession(String sessionId) {
		synchronized(sessions){
			return sessions.get(sessionId);
		}
	}

}
