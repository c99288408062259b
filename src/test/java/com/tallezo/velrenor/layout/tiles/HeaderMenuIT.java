/*
 * Browser tests of the header and menu on the system homepage. The administrator sees the user and
 * system administration links and can follow My profile to their own profile. Opening the system
 * homepage drops the class chosen before. A student gets only self-registration.
 */
package com.tallezo.velrenor.layout.tiles;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/** The header (with My profile, which opens the profile) and the menu that the user's privileges allow, on the system homepage, which belongs to no class. */
public class HeaderMenuIT
{
  @Test
  public void administratorSeesTheAdministrationMenus() throws Exception
  {
    WebBrowser b = WebBrowser.admin();
    b.get("/Homepage.do");
    assertTrue(b.page, b.page.contains("id=\"user\">System Administrator"));
    assertTrue(b.page, b.page.contains("/useradmin/UserManager.do"));
    assertTrue(b.page, b.page.contains("/systemadmin/EditSystemProperties.do"));
    // Captures the profile path from the href. Its &amp; entities are turned back into & before
    // the path is requested.
    java.util.regex.Matcher profile = java.util.regex.Pattern.compile("href=\"[^\"]*(/useradmin/EditMyProfile\\.do\\?[^\"]*)\"").matcher(b.page);
    assertTrue("My profile is in the header: " + b.page, profile.find());
    b.get(profile.group(1).replace("&amp;", "&"));
    assertTrue(b.page, b.page.contains("name=\"uid\" value=\"admin\""));
  }

  @Test
  public void theSystemHomepageLeavesTheClass() throws Exception
  {
    WebBrowser b = WebBrowser.admin();
    b.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
    assertTrue(b.page, b.page.contains("id=\"className\""));
    b.get("/Homepage.do");
    // The system homepage shows no class name, yet it still offers the system settings.
    assertFalse(b.page, b.page.contains("id=\"className\""));
    assertTrue(b.page, b.page.contains("/systemadmin/EditSystemProperties.do"));
  }

  @Test
  public void studentSeesNoAdministration() throws Exception
  {
    WebBrowser b = WebBrowser.student();
    b.get("/Homepage.do");
    assertTrue(b.page, b.page.contains("/classmanager/SelfRegistration.do"));
    assertFalse(b.page, b.page.contains("/useradmin/UserManager.do"));
    assertFalse(b.page, b.page.contains("/systemadmin/"));
  }
}
