package com.tallezo.velrenor.rosteradmin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/** Deleting the profiles of an uploaded roster, after the check of the first step. */
public class RosterDeleteIT
{
  @Test
  public void deleteProfilesOfARoster() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    WebBrowser doomed = WebBrowser.newUser(admin, "4");
    doomed.get("/logout.do");
    admin.get("/useradmin/RosterDelete.do");
    assertTrue(admin.page, admin.page.contains("id=\"rosterUpload\""));
    // the two repeats of the login are two invalid lines of one kind, an unknown login a third
    admin.upload("/useradmin/RosterDelete.do", "rosterFile", "roster.csv", "login\n" + doomed.uid + "\n" + doomed.uid + "\n" + doomed.uid + "\nnobody" + doomed.uid + "\n");
    assertTrue(admin.page, admin.page.contains("id=\"toUpdate\">1<") && admin.page.contains("id=\"invalid\">3<") && admin.page.contains("id=\"toCreate\">0<"));
    admin.post("/useradmin/RosterDelete.do", "confirmed", "true");
    admin.get("/useradmin/UserManager.do", "dispatch", "basic", "searchString", doomed.uid);
    assertFalse(admin.page, admin.page.contains(">" + doomed.uid + "</a>"));
  }
}
