/*
 * Integration tests that drive the running application through WebBrowser sessions. The
 * administrator and a student log in, and logging out ends the session. A wrong password or an
 * empty login is refused. One test creates a user, posts its credentials to a page that needs a
 * session, then follows the login form that page returns.
 */
package com.tallezo.velrenor.session.struts.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/** Logging in and out through /login/login.do and /logout.do. */
public class LoginIT
{
  @Test
  public void administratorLogsInAndOut() throws Exception
  {
    WebBrowser b = WebBrowser.admin();
    assertTrue(b.page, b.page.contains("id=\"logout\"") && b.page.contains("System Administrator"));
    b.get("/logout.do");
    assertTrue(b.page, b.page.contains("id=\"loginForm\""));
    // The browser still sends the cookies it held before logout, so this request shows whether the
    // server itself ended that session.
    b.get("/Homepage.do");
    assertTrue("logged out: the homepage sends to the login", b.page.contains("/login/login.do") && !b.page.contains("id=\"logout\""));
  }

  @Test
  public void studentLogsIn() throws Exception
  {
    WebBrowser b = WebBrowser.student();
    assertTrue(b.page, b.page.contains("id=\"logout\""));
  }

  /** A login and password sent to a page without a session are handed on to the login, a password with '&' and '#' intact. */
  @Test
  public void credentialsSentToAPageWithoutASessionLogIn() throws Exception
  {
    // nanoTime keeps the login unique across runs against the same database. The password carries
    // '&' and '#', which must survive URL encoding and the hand-on to the login.
    String uid = "w" + System.nanoTime();
    String password = "pw&" + uid + "#1";
    // Role 4 is the system role WebBrowser.newUser is given for a student when no fixture exists.
    WebBrowser.admin().post("/useradmin/UserSave.do", "id", "0", "uid", uid, "givenName", "Web", "sn", "User " + uid, "email",
        uid + "@localhost", "userPassword", password, "userPasswordConfirm", password, "systemRoleId", "4");
    WebBrowser b = new WebBrowser();
    b.post("/Homepage.do", "login", uid, "password", password);
    // Captures the login action of the form the page returns, from /login/login.do through its
    // query string.
    java.util.regex.Matcher action = java.util.regex.Pattern.compile("action=\"[^\"]*(/login/login\\.do[^\"]*)\"").matcher(b.page);
    assertTrue(b.page, action.find());
    // The action was read out of HTML, where & appears as &amp;; unescaping it restores the query
    // the server built before it is posted back.
    b.post(action.group(1).replace("&amp;", "&"));
    // logged in: the new user is sent on to confirm its profile
    assertTrue(b.page, b.page.contains("/useradmin/EditMyProfile.do"));
  }

  @Test
  public void wrongPasswordAndEmptyLoginAreRefused() throws Exception
  {
    WebBrowser b = new WebBrowser();
    // Both the wrong password and the empty login are expected to show the same message, and the
    // first must show no logout link.
    b.post("/login/login.do", "login", "admin", "password", "wrong");
    assertTrue(b.page, b.page.contains("The login or the password is not valid."));
    assertFalse(b.page.contains("id=\"logout\""));
    b.post("/login/login.do", "login", "", "password", "");
    assertTrue(b.page, b.page.contains("The login or the password is not valid."));
  }
}
