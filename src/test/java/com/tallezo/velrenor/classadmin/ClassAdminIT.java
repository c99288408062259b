package com.tallezo.velrenor.classadmin;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/** Creating a class (classadmin) and editing it (classmanager). */
public class ClassAdminIT
{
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
    String name = "Class" + System.currentTimeMillis();
    b.post("/classadmin/SaveClass.do", classFields("0", name));
    assertTrue(b.page, b.page.contains("The class was saved.") && b.page.contains("id=\"classHomepage\""));
    b.post("/classadmin/SaveClass.do", classFields("0", name));
    assertTrue("a second class of that name is refused", b.page.contains("id=\"classForm\"") && b.page.contains("A class with this name already exists."));

    String cid = b.page.replaceAll("(?s).*ClassHomepage.do\\?cid=([0-9]+).*", "$1");
    b.get("/modules/ClassHomepage.do", "cid", cid);
    b.get("/classmanager/EditClass.do");
    assertTrue(b.page, b.page.contains("value=\"" + name + "\""));
    b.post("/classmanager/SaveClass.do", classFields(cid, name + "b"));
    b.get("/modules/ClassHomepage.do", "cid", cid);
    assertTrue(b.page, b.page.contains(name + "b"));
  }
}
