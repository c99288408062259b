package com.tallezo.velrenor.session;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

public class SessionAttributeListener  implements HttpSessionAttributeListener {

	
	

	/*(non-Javadoc)
	 * @see javax.servlet.http.HttpSessionAttributeListener#attributeAdded(javax.servlet.http.HttpSessionBindingEvent)
	 */
	public void attributeAdded(HttpSessionBindingEvent event) {
		HttpSession session = event.getSession();
		
		if (session.getAttribute("listenerOff") != null) {
			return;
		}
		
		String name = event.getName();
		Object value = event.getValue();
		
		//if this is the context object, set the current session id in the user table
		if ("context".equals(name) && value != null && value instanceof Context) {
			Context ctx = (Context)value;
			if (ctx.getUser() != null) {
				//store this session id for this user
				try {
					ServiceFactory.profileService().setSessionId(ctx.getUser().getId(), session.getId());
					ctx.getUser().setSessionId(session.getId());}
				catch (ServiceProviderException e) {
					e.printStackTrace();
				}
				
			}
		}
		
	}

	/*(non-Javadoc)
	 * @see javax.servlet.http.HttpSessionAttributeListener#attributeRemoved(javax.servlet.http.HttpSessionBindingEvent)
	 */
	public void attributeRemoved(HttpSessionBindingEvent event) {
	}

	
	
	/*(non-Javadoc)
	 * @see javax.servlet.http.HttpSessionAttributeListener#attributeReplaced(javax.servlet.http.HttpSessionBindingEvent)
	 */
	public void attributeReplaced(HttpSessionBindingEvent event) {
		HttpSession session = event.getSession();
		
		if (session.getAttribute("listenerOff") != null) {
			return;
		}
		
		//need to trap for the "context" attribute being replaced by another session (session teleporting)
		
		if ("context".equals(event.getName())) {
			Object newValue = session.getAttribute("context");
			//if these tests are passed, then someone has been teleported to another session
			if (newValue != null && newValue instanceof Context && !newValue.equals(event.getValue())) {
				Context ctx = (Context)newValue;
				if (ctx.getUser() != null) {
					//store this session id for this user
					try {
						ServiceFactory.profileService().setSessionId(ctx.getUser().getId(), session.getId());
						ctx.getUser().setSessionId(session.getId());}
					catch (ServiceProviderException e) {
							e.printStackTrace();
					}
				}
			}
		}
	}
	
 
 
}
