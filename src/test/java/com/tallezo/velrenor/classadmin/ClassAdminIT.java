/*
 * Runs admin browser sessions against the class administration pages, each test using a class of
 * its own: the create test posts the form fields itself, the others use WebBrowser.newClass. Class
 * ids are read back from ClassHomepage.do links, and results are checked through form ids, links
 * and messages in the returned HTML. The delete and restore tests post first without selectedItems
 * to check that nothing changes, then with the class id.
 */
package com.tallezo.velrenor.classadmin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/** Creating a class (classadmin) and editing it (classmanager); finding, deleting and restoring classes. */
public class ClassAdminIT
{
  /**
   * Alternating field names and values for SaveClass.do; classId "0" makes a new class and a real
   * id edits that class, while name fills className, classShortName and, after "C-", courseId.
   */
  private static String[] classFields(String classId, String name)
  {
    return new String[] { "classId", classId, "parent", "-1", "updateInstructor", "true", "uid", "admin", "className", name,
        "classShortName", name, "courseId", "C-" + name, "school", "School", "description", "A class", "descriptionUrl", "",
        "descriptionUrlText", "", "detailsHtml", "", "assignmentDisplayMode", "0", "weight", "0", "defaultRoleId", "4", "allowDrop", "true" };
  }

  @Test
  public void createAndEditAClass() throws Exception
  {
    WebBrowser b = WebBrowser.admin();
    b.get("/classadmin/AddClass.do");
    assertTrue(b.page, b.page.contains("id=\"classForm\""));
    // A time-based name keeps this class apart from classes of earlier runs, as a duplicate name
    // is refused below.
    String name = "Class" + System.currentTimeMillis();
    b.post("/classadmin/SaveClass.do", classFields("0", name));
    assertTrue(b.page, b.page.contains("The class was saved.") && b.page.contains("id=\"classHomepage\""));
    // (?s) lets .* cross lines, and the greedy leading .* captures the digits of the last
    // ClassHomepage.do?cid= link; with no such link the whole page would be returned unchanged.
    String cid = b.page.replaceAll("(?s).*ClassHomepage.do\\?cid=([0-9]+).*", "$1");
    b.post("/classadmin/SaveClass.do", classFields("0", name));
    assertTrue("a second class of that name is refused", b.page.contains("id=\"classForm\"") && b.page.contains("A class with this name already exists."));
    // the refused form carries what was posted, as a new class: saved corrected, it makes one
    java.util.Map<String, String> refused = b.form("classForm");
    assertTrue(refused.toString(), refused.get("classId").equals("0") && refused.get("courseId").equals("C-" + name));
    refused.put("className", name + "c");
    b.post("/classadmin/SaveClass.do", refused);
    // The new title shows the corrected name and the page has no link to the first class's id, so
    // a second class was made instead of the first one being overwritten.
    assertTrue(b.page, b.page.contains(">" + name + "c</h2>") && !b.page.contains("cid=" + cid + "\""));

    // EditClass.do is given no class id; the first class's homepage is opened just before it.
    b.get("/modules/ClassHomepage.do", "cid", cid);
    b.get("/classmanager/EditClass.do");
    assertTrue(b.page, b.page.contains("value=\"" + name + "\""));
    b.post("/classmanager/SaveClass.do", classFields(cid, name + "b"));
    b.get("/modules/ClassHomepage.do", "cid", cid);
    assertTrue(b.page, b.page.contains(name + "b"));
  }

  @Test
  public void findAClassByNameAndOpenIt() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    String cid = WebBrowser.newClass(admin);
    admin.get("/Homepage.do");
    // This uppercase search and the lowercase one in deleteAClass both find a class made by
    // newClass.
    admin.get("/classadmin/DisplayClasses.do", "view", "table", "searchString", "WEB CLASS");
    assertTrue(admin.page, admin.page.contains("ClassHomepage.do?cid=" + cid + "\""));
    admin.get("/classadmin/DisplayClasses.do", "view", "table", "searchString", "no class is named so");
    assertFalse(admin.page, admin.page.contains("ClassHomepage.do?cid="));
    admin.get("/classadmin/DisplayClasses.do", "view", "table", "searchString", "");
    assertTrue("an empty search finds every class", admin.page.contains("ClassHomepage.do?cid=" + cid + "\""));
    admin.get("/modules/ClassHomepage.do", "cid", cid);
    assertTrue(admin.page, admin.page.contains("id=\"classTitle\""));
  }

  @Test
  public void deleteAClass() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    String cid = WebBrowser.newClass(admin);
    admin.get("/Homepage.do");
    admin.get("/classadmin/ChooseDelete.do", "searchString", "web class");
    assertTrue(admin.page, admin.page.contains("name=\"selectedItems\" value=\"" + cid + "\""));
    // Posting the search without selectedItems must leave the class listed as a choice.
    admin.post("/classadmin/ChooseDelete.do", "searchString", "web class");
    assertTrue("nothing selected, nothing deleted", admin.page.contains("name=\"selectedItems\" value=\"" + cid + "\""));
    admin.post("/classadmin/ChooseDelete.do", "searchString", "web class", "selectedItems", cid);
    // After deleting, no element on the page carries the class id as its value.
    assertFalse(admin.page, admin.page.contains("value=\"" + cid + "\""));
    admin.get("/classadmin/DisplayClasses.do", "view", "table", "searchString", "");
    assertFalse(admin.page, admin.page.contains("ClassHomepage.do?cid=" + cid + "\""));
  }

  @Test
  public void deletingTheCurrentClassLeavesIt() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    String cid = WebBrowser.newClass(admin);
    // Unlike deleteAClass, no other page is opened between making the class and deleting it; the
    // user manager fetched next must still load with status 200 and no "has been deleted" notice.
    admin.post("/classadmin/ChooseDelete.do", "selectedItems", cid);
    assertTrue(admin.page, admin.status == 200 && admin.page.contains("1 classes were deleted."));
    admin.get("/useradmin/UserManager.do");
    assertTrue(admin.page, admin.status == 200 && !admin.page.contains("has been deleted"));
  }

  @Test
  public void restoreADeletedClass() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    String cid = WebBrowser.newClass(admin);
    admin.get("/Homepage.do");
    admin.post("/classadmin/ChooseDelete.do", "selectedItems", cid);
    // The restore page offers each deleted class as a selectedItems checkbox.
    admin.get("/classadmin/ChooseRestore.do");
    assertTrue(admin.page, admin.page.contains("name=\"selectedItems\" value=\"" + cid + "\""));
    admin.post("/classadmin/ChooseRestore.do");
    assertTrue("nothing selected, nothing restored", admin.page.contains("value=\"" + cid + "\""));
    admin.post("/classadmin/ChooseRestore.do", "selectedItems", cid);
    assertFalse(admin.page, admin.page.contains("value=\"" + cid + "\""));
    admin.get("/classadmin/DisplayClasses.do", "view", "table", "searchString", "");
    // The restored class is back in the unfiltered class list.
    assertTrue(admin.page, admin.page.contains("ClassHomepage.do?cid=" + cid + "\""));
  }
}
