/*
 * Handles one request for external grades. It checks the privilege, realigns the session search
 * form with the current class, loads that class's external assignments, and narrows them to the
 * one the request names. It then builds the query clause from the form and adds those ids. The
 * full list is always exposed for the view, even when the lookup fails.
 */
package com.tallezo.velrenor.gradebook.struts.action;

import com.tallezo.velrenor.gbk.clause.ClauseBean;
import com.tallezo.velrenor.gbk.persistence.dao.jdbc.GbkDAOJdbc;
import com.tallezo.velrenor.gbk.struts.actionform.ViewSearchForm;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.pm.dto.ExternalAssignmentDTO;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.session.Context;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * The grades of the class's external assignments (gradebook/External.do) that the search form
 * viewSearchForm selects: of the one that the parameter externalId names, or of all. The class's
 * external assignments are externals, the grades (rows of getExternalGrades) grades.
 */
public class ExternalGradesAction extends Action
{
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    Context ctx = Context.getContext(request);
    // Checked first, so an unauthorized request never resets the form or queries anything.
    if (ctx.notAuthorized(ClassPrivilege.VIEW_EXTERNAL_ASSIGNMENT))
    {
      return mapping.findForward("authorizationError");
    }
    ViewSearchForm searchForm = (ViewSearchForm) form;
    // A form left on another class is reset, so that class's assignment and user filters are
    // dropped.
    if (searchForm.getClassId() != ctx.getCid())
    {
      searchForm.setDefault(request);
    }
    List<ExternalAssignmentDTO> externals = ServiceFactory.externalAssignmentService().findByClass(ctx.getCid());
    request.setAttribute("externals", externals);
    String externalId = request.getParameter("externalId");
    List<Long> ids = new ArrayList<Long>();
    for (ExternalAssignmentDTO external : externals)
    {
      // Ids are compared as strings, so externalId=7 matches id 7 but 07 matches nothing; with no
      // parameter every external is kept.
      if (externalId == null || externalId.equals(String.valueOf(external.getId())))
      {
        ids.add(external.getId());
      }
    }
    // An unknown id shows an error on the success view and no grades are queried; externals is
    // already set, so the list still appears.
    if (externalId != null && ids.isEmpty())
    {
      ActionMessages errors = new ActionMessages();
      errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("invalid.lookup.msg"));
      saveErrors(request, errors);
      return mapping.findForward("success");
    }
    ClauseBean clause = ClauseBean.buildClauseBean(searchForm);
    // The ids are set after the clause is built, so they sit alongside the form's filters; a class
    // with no externals gives an empty array.
    clause.setExternalIds(ids.toArray(new Long[0]));
    request.setAttribute("grades", new GbkDAOJdbc().getExternalGrades(clause));
    return mapping.findForward("success");
  }
}
