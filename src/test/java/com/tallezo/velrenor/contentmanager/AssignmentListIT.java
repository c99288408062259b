/*
 * Logs in as the instructor and asks for the assignment list twice. Before any class is opened,
 * the page may show only the prompt to open a class. After the fixture class's homepage is visited
 * in the same browser, it must list that class's homework.
 */
package com.tallezo.velrenor.contentmanager;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/** The content manager's assignment list of the fixture class, as its instructor sees it. */
public class AssignmentListIT
{
  @Test
  public void theClassAssignmentsOnceAClassIsOpen() throws Exception
  {
    String cid = WebBrowser.fixture("velrenor.cid");
    WebBrowser instructor = new WebBrowser();
    instructor.post("/login/login.do", "login", "instructor", "password", "instructor");
    instructor.get("/contentmanager/AssignmentList.do");
    assertTrue(instructor.page, instructor.page.contains("Open a class first.") && !instructor.page.contains("id=\"assignmentList\""));
    // The list request carries no cid, so visiting the homepage is the only step here that selects
    // the class.
    instructor.get("/modules/ClassHomepage.do", "cid", cid);
    instructor.get("/contentmanager/AssignmentList.do");
    assertTrue(instructor.page, instructor.page.contains("id=\"assignmentList\"") && instructor.page.contains("Homework of the integration tests"));
  }
}
