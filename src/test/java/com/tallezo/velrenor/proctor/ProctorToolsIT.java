/*
 * The class is selected on its homepage first, because the proctor pages act on the session's
 * class. The student's user id, scraped from the search results, is then sent to SetPermission,
 * and the roster search reuses the same session. The warning test posts the roster dispatch with
 * no file part at all.
 */
package com.tallezo.velrenor.proctor;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/** The proctor tools: search the students of a class, give one a permission, search by an uploaded roster. */
public class ProctorToolsIT
{
  @Test
  public void searchSetPermissionAndUploadRoster() throws Exception
  {
    String cid = WebBrowser.fixture("velrenor.cid");
    String testId = WebBrowser.fixture("velrenor.contentId.PROCTORED");
    WebBrowser admin = WebBrowser.admin();
    String student = System.getProperty("velrenor.student.login", "student");
    admin.get("/modules/ClassHomepage.do", "cid", cid);
    admin.get("/proctor/ProctorTools.do", "dispatch", "basic", "searchString", student, "asgn_id", "-1", "permissionMode", "0");
    assertTrue(admin.page, admin.page.contains("class=\"student\"") && admin.page.contains(student));
    // The leading greedy (?s).* makes the pattern take the last selectedItems value on the page;
    // if nothing matches, the whole page is left unchanged.
    String userId = admin.page.replaceAll("(?s).*name=\"selectedItems\" value=\"([0-9]+)\".*", "$1");
    admin.post("/proctor/SetPermission.do", "selectedItems", userId, "asgn_id", testId, "permissionMode", "2");
    assertTrue(admin.page, admin.page.contains("The permission was saved for 1 students."));
    // The roster is a CSV file with a login header and one row naming the student.
    admin.upload("/proctor/ProctorTools.do", "roster", "roster.csv", "login\n" + student + "\n", "dispatch", "roster");
    assertTrue(admin.page, admin.page.contains("class=\"student\""));
  }

  /** A roster search sent without a file shows the roster warning. */
  @Test
  public void aRosterSearchWithoutAFileWarns() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
    admin.post("/proctor/ProctorTools.do", "dispatch", "roster");
    assertTrue(admin.page, admin.page.contains("Not valid or empty roster"));
  }
}
