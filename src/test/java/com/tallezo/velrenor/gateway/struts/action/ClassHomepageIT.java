/*
 * Checks the class homepage as a student and as the administrator. The fixture class shows its
 * title and assignment list, and a new class whose web site folder holds an index.jsp shows that
 * page instead. An essay attempt shows as waiting for grading until an instructor grades it, and
 * an unknown cid gets an error page. A posted assignment opens inside the navigation frame, and an
 * external assignment with two grades is listed once with the later grade. Some tests write into
 * the gateway home's files or the database directly, so they must see the same ones as the running
 * server.
 */
package com.tallezo.velrenor.gateway.struts.action;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/** A class homepage with its assignment list, and the frame around an assignment. */
public class ClassHomepageIT
{
  @Test
  public void classHomepageShowsTheAssignments() throws Exception
  {
    String cid = WebBrowser.fixture("velrenor.cid");
    WebBrowser b = WebBrowser.student();
    b.get("/modules/ClassHomepage.do", "cid", cid);
    assertTrue(b.page, b.page.contains("id=\"classTitle\"") && b.page.contains("id=\"assignmentList\""));
    assertTrue(b.page, b.page.contains("class=\"assignment\""));
  }

  /** A class whose web site holds its own index.jsp shows that page as its homepage. */
  @Test
  public void classWithItsOwnIndexPageShowsIt() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    String cid = WebBrowser.newClass(admin);
    admin.get("/systemadmin/EditSystemProperties.do");
    // Keeps only the value of the gatewayHomePath input from the properties form. If that input is
    // missing, replaceAll matches nothing and the whole page is left in home.
    String home = admin.page.replaceAll("(?s).*name=\"gatewayHomePath\" value=\"([^\"]*)\".*", "$1");
    admin.get("/modules/ClassHomepage.do", "cid", cid);
    admin.get("/contentmanager/WebSite.do", "actionID", "browseFiles");
    // Group 1 drops the leading slash, for example "web/<uid>/Public_Html/", so it can be joined
    // under the home's html folder.
    java.util.regex.Matcher address = java.util.regex.Pattern.compile("Address: \\S*?/(web/\\S+/) ").matcher(admin.page);
    assertTrue(admin.page, address.find());
    java.nio.file.Files.write(java.nio.file.Paths.get(home, "html", address.group(1), "index.jsp"),
        "<p id=\"ownHomepage\">Welcome to our class</p>".getBytes("UTF-8"));
    admin.get("/modules/ClassHomepage.do", "cid", cid);
    assertTrue(admin.page, admin.page.contains("id=\"ownHomepage\""));
  }

  @Test
  public void classHomepageWithAnEssayWaitingForGrading() throws Exception
  {
    String cid = WebBrowser.fixture("velrenor.cid");
    test.ModuleBrowser b = new test.ModuleBrowser();
    b.start("ESSAY_HOMEWORK");
    // The answer holds only essay text, so the attempt cannot be fully graded on submission.
    b.act("grade", "really-grade", "true", "ans.0.value", "", "ans.0.textarea", "A round shape.");
    b.get("/modules/ClassHomepage.do", "cid", cid);
    // no fully graded attempt: the score waits for grading, and the list goes on after the class title
    assertTrue(b.page, b.page.contains("id=\"assignmentList\"") && b.page.contains(">EH</a></td><td>An essay</td>")
        && b.page.matches("(?s).*>EH</a>((?!</tr>).)*<td>Waiting for grading</td>.*"));
    WebBrowser instructor = WebBrowser.admin();
    instructor.get("/modules/ClassHomepage.do", "cid", cid);
    instructor.get("/gradebook/QuestionStatistics.do", "reset.panel", "true");
    // the fixture's essay homework has the same class and content id
    instructor.get("/gradebook/QuestionDetails.do", "asgnIds", WebBrowser.fixture("velrenor.testId.ESSAY_HOMEWORK"), "quGroup", "0", "quRef", "0");
    // Takes the test record id and the item position from two hidden inputs that sit next to each
    // other in the details page.
    java.util.regex.Matcher item = java.util.regex.Pattern.compile("name=\"trId\" value=\"(\\d+)\"><input type=\"hidden\" name=\"position\" value=\"(\\d+)\"")
        .matcher(instructor.page);
    assertTrue(instructor.page, item.find());
    // A grade of 1 on this one-point essay is what later shows as 1.0 / 1.0 (100.0%).
    instructor.post("/gradebook/UpdateGradeItem.do", "trId", item.group(1), "position", item.group(2), "userId",
        WebBrowser.fixture("velrenor.student.id"), "classId", cid, "grade", "1", "comment", "", "detailView", "view.question.details");
    b.get("/modules/ClassHomepage.do", "cid", cid);
    // ((?!</tr>).)* keeps the match within the row of the EH link, so a score in another row
    // cannot satisfy it.
    assertTrue(b.page, b.page.matches("(?s).*>EH</a>((?!</tr>).)*<td>1.0 / 1.0 \\(100.0%\\)</td>.*"));
  }

  @Test
  public void unknownClassIsRefused() throws Exception
  {
    WebBrowser b = WebBrowser.admin();
    // The cid is taken to be absent from the database, and the page must show the error and no
    // class title.
    b.get("/modules/ClassHomepage.do", "cid", "987654321");
    assertTrue(b.page, b.page.contains("id=\"errorMessage\"") && !b.page.contains("id=\"classTitle\""));
  }

  @Test
  public void assignmentOpensInTheFrame() throws Exception
  {
    String cid = WebBrowser.fixture("velrenor.cid");
    String testId = WebBrowser.fixture("velrenor.testId.UNPROCTORED");
    WebBrowser b = WebBrowser.student();
    b.get("/modules/ClassHomepage.do", "cid", cid);
    // The assignment is posted by the class name from the fixtures and its test id, with an empty
    // test name.
    b.post("/modules/test.Test", "className", WebBrowser.fixture("velrenor.class"), "testName", "", "testId", testId);
    assertTrue(b.page, b.page.contains("id=\"navMenu\"") && b.page.contains("id=\"content\"") && b.page.contains("id=\"logout\""));
  }

  @Test
  public void externalAssignmentWithoutARubricIsListed() throws Exception
  {
    String cid = WebBrowser.fixture("velrenor.cid");
    String name = "Quiz " + System.nanoTime();
    java.sql.Connection db = java.sql.DriverManager.getConnection(System.getProperty("velrenor.jdbc.url"), "postgres", "");
    try
    {
      // No rubricid is given, which is the case this test covers.
      java.sql.PreparedStatement insert = db.prepareStatement("INSERT INTO external_assignment (classid, name, totalpoints) VALUES (?, ?, 10)");
      insert.setLong(1, Long.parseLong(cid));
      insert.setString(2, name);
      insert.executeUpdate();
      // two grades for the student: the list shows the assignment once, with the later grade
      insert = db.prepareStatement("INSERT INTO external_testrecord (userid, externalassignmentid, classid, score, date) "
          + "SELECT ?, id, classid, ?, now() FROM external_assignment WHERE name = ?");
      // Scores 5 and then 8 are stored. The page must show 8.0, and indexOf equal to lastIndexOf
      // proves the name appears exactly once.
      for (double score : new double[] {5, 8})
      {
        insert.setLong(1, Long.parseLong(WebBrowser.fixture("velrenor.student.id")));
        insert.setDouble(2, score);
        insert.setString(3, name);
        insert.executeUpdate();
      }
    }
    finally
    {
      db.close();
    }
    WebBrowser b = WebBrowser.student();
    b.get("/modules/ClassHomepage.do", "cid", cid);
    assertTrue(b.page, b.page.contains("id=\"externalList\"") && b.page.contains("<td>" + name + "</td><td>8.0</td>")
        && b.page.indexOf(name) == b.page.lastIndexOf(name));
  }
}
