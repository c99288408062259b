package com.tallezo.velrenor.systemadmin;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/** The usage log over a range of days: today by default, a range that ends before it starts refused. */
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
}
