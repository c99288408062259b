/*
 * Browser tests of the gradebook's grade pages as the administrator sees them in the fixture
 * class. These cover the class grade table under several result types, a student's report, and the
 * grades of an external assignment. One test first creates its own student, who takes the homework
 * twice. Another inserts an external assignment and its grade straight into the database with
 * JDBC. Page rows are checked with the row helper, which ties the cells to one user's table row.
 */
package com.tallezo.velrenor.gradebook;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Pattern;

import org.junit.Test;

import test.ModuleBrowser;

/**
 * The gradebook's class grades, a student's report and the external assignments' grades, as the
 * administrator sees them in the fixture class (velrenor.cid), where the fixture's student has
 * taken the homework (velrenor.testId.UNPROCTORED, content velrenor.contentId.UNPROCTORED).
 */
public class GradesIT
{
  private static WebBrowser adminInClass() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
    return admin;
  }

  /** Whether the page has the user's row, holding these cells in this order. */
  private static boolean row(String page, String uid, String cells)
  {
    // The uid and the cells are used as regular expressions, so "[0-9.]+" can be passed in.
    // Because [^\n] stops at line breaks, the link, the cells and the closing </tr> must all sit
    // on one line of the page.
    return Pattern.compile("userId=" + uid + "\">" + uid + "</a>[^\n]*" + cells + "[^\n]*</tr>").matcher(page).find();
  }

  @Test
  public void classGradesAfterTwoStudentsTookAHomework() throws Exception
  {
    // The new user is created through the admin pages. A separate ModuleBrowser then logs out any
    // session, logs in as that user with the "pw-" password and self-registers in the fixture
    // class before taking the homework.
    String uid = WebBrowser.newUser(WebBrowser.admin(), "4").uid;
    ModuleBrowser second = new ModuleBrowser();
    second.get("/logout.do");
    second.post("/login/login.do", "login", uid, "password", "pw-" + uid);
    second.post("/classmanager/SelfRegistration.do", "mode", "save", "selectedItems", WebBrowser.fixture("velrenor.cid"));
    second.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
    // one question of three right, then none
    second.start("UNPROCTORED");
    second.act("grade", "really-grade", "true", "ans.0.0", "36", "ans.0.1", "km/h");
    second.start("UNPROCTORED");
    second.act("grade", "really-grade", "true", "ans.0.0", "7", "ans.0.1", "km/h");

    WebBrowser b = adminInClass();
    b.get("/gradebook/Class.do", "reset.panel", "true");
    // The default view shows 1 for the new user. The two attempts scored 1 and 0.
    assertTrue(b.page, b.page.contains(">Homework</a></th>") && row(b.page, uid, "<td>1</td>"));
    assertTrue(b.page, row(b.page, WebBrowser.fixture("velrenor.student.login"), "<td>[0-9.]+</td>"));
    b.get("/gradebook/Class.do", "resultType", "2");
    // Result type 2 shows 0 and result type 4 shows 0.5, the mean of the two attempts' 1 and 0.
    assertTrue(b.page, row(b.page, uid, "<td>0</td>"));
    b.get("/gradebook/Class.do", "resultType", "4");
    assertTrue(b.page, row(b.page, uid, "<td>0.5</td>"));
    // the question groups of the best attempt
    b.get("/gradebook/Class.do", "resultType", "1", "view", "assignment", "asgnIds", WebBrowser.fixture("velrenor.contentId.UNPROCTORED"));
    // Per question group, the better attempt scored 1, 0 and 0.
    assertTrue(b.page, row(b.page, uid, "<td>1</td><td>0</td><td>0</td>"));

    b.get("/gradebook/Class.do", "uid", "no-such-student");
    // An unknown uid yields the no-grades notice and no student rows.
    assertTrue(b.page, b.page.contains("id=\"noGrades\"") && !b.page.contains("class=\"student\""));
  }

  @Test
  public void reportOfAStudent() throws Exception
  {
    String student = WebBrowser.fixture("velrenor.student.login");
    WebBrowser b = adminInClass();
    b.get("/gradebook/Reports.do");
    assertTrue(b.page, b.page.contains("Reports.do?userId=" + student + "\""));
    b.get("/gradebook/Reports.do", "userId", student);
    assertTrue(b.page, b.page.contains("(" + student + ")</h3>") && b.page.contains("<tr class=\"assignment\"><th>Homework</th>")
        && b.page.contains("<tr class=\"group\"><td>Numeric</td>"));
    b.get("/gradebook/Reports.do", "userId", "no-such-student");
    // An unknown user gives the Lookup error and no report.
    assertTrue(b.page, b.page.contains("<div class=\"error\"><div>Lookup") && !b.page.contains("id=\"report\""));

    // a student sees its own report alone
    WebBrowser s = WebBrowser.student();
    s.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
    // Asking for the instructor's report, a student still gets their own.
    s.get("/gradebook/Reports.do", "userId", "instructor");
    assertTrue(s.page, s.page.contains("(" + student + ")</h3>"));
  }

  @Test
  public void gradesOfAnExternalAssignment() throws Exception
  {
    String cid = WebBrowser.fixture("velrenor.cid");
    String name = "Lab " + System.nanoTime();
    long external;
    // Connects to the test database as postgres with an empty password. The finally block closes
    // the connection whether or not the inserts succeed.
    Connection db = DriverManager.getConnection(System.getProperty("velrenor.jdbc.url"), "postgres", "");
    try
    {
      // RETURNING id hands back the new assignment's id, which the grade row and the page checks
      // then use. The assignment is worth 10 points.
      PreparedStatement insert = db.prepareStatement("INSERT INTO external_assignment (classid, name, totalpoints) VALUES (?, ?, 10) RETURNING id");
      insert.setLong(1, Long.parseLong(cid));
      insert.setString(2, name);
      ResultSet rs = insert.executeQuery();
      rs.next();
      external = rs.getLong(1);
      // The fixture student gets a score of 7 in it, dated now.
      insert = db.prepareStatement("INSERT INTO external_testrecord (userid, externalassignmentid, classid, score, date) VALUES (?, ?, ?, 7, now())");
      insert.setLong(1, Long.parseLong(WebBrowser.fixture("velrenor.student.id")));
      insert.setLong(2, external);
      insert.setLong(3, Long.parseLong(cid));
      insert.executeUpdate();
    }
    finally
    {
      db.close();
    }
    WebBrowser b = adminInClass();
    b.get("/gradebook/External.do");
    assertTrue(b.page, b.page.contains("External.do?externalId=" + external + "\">" + name + "<"));
    b.get("/gradebook/External.do", "externalId", String.valueOf(external));
    assertTrue(b.page, b.page.contains("<td>" + name + "</td><td>" + WebBrowser.fixture("velrenor.student.login"))
        && b.page.contains("<td class=\"score\">7 / 10</td>"));
    // Id -1 matches no assignment, so the page shows the Lookup error and no grade cells.
    b.get("/gradebook/External.do", "externalId", "-1");
    assertTrue(b.page, b.page.contains("<div class=\"error\"><div>Lookup"));
    assertFalse(b.page, b.page.contains("class=\"grade\""));
  }
}
