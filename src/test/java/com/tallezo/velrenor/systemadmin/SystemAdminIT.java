/*
 * Integration tests of the system settings pages, run as administrator. Each test reads the
 * properties form through WebBrowser.form, so it posts every field the page has. It sets the mail
 * server and sender, changes one thing, then reloads the edit page to see what was stored. The
 * cases cover a refused non-number, an engine server switched on without a port, the kind of field
 * each setting is shown in, and the checks on the configuration's home path.
 */
package com.tallezo.velrenor.systemadmin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/** Editing and saving the system properties (a bad number refused) and the system configuration. */
public class SystemAdminIT
{
  @Test
  public void saveSystemPropertiesRefusingABadNumber() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    admin.get("/systemadmin/EditSystemProperties.do");
    assertTrue(admin.page, admin.page.contains("id=\"propertiesForm\""));
    // form returns an ordered, mutable map of the fields as a browser would post them, so each put
    // below replaces one value.
    java.util.Map<String, String> fields = admin.form("propertiesForm");
    // Every save in these tests sets these two fields, so a refusal is expected to come from the
    // field under test.
    fields.put("mailServers", "127.0.0.1");
    fields.put("mailFromAddress", "velrenor@localhost");
    // A nanoTime school name marks this save, so later pages show whether it was stored.
    String school = "School " + System.nanoTime();
    fields.put("schoolName", school);
    // Map.put returns the value it replaces, which keeps the page's own number so it can be
    // restored below.
    String servers = fields.put("mapleMaxServers", "five");
    admin.post("/systemadmin/SaveSystemProperties.do", fields);
    assertTrue(admin.page, admin.page.contains("mapleMaxServers must be a whole number") && !admin.page.contains("The settings were saved."));
    admin.get("/systemadmin/EditSystemProperties.do");
    // A refused save must store nothing, not even the valid school name posted with the bad
    // number.
    assertFalse("nothing was stored", admin.page.contains(school) || admin.page.contains("value=\"five\""));
    fields.put("mapleMaxServers", servers);
    admin.post("/systemadmin/SaveSystemProperties.do", fields);
    assertTrue(admin.page, admin.page.contains("The settings were saved."));
    admin.get("/systemadmin/EditSystemProperties.do");
    assertTrue(admin.page, admin.page.contains("value=\"" + school + "\""));
  }

  /** The engine server switched on with no port is a form error, not a failed request. */
  @Test
  public void maplenetWithoutAPortIsAFormError() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    admin.get("/systemadmin/EditSystemProperties.do");
    java.util.Map<String, String> fields = admin.form("propertiesForm");
    fields.put("mailServers", "127.0.0.1");
    fields.put("mailFromAddress", "velrenor@localhost");
    // Switching the server on with an empty port must come back as a message on the form. The test
    // checks the page text, not the status.
    fields.put("useMaplenet", "true");
    fields.put("maplenetPort", "");
    admin.post("/systemadmin/SaveSystemProperties.do", fields);
    assertTrue(admin.page, admin.page.contains("The engine server could not be reached with these settings.")
        && !admin.page.contains("The settings were saved."));
  }

  /** Each setting that the save stores is a field of its kind; a box ticked, then unticked. */
  @Test
  public void everyStoredSettingIsAFieldOfItsKind() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    admin.get("/systemadmin/EditSystemProperties.do");
    // Each entry is the start of a tag. The assertion adds the leading < and the quote that closes
    // the name, so a name that only begins with another name does not match.
    for (String text : new String[] { "input type=\"text\" name=\"fileExtensions", "input type=\"text\" name=\"maxUsers",
        "input type=\"text\" name=\"anonymousRole", "input type=\"text\" name=\"maplenetServer", "input type=\"text\" name=\"maplenetPort",
        "input type=\"text\" name=\"maplenetUsername", "input type=\"password\" name=\"maplenetPassword",
        "input type=\"text\" name=\"maplenetWorksheetServer", "input type=\"text\" name=\"maplenetWorksheetPort",
        "textarea name=\"customCss", "textarea name=\"customHtmlHead", "textarea name=\"customHtmlFooter" })
    {
      assertTrue(text, admin.page.contains("<" + text + "\""));
    }
    for (String box : new String[] { "showStudentID", "receiveFromAll", "allowAnonymousHomepage", "filterStudentInput",
        "filterInstructorInput", "enableMaplenetWorksheetQuestion", "mathAppSharedFileSystem" })
    {
      assertTrue(box, admin.page.contains("<input type=\"checkbox\" name=\"" + box + "\""));
    }
    // The same map is posted twice. The second post differs only in the restored server and the
    // removed box.
    java.util.Map<String, String> fields = admin.form("propertiesForm");
    fields.put("mailServers", "127.0.0.1");
    fields.put("mailFromAddress", "velrenor@localhost");
    // Keeps the page's worksheet server so the second save can put it back.
    String server = fields.put("maplenetWorksheetServer", "localhost");
    fields.put("enableMaplenetWorksheetQuestion", "true");
    admin.post("/systemadmin/SaveSystemProperties.do", fields);
    admin.get("/systemadmin/EditSystemProperties.do");
    assertTrue(admin.page, admin.page.contains("name=\"maplenetWorksheetServer\" value=\"localhost\"")
        && admin.page.contains("name=\"enableMaplenetWorksheetQuestion\" value=\"true\" checked"));
    fields.put("maplenetWorksheetServer", server);
    // A browser posts no field for an unticked box, and form likewise keeps only checked boxes, so
    // removing the key unticks it.
    fields.remove("enableMaplenetWorksheetQuestion");
    admin.post("/systemadmin/SaveSystemProperties.do", fields);
    admin.get("/systemadmin/EditSystemProperties.do");
    // value="true" followed directly by > means the box is shown without checked, so the untick
    // was stored.
    assertTrue(admin.page, admin.page.contains("name=\"enableMaplenetWorksheetQuestion\" value=\"true\">"));
  }

  @Test
  public void saveSystemConfiguration() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    admin.get("/systemadmin/EditSystemProperties.do");
    // (?s) lets .* span newlines, so the whole page is replaced by the current gatewayHomePath
    // value. If the field is absent, replaceAll returns the page unchanged.
    String home = admin.page.replaceAll("(?s).*name=\"gatewayHomePath\" value=\"([^\"]*)\".*", "$1");
    admin.post("/systemadmin/SystemConfiguration.do", "gatewayHomePath", home);
    assertTrue(admin.page, admin.page.contains("The system configuration was saved."));
    // A path that does not exist must be refused with a message naming it, and nothing saved.
    admin.post("/systemadmin/SystemConfiguration.do", "gatewayHomePath", "/no/such/folder");
    assertTrue(admin.page, admin.page.contains("/no/such/folder is not valid") && !admin.page.contains("was saved"));
  }

  @Test
  public void aFolderWithoutItsOwnConfigFolderIsNotSaved() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    admin.get("/systemadmin/EditSystemProperties.do");
    String home = admin.page.replaceAll("(?s).*name=\"gatewayHomePath\" value=\"([^\"]*)\".*", "$1");
    // A folder below the current home, rather than the home itself, must be refused for lacking
    // its own config folder.
    admin.post("/systemadmin/SystemConfiguration.do", "gatewayHomePath", home + "/html");
    assertTrue(admin.page, admin.page.contains("has no valid config folder") && !admin.page.contains("was saved"));
  }
}
