package com.tallezo.velrenor.systemadmin;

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
    admin.post("/systemadmin/SaveSystemProperties.do", fields);
    assertTrue(admin.page, admin.page.contains("The settings were saved."));
    fields.put("usageLogSleep", "many");
    admin.post("/systemadmin/SaveSystemProperties.do", fields);
    assertTrue(admin.page, admin.page.contains("The settings could not be saved"));
  }

  @Test
  public void saveSystemConfiguration() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    admin.get("/systemadmin/EditSystemProperties.do");
    String home = admin.page.replaceAll("(?s).*name=\"gatewayHomePath\" value=\"([^\"]*)\".*", "$1");
    admin.post("/systemadmin/SystemConfiguration.do", "gatewayHomePath", home);
    assertTrue(admin.page, admin.page.contains("Success"));
    admin.post("/systemadmin/SystemConfiguration.do", "gatewayHomePath", "/no/such/folder");
    assertTrue(admin.page, admin.page.contains("/no/such/folder is not valid") && !admin.page.contains("Success"));
  }
}
