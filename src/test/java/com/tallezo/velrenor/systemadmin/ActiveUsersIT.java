/*
 * Integration tests of the active-users pages. With an admin and a student session open, the
 * system list shows both until the student logs out, and a student is refused the page. The class
 * list first asks for a class to be opened in the session. Once the class is opened, it lists the
 * users who opened that class.
 */
package com.tallezo.velrenor.systemadmin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/** The users logged in now, in the system and in the fixture class. */
public class ActiveUsersIT
{
  @Test
  public void aSecondSessionIsListedUntilItLogsOut() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    WebBrowser student = WebBrowser.student();
    // Without a student fixture, WebBrowser.student makes a new user whose login is kept in uid,
    // so the fallback covers both setups.
    String login = System.getProperty("velrenor.student.login", student.uid);
    admin.get("/systemadmin/ActiveUsers.do");
    assertTrue(admin.page, admin.page.contains("<td>admin</td>") && admin.page.contains("<td>" + login + "</td>"));
    student.get("/systemadmin/ActiveUsers.do");
    assertTrue(student.page, student.page.contains("id=\"authorizationError\""));
    student.get("/logout.do");
    admin.get("/systemadmin/ActiveUsers.do");
    assertFalse(admin.page, admin.page.contains("<td>" + login + "</td>"));
  }

  @Test
  public void theUsersInTheClassOnceOneIsOpen() throws Exception
  {
    // fixture skips this test through a JUnit assumption when velrenor.cid is not set.
    String cid = WebBrowser.fixture("velrenor.cid");
    WebBrowser admin = WebBrowser.admin();
    admin.get("/classmanager/ActiveUsersClass.do");
    assertTrue(admin.page, admin.page.contains("Open a class first.") && !admin.page.contains("id=\"activeUsers\""));
    WebBrowser student = WebBrowser.student();
    // Both sessions open the class homepage. The admin must open it too, because its earlier
    // request had no class open.
    student.get("/modules/ClassHomepage.do", "cid", cid);
    admin.get("/modules/ClassHomepage.do", "cid", cid);
    admin.get("/classmanager/ActiveUsersClass.do");
    assertTrue(admin.page, admin.page.contains("<td>admin</td>") && admin.page.contains("<td>" + System.getProperty("velrenor.student.login") + "</td>"));
  }
}
