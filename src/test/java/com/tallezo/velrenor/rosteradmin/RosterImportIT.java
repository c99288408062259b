/*
 * Drives the roster pages through a browser session as an administrator or an instructor, each in
 * two steps: an upload that previews counts of profiles to create, update or reject, then a post
 * of confirmed=true that applies it. Logins carry System.nanoTime, so repeated runs do not collide
 * with users already in the database. The outcome is checked on the pages that list users
 * afterwards.
 */
package com.tallezo.velrenor.rosteradmin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/** Importing a roster into the system and into a class, and removing users from a class by roster. */
public class RosterImportIT
{
  /**
   * Builds a CSV with the header login,first,last,email and one row per login; roster("x") gives
   * "login,first,last,email\nx,Ros,Ter x,x@localhost\n".
   */
  private static String roster(String... logins)
  {
    StringBuilder csv = new StringBuilder("login,first,last,email\n");
    for (String login : logins)
    {
      csv.append(login).append(",Ros,Ter ").append(login).append(',').append(login).append("@localhost\n");
    }
    return csv.toString();
  }

  /** A new instructor, in the class of its own that the administrator made for it. */
  private static WebBrowser instructorInAClass() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    WebBrowser instructor = WebBrowser.newUser(admin, "2");
    String name = "Roster class " + System.nanoTime();
    // The administrator saves a new class with classId 0 and the new user as its instructor; the
    // nanoTime-based name also serves as short name and course id.
    admin.post("/classadmin/SaveClass.do", "classId", "0", "parent", "-1", "updateInstructor", "true", "uid", instructor.uid, "className", name,
        "classShortName", name, "courseId", name, "school", "", "description", "", "descriptionUrl", "", "descriptionUrlText", "",
        "detailsHtml", "", "assignmentDisplayMode", "0", "weight", "0", "defaultRoleId", "4", "allowDrop", "true");
    // Takes the cid from the saved page, where the greedy leading .* picks the last
    // ClassHomepage.do?cid= link; opening that homepage makes it the instructor's current class,
    // which the class roster pages need.
    instructor.get("/modules/ClassHomepage.do", "cid", admin.page.replaceAll("(?s).*ClassHomepage.do\\?cid=([0-9]+).*", "$1"));
    return instructor;
  }

  @Test
  public void importARosterIntoTheSystem() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    admin.get("/useradmin/SystemRoster.do");
    assertTrue(admin.page, admin.page.contains("id=\"rosterUpload\""));
    // A file without a login column is refused, and the upload form is shown again.
    admin.upload("/useradmin/SystemRoster.do", "rosterFile", "roster.csv", "first,last\nRos,Ter\n");
    assertTrue(admin.page, admin.page.contains("no login column") && admin.page.contains("id=\"rosterUpload\""));
    String login = "s" + System.nanoTime();
    // Three new logins, all counted as to create.
    admin.upload("/useradmin/SystemRoster.do", "rosterFile", "roster.csv", roster(login + "a", login + "b", login + "c"), "generatePasswords", "true");
    assertTrue(admin.page, admin.page.contains("id=\"toCreate\">3<"));
    // Only the confirming post writes the profiles.
    admin.post("/useradmin/SystemRoster.do", "confirmed", "true");
    admin.get("/useradmin/UserManager.do", "dispatch", "basic", "searchString", login);
    assertTrue(admin.page, admin.page.contains(">" + login + "a</a>") && admin.page.contains(">" + login + "c</a>"));
  }

  @Test
  public void importARosterIntoAClass() throws Exception
  {
    WebBrowser instructor = instructorInAClass();
    String login = "c" + System.nanoTime();
    // A fourth line with just two fields is counted invalid, while the other three are created.
    instructor.upload("/classmanager/ClassRoster.do", "rosterFile", "roster.csv", roster(login + "a", login + "b", login + "c") + login + "d,Short\n",
        "generatePasswords", "true");
    assertTrue(instructor.page, instructor.page.contains("id=\"toCreate\">3<") && instructor.page.contains("id=\"invalid\">1<"));
    instructor.post("/classmanager/ClassRoster.do", "confirmed", "true");
    instructor.get("/classmanager/ListUsersInClass.do", "dispatch", "basic", "searchString", "");
    assertTrue(instructor.page, instructor.page.contains(">" + login + "a<") && instructor.page.contains(">" + login + "c<"));
    assertFalse("the short line is left out", instructor.page.contains(">" + login + "d<"));
    // The instructor sees the names as plain text, not as profile links.
    assertFalse("an instructor may not open a student's profile", instructor.page.contains(">" + login + "a</a>"));
  }

  @Test
  public void aClassRosterAppliedWithNoCurrentClassIsRefused() throws Exception
  {
    WebBrowser instructor = instructorInAClass();
    String login = "n" + System.nanoTime();
    instructor.upload("/classmanager/ClassRoster.do", "rosterFile", "roster.csv", roster(login), "generatePasswords", "true");
    // Going to the home page drops the current class between the preview and the confirmation.
    instructor.get("/Homepage.do");
    instructor.post("/classmanager/ClassRoster.do", "confirmed", "true");
    assertTrue(instructor.page, instructor.page.contains("Open a class first.") && instructor.page.contains("id=\"rosterUpload\""));
    WebBrowser admin = WebBrowser.admin();
    admin.get("/useradmin/UserManager.do", "dispatch", "basic", "searchString", login);
    // The refused confirmation saves nothing.
    assertFalse("no profile is saved", admin.page.contains(">" + login + "</a>"));
  }

  @Test
  public void removeUsersFromAClassByRoster() throws Exception
  {
    WebBrowser instructor = instructorInAClass();
    String login = "d" + System.nanoTime();
    instructor.upload("/classmanager/ClassRoster.do", "rosterFile", "roster.csv", roster(login + "a", login + "b", login + "c"), "generatePasswords", "true");
    instructor.post("/classmanager/ClassRoster.do", "confirmed", "true");
    // Removal also needs a login column.
    instructor.upload("/classmanager/RosterDelete.do", "rosterFile", "roster.csv", "first\nRos\n");
    assertTrue(instructor.page, instructor.page.contains("no login column"));
    // Only a and b are listed, so both count as to update and c stays in the class.
    instructor.upload("/classmanager/RosterDelete.do", "rosterFile", "roster.csv", "login\n" + login + "a\n" + login + "b\n");
    assertTrue(instructor.page, instructor.page.contains("id=\"toUpdate\">2<"));
    instructor.post("/classmanager/RosterDelete.do", "confirmed", "true");
    instructor.get("/classmanager/ListUsersInClass.do", "dispatch", "basic", "searchString", "");
    assertFalse(instructor.page, instructor.page.contains(">" + login + "a<") || instructor.page.contains(">" + login + "b<"));
    assertTrue(instructor.page, instructor.page.contains(">" + login + "c<"));
  }
}
