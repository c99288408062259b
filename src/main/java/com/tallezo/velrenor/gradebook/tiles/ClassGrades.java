package com.tallezo.velrenor.gradebook.tiles;

import com.tallezo.velrenor.gbk.clause.ClauseBean;
import com.tallezo.velrenor.gbk.persistence.dao.GbkDAO;
import com.tallezo.velrenor.gbk.persistence.dao.jdbc.GbkDAOJdbc;
import com.tallezo.velrenor.gbk.struts.actionform.ViewSearchForm;
import com.tallezo.velrenor.gbk.view.grade.GradeTable;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.session.Context;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.ControllerSupport;

/**
 * The class's grades (gradebook/Class.do) as the search form viewSearchForm selects them, in the
 * view that the parameter view names: each student's grade in each assignment (class, the
 * default), in each question group of the chosen assignment (assignment), in each question of the
 * chosen group (group), or the grades of the student userId (student). The grades are those of
 * the best, latest or earliest attempt (resultType 1 to 3) or their average (4). The table is put
 * in the tile as table, the view as view.
 */
public class ClassGrades extends ControllerSupport
{
  public void execute(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
  {
    if (Context.getContext(request).notAuthorized(ClassPrivilege.VIEW_GRADEBOOK))
    {
      return;
    }
    ViewSearchForm searchForm = (ViewSearchForm) request.getSession().getAttribute("viewSearchForm");
    String view = request.getParameter("view");
    boolean inAssignment = "assignment".equals(view) || "group".equals(view);
    if (!inAssignment)
    {
      // the class and student views show every assignment
      searchForm.setAsgnIds(null);
    }
    ClauseBean clause = ClauseBean.buildClauseBean(searchForm);
    int resultType = searchForm.getResultType();
    boolean average = resultType == 4;
    GbkDAO dao = new GbkDAOJdbc();
    List<Object[]> rows;
    // where a row holds the user's id (given name, mi, sn and uid follow it), the column, its
    // label (-1: the column's number), the grade and the record (-1: none)
    int[] at;
    if ("assignment".equals(view))
    {
      rows = average ? dao.getAverageAssignmentGrades(clause) : dao.getAssignmentGrades(clause, resultType);
      at = average ? new int[] { 2, 0, -1, 1, -1 } : new int[] { 9, 0, -1, 1, 4 };
    }
    else if ("group".equals(view))
    {
      rows = average ? dao.getAverageQGroupGrades(clause) : dao.getQGroupGrades(clause, resultType);
      at = average ? new int[] { 4, 1, -1, 2, -1 } : new int[] { 9, 2, -1, 3, 5 };
    }
    else if ("student".equals(view))
    {
      clause.setUid(searchForm.getUserId());
      rows = average ? dao.getAverageStudentGrades(clause) : dao.getStudentGrades(clause, resultType);
      at = average ? new int[] { 5, 1, 2, 0, -1 } : new int[] { 9, 7, 8, 1, -1 };
    }
    else
    {
      rows = average ? dao.getAverageClassGrades(clause) : dao.getClassGrades(clause, resultType);
      at = average ? new int[] { 1, 8, 9, 0, -1 } : new int[] { 5, 12, 13, 0, -1 };
    }
    GradeTable table = new GradeTable();
    for (Object[] row : rows)
    {
      Object column = row[at[1]];
      String label = at[2] < 0 ? String.valueOf(((Number) column).intValue() + 1) : (String) row[at[2]];
      table.add(row[at[0]], (String) row[at[0] + 4], row[at[0] + 1] + " " + row[at[0] + 3], at[4] < 0 ? null : row[at[4]], column, label,
          row[at[3]]);
    }
    tileContext.putAttribute("table", table);
    tileContext.putAttribute("view", view == null ? "class" : view);
  }
}
