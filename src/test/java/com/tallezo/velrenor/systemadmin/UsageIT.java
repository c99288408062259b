package com.tallezo.velrenor.systemadmin;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.session.TestDatabase;
import com.tallezo.velrenor.web.WebBrowser;

import java.util.Date;

import org.junit.Test;

/**
 * The usage log over a range of days: today by default, a range that ends before it starts refused;
 * an entry counts the logins since the one before.
 */
public class UsageIT
{
  @Test
  public void usageOfTodayAndABackwardRange() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    admin.get("/systemadmin/Usage.do");
    // the start of the program logs an entry marked as a restart
    assertTrue(admin.page, admin.page.contains("id=\"maxCount\"") && admin.page.contains("<td>Restart</td>"));
    admin.get("/systemadmin/Usage.do", "start", "2020-02-10", "end", "2020-02-01");
    assertTrue(admin.page, admin.page.contains("The first day 2020-02-10 comes after the last day 2020-02-01.")
        && !admin.page.contains("id=\"usage\""));
  }

  @Test
  public void anEntryCountsTheLogins() throws Exception
  {
    Date before = new Date(System.currentTimeMillis() - 1000);
    WebBrowser admin = WebBrowser.admin();
    WebBrowser.newUser(admin, "4");
    // the entry that the usage monitor writes at its interval, written now
    TestDatabase.use();
    ServiceFactory.usageService().newEntry(before, new Date(), false);
    admin.get("/systemadmin/Usage.do");
    String newest = admin.page.substring(admin.page.lastIndexOf("<tr class=\"usage\">"));
    String logins = newest.replaceAll("(?s)<tr class=\"usage\">(?:<td>[^<]*</td>){4}<td>([0-9]+)</td>.*", "$1");
    assertTrue(newest, Integer.parseInt(logins) >= 2);
  }
}
