package com.tallezo.velrenor.gbk.questionDetails.tiles;

import com.tallezo.velrenor.gbk.clause.ClauseBean;
import com.tallezo.velrenor.gbk.persistence.dao.jdbc.GbkDAOJdbc;
import com.tallezo.velrenor.gbk.questionDetails.gradeTable.QuestionTable;
import com.tallezo.velrenor.gbk.struts.actionform.ViewSearchForm;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.session.Context;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.ControllerSupport;

/**
 * The question details view (gradebook/QuestionDetails.do): every answer to the questions that
 * the search form viewSearchForm selects (assignment, question group and reference), one line a
 * student. The table is kept in the session as questionTable, where UpdateGradeItem updates the
 * item it regrades.
 */
public class QuestionDetailsController extends ControllerSupport
{
  public void execute(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
  {
    if (Context.getContext(request).isAuthorized(ClassPrivilege.VIEW_GRADEBOOK))
    {
      ViewSearchForm searchForm = (ViewSearchForm) request.getSession().getAttribute("viewSearchForm");
      QuestionTable table = new QuestionTable(new GbkDAOJdbc().getQuestionDetails(ClauseBean.buildClauseBean(searchForm), searchForm.getResultType()));
      request.getSession().setAttribute("questionTable", table);
      tileContext.putAttribute("questionTable", table);
    }
  }
}
