package com.tallezo.velrenor.gateway.struts.action;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/** A class homepage with its assignment list, and the frame around an assignment. */
public class ClassHomepageIT
{
  @Test
  public void classHomepageShowsTheAssignments() throws Exception
  {
    String cid = WebBrowser.fixture("velrenor.cid");
    WebBrowser b = WebBrowser.student();
    b.get("/modules/ClassHomepage.do", "cid", cid);
    assertTrue(b.page, b.page.contains("id=\"classTitle\"") && b.page.contains("id=\"assignmentList\""));
    assertTrue(b.page, b.page.contains("class=\"assignment\""));
  }

  @Test
  public void classHomepageWithAnEssayWaitingForGrading() throws Exception
  {
    test.ModuleBrowser b = new test.ModuleBrowser();
    b.start("ESSAY_HOMEWORK");
    b.act("grade", "really-grade", "true", "ans.0.value", "A round shape.");
    b.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
    // no fully graded attempt: the best score reads 0 and the list goes on after the class title
    assertTrue(b.page, b.page.contains("id=\"assignmentList\"") && b.page.contains(">EH</a></td><td>An essay</td>")
        && b.page.contains("<td>1 / Unlimited</td><td>0.0 / 1.0 (0.0%)</td>"));
  }

  @Test
  public void unknownClassIsRefused() throws Exception
  {
    WebBrowser b = WebBrowser.admin();
    b.get("/modules/ClassHomepage.do", "cid", "987654321");
    assertTrue(b.page, b.page.contains("id=\"errorMessage\"") && !b.page.contains("id=\"classTitle\""));
  }

  @Test
  public void assignmentOpensInTheFrame() throws Exception
  {
    String cid = WebBrowser.fixture("velrenor.cid");
    String testId = WebBrowser.fixture("velrenor.testId.UNPROCTORED");
    WebBrowser b = WebBrowser.student();
    b.get("/modules/ClassHomepage.do", "cid", cid);
    b.post("/modules/test.Test", "className", WebBrowser.fixture("velrenor.class"), "testName", "", "testId", testId);
    assertTrue(b.page, b.page.contains("id=\"navMenu\"") && b.page.contains("id=\"content\"") && b.page.contains("id=\"logout\""));
  }
}
