/*
 * Handles the proctor form's permission request. It first checks the VIEW_PROCTOR_TOOLS privilege,
 * then finds the requested assignment in the session's class configuration by content id and
 * validates the permission ordinal and the selection. It then applies that AUTHORIZATION_TYPE to
 * each selected user whose profile is found, recording the current user as the one who set it.
 * Invalid input adds an error message and returns to the same "success" forward instead of
 * throwing.
 */
package com.tallezo.velrenor.proctor.struts.action;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.proctor.struts.actionform.ProctorToolsActionForm;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.session.Context;

import gateway.Assignment;
import gateway.ClassConf;
import gateway.Student;
import gateway.StudentGateway;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * proctor/SetPermission.do: gives the students selected in the proctor tools (selectedItems,
 * user ids) the permission permissionMode (an AUTHORIZATION_TYPE ordinal) on the assignment
 * asgn_id (its content id), as the proctor.
 */
public class ProctorPermissionAction extends Action
{
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    Context ctx = Context.getContext(request);
    // The privilege check comes before the form is read, so a user without proctor access never
    // reaches any lookup or update.
    if (ctx.notAuthorized(ClassPrivilege.VIEW_PROCTOR_TOOLS))
    {
      return mapping.findForward("authorizationError");
    }
    ProctorToolsActionForm ptform = (ProctorToolsActionForm) form;
    ClassConf cc = ctx.getClassConf();
    Assignment asgn = null;
    // The loop has no break, so if two assignments share the content id, the last one wins. An id
    // of -1, which the form uses for "none", leaves asgn null unless an assignment has that
    // content id.
    for (Assignment candidate : cc.getAssignments())
    {
      if (candidate.getContentId() == ptform.getAsgn_id().longValue())
      {
        asgn = candidate;
      }
    }
    StudentGateway.AUTHORIZATION_TYPE[] types = StudentGateway.AUTHORIZATION_TYPE.values();
    long[] selected = ptform.getSelectedItems();
    ActionMessages messages = new ActionMessages();
    // Ordinals run from 0 to types.length - 1, so a mode equal to types.length or any negative
    // value is rejected here before types[...] could throw ArrayIndexOutOfBoundsException.
    if (asgn == null || selected == null || ptform.getPermissionMode() < 0 || ptform.getPermissionMode() >= types.length)
    {
      messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("proctor.permission.invalid.msg"));
      saveErrors(request, messages);
      return mapping.findForward("success");
    }
    for (long userId : selected)
    {
      // Each id is looked up separately. An id with no profile is skipped and does not stop the
      // rest.
      UserDTO user = ServiceFactory.profileService().findProfileById(userId);
      if (user != null)
      {
        // A new Student wrapper is built for each user against the same class configuration and
        // assignment.
        new Student(user, cc).setAllow(types[ptform.getPermissionMode()], asgn, ctx.getUser());
      }
    }
    // The count shown is selected.length, so it also counts ids whose profile was not found.
    messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("proctor.permission.saved.msg", Integer.valueOf(selected.length)));
    saveMessages(request, messages);
    return mapping.findForward("success");
  }
}
