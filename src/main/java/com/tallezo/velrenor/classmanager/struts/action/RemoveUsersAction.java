/*
 * Checks the class privilege. The selected ids are boxed and removed from the class whose id the
 * session context holds, and a message with the count is saved. The forward is "success" whether
 * or not anything was selected.
 */
package com.tallezo.velrenor.classmanager.struts.action;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.useradmin.struts.actionform.UserSearchActionForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * classmanager/RemoveUsers.do: takes the users selected on the RemoveUser.do list
 * (selectedItems, user ids) out of the current class.
 */
public class RemoveUsersAction extends Action
{
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    Context ctx = Context.getContext(request);
    // A context without the privilege gets the error forward and nothing is removed.
    if (ctx.notAuthorized(ClassPrivilege.DELETE_CLASS_USER))
    {
      return mapping.findForward("authorizationError");
    }
    long[] selected = ((UserSearchActionForm) form).getSelectedItems();
    // A null or empty selection removes nothing and saves no message.
    if (selected != null && selected.length > 0)
    {
      // The service takes boxed ids, so the primitive array is copied into a Long array.
      Long[] ids = new Long[selected.length];
      for (int i = 0; i < selected.length; i++)
      {
        ids[i] = Long.valueOf(selected[i]);
      }
      // The class is the context's cid, not a request parameter.
      ServiceFactory.userRolesInClassesService().removeProfilesFromClass(ids, Long.valueOf(ctx.getCid()));
      ActionMessages messages = new ActionMessages();
      // The count is the number of ids selected.
      messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("classmanager.users.removed.msg", Integer.valueOf(ids.length)));
      saveMessages(request, messages);
    }
    return mapping.findForward("success");
  }
}
