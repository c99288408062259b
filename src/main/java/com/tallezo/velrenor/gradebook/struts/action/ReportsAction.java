package com.tallezo.velrenor.gradebook.struts.action;

import com.tallezo.velrenor.gbk.clause.ClauseBean;
import com.tallezo.velrenor.gbk.persistence.dao.GbkDAO;
import com.tallezo.velrenor.gbk.persistence.dao.jdbc.GbkDAOJdbc;
import com.tallezo.velrenor.gbk.struts.actionform.ViewSearchForm;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.roleprivileges.ProfilePrivilege;
import com.tallezo.velrenor.session.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * A student's report (gradebook/Reports.do) in the class, over the assignments of the search form
 * viewSearchForm: the best attempt at each assignment (best, a row of getBestStudentReport) with
 * its points in each question group (groups, by record), and the student's external grades
 * (externals). With the class's report privilege the student is the parameter userId, and without
 * it the users of the class are listed (students); with the profile's privilege alone it is the
 * user.
 */
public class ReportsAction extends Action
{
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    Context ctx = Context.getContext(request);
    boolean reports = ctx.isAuthorized(ClassPrivilege.VIEW_GRADE_REPORT);
    if (!reports && !ctx.isAuthorized(ProfilePrivilege.VIEW_GRADE_REPORT))
    {
      return mapping.findForward("authorizationError");
    }
    ViewSearchForm searchForm = (ViewSearchForm) form;
    if (searchForm.getClassId() != ctx.getCid())
    {
      searchForm.setDefault(request);
    }
    ClauseBean clause = ClauseBean.buildClauseBean(searchForm);
    GbkDAO dao = new GbkDAOJdbc();
    String uid = reports ? request.getParameter("userId") : ctx.getUser().getUid();
    if (uid == null)
    {
      request.setAttribute("students", dao.getUsersInClass(clause));
      return mapping.findForward("success");
    }
    UserDTO user = ServiceFactory.profileService().findProfileByUid(uid);
    if (user == null)
    {
      ActionMessages errors = new ActionMessages();
      errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("invalid.lookup.msg"));
      saveErrors(request, errors);
      return mapping.findForward("success");
    }
    clause.setUid(uid);
    // the attempts come by assignment, the best first
    List<Object[]> best = new ArrayList<Object[]>();
    Object assignment = null;
    for (Object[] row : dao.getBestStudentReport(clause))
    {
      if (!row[7].equals(assignment))
      {
        best.add(row);
        assignment = row[7];
      }
    }
    Map<Object, List<Object[]>> groups = new HashMap<Object, List<Object[]>>();
    for (Object[] row : dao.getStudentReport(clause))
    {
      if (!groups.containsKey(row[4]))
      {
        groups.put(row[4], new ArrayList<Object[]>());
      }
      groups.get(row[4]).add(row);
    }
    request.setAttribute("user", user);
    request.setAttribute("best", best);
    request.setAttribute("groups", groups);
    request.setAttribute("externals", dao.getStudentExternalGrades(clause));
    return mapping.findForward("success");
  }
}
