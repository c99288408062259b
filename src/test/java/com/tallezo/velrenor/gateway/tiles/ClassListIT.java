package com.tallezo.velrenor.gateway.tiles;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/**
 * The system homepage lists the user's classes grouped by subject: a class made in the program is
 * filed under the subject of seed.sql, "Classes".
 */
public class ClassListIT
{
  @Test
  public void homepageListsTheClassesBySubject() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    String[] cids = { WebBrowser.newClass(admin), WebBrowser.newClass(admin) };
    admin.get("/Homepage.do");
    String listed = admin.page.substring(admin.page.indexOf("<ul id=\"classList\">"));
    listed = listed.substring(listed.indexOf("<span>Classes</span><ul>"));
    // two classes of one subject, in the one list of that subject
    for (String cid : cids)
    {
      int at = listed.indexOf("ClassHomepage.do?cid=" + cid + "\"");
      assertTrue(admin.page, at >= 0 && at < listed.indexOf("</ul>"));
    }
  }
}
