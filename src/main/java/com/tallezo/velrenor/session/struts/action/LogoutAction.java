/*
 * Passes the current session, or null when the request has none since getSession(false) creates
 * none, to ActiveSessions.logoutUser, then redirects to the login page under the context path.
 */
package com.tallezo.velrenor.session.struts.action;

import com.tallezo.velrenor.session.ActiveSessions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * /logout.do: ends the session and goes back to the login page.
 */
public class LogoutAction extends Action
{
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    ActiveSessions.logoutUser(request.getSession(false));
    response.sendRedirect(request.getContextPath() + "/login/login.do");
    return null;
  }
}
