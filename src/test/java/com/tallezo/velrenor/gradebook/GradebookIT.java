/*
 * Browser tests of the gradebook pages, driven over HTTP by WebBrowser sessions and checked
 * against the fixture class's data. An instructor session opens the fixture class and then uses
 * the student, question statistics, force grade and regrade pages. A student session checks that
 * the class statistics are refused and that another user's page cannot be reached. Each assertion
 * passes the page as its message, so a failure prints the HTML.
 */
package com.tallezo.velrenor.gradebook;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/**
 * The gradebook of the fixture class (velrenor.cid), where the student (velrenor.student.login,
 * id velrenor.student.id) has taken assignments: velrenor.testId.UNPROCTORED and
 * velrenor.contentId.UNPROCTORED name one assignment (its class and content ids), velrenor.trId
 * a finished test record of the student in it, whose first item (position 0) is the assignment's
 * first question; it is regraded from the question details view of that question. The student sees
 * only their own grades.
 */
public class GradebookIT
{
  /**
   * Opens the fixture class's homepage first, so the gradebook pages requested afterwards work in
   * that class.
   */
  private static WebBrowser instructorInClass() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
    return admin;
  }

  private static String student()
  {
    // The student's login comes from a system property and defaults to "student".
    return System.getProperty("velrenor.student.login", "student");
  }

  @Test
  public void studentInfoPanelAndAssignments() throws Exception
  {
    WebBrowser b = instructorInClass();
    b.get("/gradebook/Student.do", "reset.panel", "true", "uid", student());
    assertTrue(b.page, b.page.contains("id=\"infoPanel\"") && b.page.contains("id=\"infoUid\">" + student() + "<"));
    assertTrue(b.page, b.page.contains("id=\"completedAsgns\"") && b.page.contains("id=\"activeAsgns\""));
    // The student view shows no mode filter.
    assertFalse(b.page, b.page.contains("id=\"modeFilter\""));
  }

  @Test
  public void aStudentSeesOwnGradesButNotTheClassItemStatistics() throws Exception
  {
    WebBrowser b = WebBrowser.student();
    b.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
    b.get("/gradebook/QuestionStatistics.do", "reset.panel", "true");
    // A student is refused the class's question statistics, and no item rows reach the page.
    assertTrue(b.page, b.page.contains("You are not allowed to see this page.") && !b.page.contains("class=\"item\""));
    // Asking for the admin's grades still shows the student's own uid, so the uid parameter cannot
    // show another user's page.
    b.get("/gradebook/Student.do", "reset.panel", "true", "uid", "admin");
    assertTrue(b.page, b.page.contains("id=\"infoUid\">" + student() + "<"));
  }

  @Test
  public void questionStatisticsOfTheAssignments() throws Exception
  {
    WebBrowser b = instructorInClass();
    b.get("/gradebook/QuestionStatistics.do", "reset.panel", "true");
    assertTrue(b.page, b.page.contains("class=\"assignment\"") && b.page.contains("class=\"item\""));
    assertFalse(b.page, b.page.contains("class=\"error\"><div>Search") || b.page.contains("class=\"error\"><div>Process"));
  }

  @Test
  public void forceGradeOfAnAssignmentAndOfAUser() throws Exception
  {
    String cid = WebBrowser.fixture("velrenor.cid");
    WebBrowser student = WebBrowser.student();
    student.get("/modules/ClassHomepage.do", "cid", cid);
    // The student starts the unproctored assignment and logs out without finishing, which leaves
    // an open record for force grading to find.
    student.post("/modules/test.Test", "className", WebBrowser.fixture("velrenor.class"), "testName", "", "testId",
        WebBrowser.fixture("velrenor.testId.UNPROCTORED"));
    student.get("/logout.do");

    WebBrowser b = instructorInClass();
    b.get("/gradebook/ForceGrade.do", "dispatch", "assignment", "asgnid", WebBrowser.fixture("velrenor.contentId.UNPROCTORED"));
    assertTrue(b.page, b.page.contains("class=\"record\""));
    // Submitting the force grade closes every listed record, so no record row remains. The user
    // view then counts 0 active assignments.
    b.post("/gradebook/ForceGrade.do", "dispatch", "assignment", "asgnid", WebBrowser.fixture("velrenor.contentId.UNPROCTORED"), "submit", "1");
    assertTrue(b.page, b.page.contains("id=\"forceGradeDone\"") && !b.page.contains("class=\"record\""));
    b.get("/gradebook/ForceGrade.do", "dispatch", "user", "uid", student());
    assertTrue(b.page, b.page.contains("id=\"infoPanel\"") && b.page.contains("id=\"active\">0<"));
  }

  @Test
  public void regradeOneItemWithAComment() throws Exception
  {
    WebBrowser b = instructorInClass();
    b.get("/gradebook/QuestionStatistics.do", "reset.panel", "true");
    // Group 0 and ref 0 pick the assignment's first question. Its details must carry the fixture
    // test record in a hidden trId field, which is the record the post below regrades.
    b.get("/gradebook/QuestionDetails.do", "asgnIds", WebBrowser.fixture("velrenor.contentId.UNPROCTORED"), "quGroup", "0", "quRef", "0");
    assertTrue(b.page, b.page.contains("name=\"trId\" value=\"" + WebBrowser.fixture("velrenor.trId") + "\""));
    // Gives position 0 of that record half credit with a comment, then returns to the question
    // details view, where the comment must show.
    b.post("/gradebook/UpdateGradeItem.do", "trId", WebBrowser.fixture("velrenor.trId"), "position", "0", "userId",
        WebBrowser.fixture("velrenor.student.id"), "classId", WebBrowser.fixture("velrenor.cid"), "grade", "0.5", "comment",
        "Half right", "text", "regraded", "detailView", "view.question.details");
    assertTrue(b.page, b.page.contains("id=\"itemComment\">Half right<"));
  }
}
