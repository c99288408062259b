/*
 * Any mapping parameter other than "class", including none, gives the system-wide list. Each
 * branch checks its own privilege first. In the class branch with no current class, a
 * "class.none.msg" error is saved and the list page is still shown, with no "users" attribute.
 */
package com.tallezo.velrenor.systemadmin.struts.action;

import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.roleprivileges.SystemPrivilege;
import com.tallezo.velrenor.session.ActiveSessions;
import com.tallezo.velrenor.session.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * The users logged in now (request attribute "users", forward "list"): systemadmin/ActiveUsers.do
 * lists all of them; classmanager/ActiveUsersClass.do (mapping parameter "class") those whose
 * session is in the current class.
 */
public class ActiveUsersAction extends Action
{
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    Context ctx = Context.getContext(request);
    if (!"class".equals(mapping.getParameter()))
    {
      if (ctx.notAuthorized(SystemPrivilege.VIEW_ACTIVE_USERS))
      {
        return mapping.findForward("authorizationError");
      }
      request.setAttribute("users", ActiveSessions.getActiveUsers());
    }
    else if (ctx.notAuthorized(ClassPrivilege.VIEW_CLASS_USER))
    {
      return mapping.findForward("authorizationError");
    }
    else if (ctx.getClassDTO() == null)
    {
      ActionMessages errors = new ActionMessages();
      errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("class.none.msg"));
      saveErrors(request, errors);
    }
    else
    {
      // The list is taken by the current class id from the session's Context.
      request.setAttribute("users", ActiveSessions.getUsers(ctx.getCid()));
    }
    return mapping.findForward("list");
  }
}
