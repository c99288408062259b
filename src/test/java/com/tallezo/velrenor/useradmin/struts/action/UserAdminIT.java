/*
 * Integration tests of the user manager through an administrator session: basic and advanced
 * search, adding users with their checks, editing, and a user's own profile. Users get time-based
 * logins so runs do not collide. Each is found again by search, and its numeric id is taken from
 * the UserEdit link in the result. One test starts a GreenMail SMTP server, points the mail
 * settings at it, and checks that saving a new user delivers a welcome mail there.
 */
package com.tallezo.velrenor.useradmin.struts.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.tallezo.velrenor.web.WebBrowser;

import javax.mail.internet.MimeMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The user manager: search, add (an invalid e-mail, a mismatched password confirmation and a blank login refused; the welcome mail goes to an SMTP sink
 * on loopback at the port the deployed program has as mail.smtp.port, the settings MailServers
 * and MailFromAddress pointed at it), edit, and one's own profile.
 */
public class UserAdminIT
{
  /**
   * Posts the add form (id 0) with role 4 and the password pw- plus the login, which later tests
   * log in with. Returns the resulting page, which is also kept in admin.page.
   */
  private static String addUser(WebBrowser admin, String uid, String email) throws Exception
  {
    return admin.post("/useradmin/UserSave.do", "id", "0", "uid", uid, "givenName", "Ada", "sn", "Tester" + uid, "email", email,
        "userPassword", "pw-" + uid, "userPasswordConfirm", "pw-" + uid, "systemRoleId", "4");
  }

  @Test
  public void searchBasicAndAdvanced() throws Exception
  {
    WebBrowser b = WebBrowser.admin();
    // "adm" is a prefix of admin, so the basic search is expected to list that account.
    b.get("/useradmin/UserManager.do", "dispatch", "basic", "searchString", "adm");
    assertTrue(b.page, b.page.contains("class=\"user\"") && b.page.contains(">admin</a>"));
    b.get("/useradmin/UserManager.do", "dispatch", "advanced", "email", "admin@localhost", "matchMode", "2");
    assertTrue(b.page, b.page.contains(">admin</a>"));
    // A login nobody has must give a result page with no user rows.
    b.get("/useradmin/UserManager.do", "dispatch", "advanced", "uid", "nobody-has-this-login", "matchMode", "2");
    assertFalse(b.page, b.page.contains("class=\"user\""));
  }

  @Test
  public void addUserRefusesAnInvalidEmail() throws Exception
  {
    WebBrowser b = WebBrowser.admin();
    String uid = "u" + System.currentTimeMillis();
    // This add fails validation, so the same uid is still free for the valid add below.
    addUser(b, uid, "not an address");
    assertTrue(b.page, b.page.contains("is not valid"));
    // Without a mail.smtp.port property the sink listens on 3025.
    GreenMail smtp = new GreenMail(new ServerSetup(Integer.getInteger("mail.smtp.port", 3025).intValue(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    smtp.start();
    b.get("/systemadmin/EditSystemProperties.do");
    // Reads the current settings so that only the mail fields change when they are posted back.
    java.util.Map<String, String> settings = b.form("propertiesForm");
    settings.put("mailServers", "127.0.0.1");
    settings.put("mailFromAddress", "velrenor@localhost");
    b.post("/systemadmin/SaveSystemProperties.do", settings);
    // The finally block stops the SMTP server even when an assertion fails, freeing its port for
    // other tests.
    try
    {
      addUser(b, uid, uid + "@localhost");
      assertTrue(b.page, b.page.contains("The user " + uid + " was saved.") && !b.page.contains("could not be sent"));
      // Waits up to 5000 ms for one message, since the mail may not have arrived by the time the
      // page returns.
      assertTrue("the welcome mail arrived", smtp.waitForIncomingEmail(5000, 1));
      MimeMessage mail = smtp.getReceivedMessages()[0];
      // Checks that the first recipient is the new address and that the body names the new login.
      assertTrue(mail.getAllRecipients()[0].toString().equals(uid + "@localhost") && GreenMailUtil.getBody(mail).contains(uid));
    }
    finally
    {
      smtp.stop();
    }
    b.get("/useradmin/UserManager.do", "dispatch", "basic", "searchString", uid);
    assertTrue(b.page, b.page.contains(">" + uid + "</a>"));
  }

  @Test
  public void addUserChecksLoginAndPasswordAndSetsTheDisplayName() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    String uid = "a" + System.currentTimeMillis();
    // None of the three refused posts may create the user; the search below checks that.
    admin.post("/useradmin/UserSave.do", "id", "0", "uid", uid, "givenName", "Ada", "sn", "Tester" + uid, "email", uid + "@localhost",
        "userPassword", "one", "userPasswordConfirm", "two", "systemRoleId", "4");
    assertTrue(admin.page, admin.page.contains("The password and its confirmation differ."));
    // A login of a single space is expected to count as no login.
    admin.post("/useradmin/UserSave.do", "id", "0", "uid", " ", "email", uid + "@localhost", "userPassword", "", "userPasswordConfirm", "");
    assertTrue(admin.page, admin.page.contains("Enter a login."));
    // A valid login with an empty password must still be refused.
    admin.post("/useradmin/UserSave.do", "id", "0", "uid", uid, "email", uid + "@localhost", "userPassword", "", "userPasswordConfirm", "");
    assertTrue(admin.page, admin.page.contains("Enter a password."));
    admin.get("/useradmin/UserManager.do", "dispatch", "basic", "searchString", uid);
    assertFalse(admin.page, admin.page.contains(">" + uid + "</a>"));

    addUser(admin, uid, uid + "@localhost");
    admin.get("/useradmin/UserManager.do", "dispatch", "basic", "searchString", uid);
    // EditMyProfile takes the numeric id from the edit link, not the login.
    Matcher id = Pattern.compile("UserEdit.do\\?id=([0-9]+)").matcher(admin.page);
    assertTrue(admin.page, id.find());
    WebBrowser user = new WebBrowser();
    user.post("/login/login.do", "login", uid, "password", "pw-" + uid);
    // The page header is expected to show the given name and surname joined by a space.
    user.get("/useradmin/EditMyProfile.do", "id", id.group(1), "mode", "edit");
    assertTrue(user.page, user.page.contains("id=\"user\">Ada Tester" + uid + "<"));
  }

  @Test
  public void editUserAndOwnProfile() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    String uid = "e" + System.currentTimeMillis();
    addUser(admin, uid, uid + "@localhost");
    admin.get("/useradmin/UserManager.do", "dispatch", "basic", "searchString", uid);
    Matcher id = Pattern.compile("UserEdit.do\\?id=([0-9]+)").matcher(admin.page);
    assertTrue(admin.page, id.find());
    admin.get("/useradmin/UserEdit.do", "id", id.group(1));
    assertTrue(admin.page, admin.page.contains("id=\"userForm\"") && admin.page.contains(uid + "@localhost"));
    // This edit post sends no password fields. The login below with the original password shows
    // the password was kept.
    admin.post("/useradmin/UserSave.do", "id", id.group(1), "uid", uid, "givenName", "Grace", "sn", "Edited", "email",
        uid + "@localhost", "systemRoleId", "4");
    assertTrue(admin.page, admin.page.contains("was saved"));

    WebBrowser user = new WebBrowser();
    user.post("/login/login.do", "login", uid, "password", "pw-" + uid);
    user.get("/useradmin/EditMyProfile.do", "id", id.group(1), "mode", "edit");
    assertTrue(user.page, user.page.contains("value=\"Grace\""));
    // The user saves only a new surname on its own profile, and the reload checks it was stored.
    user.post("/useradmin/EditMyProfileSave.do", "id", id.group(1), "uid", uid, "givenName", "Grace", "sn", "Mine", "email",
        uid + "@localhost");
    user.get("/useradmin/EditMyProfile.do", "id", id.group(1), "mode", "edit");
    assertTrue(user.page, user.page.contains("value=\"Mine\""));
  }
}
