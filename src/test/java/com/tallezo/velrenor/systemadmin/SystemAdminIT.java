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
    java.util.Map<String, String> fields = admin.form("propertiesForm");
    fields.put("mailServers", "127.0.0.1");
    fields.put("mailFromAddress", "velrenor@localhost");
    String school = "School " + System.nanoTime();
    fields.put("schoolName", school);
    String servers = fields.put("mapleMaxServers", "five");
    admin.post("/systemadmin/SaveSystemProperties.do", fields);
    assertTrue(admin.page, admin.page.contains("mapleMaxServers must be a whole number") && !admin.page.contains("The settings were saved."));
    admin.get("/systemadmin/EditSystemProperties.do");
    assertFalse("nothing was stored", admin.page.contains(school) || admin.page.contains("value=\"five\""));
    fields.put("mapleMaxServers", servers);
    admin.post("/systemadmin/SaveSystemProperties.do", fields);
    assertTrue(admin.page, admin.page.contains("The settings were saved."));
    admin.get("/systemadmin/EditSystemProperties.do");
    assertTrue(admin.page, admin.page.contains("value=\"" + school + "\""));
  }

  @Test
  public void saveSystemConfiguration() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    admin.get("/systemadmin/EditSystemProperties.do");
    String home = admin.page.replaceAll("(?s).*name=\"gatewayHomePath\" value=\"([^\"]*)\".*", "$1");
    admin.post("/systemadmin/SystemConfiguration.do", "gatewayHomePath", home);
    assertTrue(admin.page, admin.page.contains("The system configuration was saved."));
    admin.post("/systemadmin/SystemConfiguration.do", "gatewayHomePath", "/no/such/folder");
    assertTrue(admin.page, admin.page.contains("/no/such/folder is not valid") && !admin.page.contains("was saved"));
  }
}
