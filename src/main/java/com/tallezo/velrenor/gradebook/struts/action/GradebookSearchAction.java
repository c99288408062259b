package com.tallezo.velrenor.gradebook.struts.action;

import com.tallezo.velrenor.gbk.struts.actionform.ViewSearchForm;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.roleprivileges.ProfilePrivilege;
import com.tallezo.velrenor.session.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The gradebook pages (gradebook/Student.do, QuestionStatistics.do): keeps the search form
 * viewSearchForm of the session on the current class (back to its defaults with
 * reset.panel=true) and, for a student's page, puts the student (parameter uid, or the form's
 * userId) in the request as user and selectedUser. Users without the class gradebook privilege see
 * only their own grades on the student's page, and neither the item statistics nor the question
 * details.
 */
public class GradebookSearchAction extends Action
{
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    Context ctx = Context.getContext(request);
    boolean gradebook = ctx.isAuthorized(ClassPrivilege.VIEW_GRADEBOOK);
    // the item statistics and question details are the class's; only the student's page opens
    // to the user's own gradebook privilege
    if (!gradebook && (!"/Student".equals(mapping.getPath()) || !ctx.isAuthorized(ProfilePrivilege.VIEW_GRADEBOOK)))
    {
      return mapping.findForward("authorizationError");
    }
    ViewSearchForm searchForm = (ViewSearchForm) form;
    if ("true".equals(request.getParameter("reset.panel")) || searchForm.getClassId() != ctx.getCid())
    {
      searchForm.setDefault(request);
    }
    String uid = request.getParameter("uid");
    if (uid == null)
    {
      uid = searchForm.getUserId();
    }
    if (!gradebook)
    {
      uid = ctx.getUser().getUid();
    }
    if (uid != null && uid.length() > 0)
    {
      UserDTO user = ServiceFactory.profileService().findProfileByUid(uid);
      if (user != null)
      {
        searchForm.setUserId(uid);
        request.setAttribute("user", user);
        request.setAttribute("selectedUser", user);
      }
    }
    request.getSession().setAttribute("viewSearchForm", searchForm);
    return mapping.findForward("success");
  }
}
