package com.tallezo.velrenor.useradmin.struts.action;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/** Adding a user found in the LDAP directory (velrenor.ldap.uid names one that is not a user yet). */
public class LDAPAddIT
{
  @Test
  public void addAUserFromLdap() throws Exception
  {
    String uid = WebBrowser.fixture("velrenor.ldap.uid");
    WebBrowser admin = WebBrowser.admin();
    admin.post("/useradmin/LDAPAdd.do", "dispatch", "list", "searchField", "uid", "searchString", uid);
    assertTrue(admin.page, admin.page.contains("name=\"selectedUids\" value=\"" + uid + "\""));
    admin.post("/useradmin/LDAPAdd.do", "dispatch", "add", "selectedUids", uid);
    admin.get("/useradmin/UserManager.do", "dispatch", "basic", "searchString", uid);
    assertTrue(admin.page, admin.page.contains(">" + uid + "</a>"));
  }
}
