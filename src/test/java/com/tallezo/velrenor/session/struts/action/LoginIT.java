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
    b.get("/Homepage.do");
    assertTrue("logged out: the homepage sends to the login", b.page.contains("/login/login.do") && !b.page.contains("id=\"logout\""));
  }

  @Test
  public void studentLogsIn() throws Exception
  {
    WebBrowser b = WebBrowser.student();
    assertTrue(b.page, b.page.contains("id=\"logout\""));
  }

  @Test
  public void wrongPasswordAndEmptyLoginAreRefused() throws Exception
  {
    WebBrowser b = new WebBrowser();
    b.post("/login/login.do", "login", "admin", "password", "wrong");
    assertTrue(b.page, b.page.contains("The login or the password is not valid."));
    assertFalse(b.page.contains("id=\"logout\""));
    b.post("/login/login.do", "login", "", "password", "");
    assertTrue(b.page, b.page.contains("The login or the password is not valid."));
  }
}
