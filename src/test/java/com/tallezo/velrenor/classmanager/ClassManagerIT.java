/*
 * Drives the class manager pages with two browser sessions: an admin and a user made by
 * WebBrowser.newUser with role argument "4", in a class from WebBrowser.newClass. A user is found
 * in a page by the uid link text or by the userId value of a selectedItems checkbox. Posts without
 * selectedItems are checked to change nothing.
 */
package com.tallezo.velrenor.classmanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/** Registering oneself in an open class and dropping it; listing, adding and removing the users of a class. */
public class ClassManagerIT
{
  @Test
  public void registerInAnOpenClassAndDropIt() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    String cid = WebBrowser.newClass(admin);
    WebBrowser student = WebBrowser.newUser(admin, "4");
    // The list mode links each class open for self-registration by its classID; confirm and then
    // save with selectedItems register the student.
    student.get("/classmanager/SelfRegistration.do", "mode", "list");
    assertTrue(student.page, student.page.contains("classID=" + cid));
    student.get("/classmanager/SelfRegistration.do", "mode", "confirm", "classID", cid);
    student.post("/classmanager/SelfRegistration.do", "mode", "save", "selectedItems", cid);
    student.get("/modules/ClassHomepage.do", "cid", cid);
    assertTrue(student.page, student.page.contains("id=\"classTitle\"") && student.page.contains("DropClass.do"));
    // DropClass.do is given no class id; the class homepage was opened just before it.
    student.get("/classmanager/DropClass.do");
    student.get("/classmanager/SelfRegistration.do", "mode", "list");
    assertTrue("a dropped class may be joined again", student.page.contains("classID=" + cid));
  }

  @Test
  public void listAndRemoveUsersOfAClass() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    String cid = WebBrowser.newClass(admin);
    WebBrowser student = WebBrowser.newUser(admin, "4");
    // Posting mode save with the class id registers the student without going through list and
    // confirm.
    student.post("/classmanager/SelfRegistration.do", "mode", "save", "selectedItems", cid);
    // The following class-manager requests pass no class id; the class homepage is opened first.
    admin.get("/modules/ClassHomepage.do", "cid", cid);
    admin.get("/classmanager/ListUsersInClass.do", "dispatch", "basic", "searchString", "");
    assertTrue(admin.page, admin.page.contains(">" + student.uid + "</a>"));
    // ListUsersInClass shows a user by uid as link text, while RemoveUser.do offers the numeric
    // userId as the checkbox value that RemoveUsers.do expects.
    admin.get("/classmanager/RemoveUser.do", "dispatch", "basic", "searchString", "");
    assertTrue(admin.page, admin.page.contains("name=\"selectedItems\" value=\"" + student.userId + "\""));
    admin.post("/classmanager/RemoveUsers.do", "selectedItems", student.userId);
    admin.get("/classmanager/ListUsersInClass.do", "dispatch", "basic", "searchString", "");
    assertFalse(admin.page, admin.page.contains(">" + student.uid + "</a>"));
  }

  @Test
  public void addAnExistingUserToAClass() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    WebBrowser student = WebBrowser.newUser(admin, "4");
    // The new class's id is not kept, and the AddUser.do and ListUsersInClass.do requests below
    // pass none.
    WebBrowser.newClass(admin);
    admin.get("/classmanager/AddUser.do", "searchString", student.uid);
    assertTrue(admin.page, admin.page.contains("name=\"selectedItems\" value=\"" + student.userId + "\""));
    // Posting the search alone, with no selectedItems, must add nobody.
    admin.post("/classmanager/AddUser.do", "searchString", student.uid);
    admin.get("/classmanager/ListUsersInClass.do", "dispatch", "basic", "searchString", "");
    assertFalse("nothing selected, nobody added", admin.page.contains(">" + student.uid + "</a>"));
    admin.post("/classmanager/AddUser.do", "searchString", student.uid, "selectedItems", student.userId);
    admin.get("/classmanager/ListUsersInClass.do", "dispatch", "basic", "searchString", "");
    assertTrue(admin.page, admin.page.contains(">" + student.uid + "</a>"));
  }
}
