/*
 * Checks the class privilege first. If users are selected, their ids are boxed and added to the
 * current class from the context, and a message with the count is saved. When a search string is
 * present, the matching users go into the request as forms. The forward is always "list", so the
 * page shows the updated search after the users are added.
 */
package com.tallezo.velrenor.classmanager.struts.action;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.useradmin.struts.action.UserSearchAction;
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
 * classmanager/AddUser.do: adds the users selected (selectedItems, user ids) to the current class
 * with the class's default role, users already in it keeping theirs, and lists the active users
 * whose name or login starts with the search string (request attribute "users").
 */
public class AddUsersAction extends Action
{
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    Context ctx = Context.getContext(request);
    // A context without the privilege gets the error forward before the form is read.
    if (ctx.notAuthorized(ClassPrivilege.CREATE_CLASS_USER))
    {
      return mapping.findForward("authorizationError");
    }
    UserSearchActionForm searchForm = (UserSearchActionForm) form;
    long[] selected = searchForm.getSelectedItems();
    // A null or empty selection skips adding and the message and only runs the search.
    if (selected != null && selected.length > 0)
    {
      // The service takes boxed ids, so the primitive array is copied into a Long array.
      Long[] ids = new Long[selected.length];
      for (int i = 0; i < selected.length; i++)
      {
        ids[i] = Long.valueOf(selected[i]);
      }
      ClassDTO classDTO = ctx.getClassDTO();
      ServiceFactory.userRolesInClassesService().addProfilesToClass(ids, Long.valueOf(classDTO.getCid()), classDTO.getDefaultRoleId(), false);
      ActionMessages messages = new ActionMessages();
      // The count is the number of ids selected, so 3 selected with one already in the class still
      // reports 3.
      messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("classmanager.users.added.msg", Integer.valueOf(ids.length)));
      saveMessages(request, messages);
    }
    // Without a search string no "users" attribute is set.
    if (searchForm.getSearchString() != null)
    {
      // Boolean.TRUE limits the search to active users.
      request.setAttribute("users", UserSearchAction.toForms(ServiceFactory.profileService().getUsersStartingWith(searchForm.getSearchString(), Boolean.TRUE)));
    }
    return mapping.findForward("list");
  }
}
