package com.tallezo.velrenor.contentmanager;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/**
 * The assignment editor in the fixture class: an assignment, plain and adaptive, is built from
 * questions of the fixture's question bank (it-fixture.sql) and saved, and the class lists it.
 */
public class AssignmentEditIT {

    private static void buildAndSave(boolean adaptive) throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        admin.get("/contentmanager/AssignmentEdit.do", "actionID", "New", "adaptive", String.valueOf(adaptive));
        assertTrue(admin.page, admin.page.contains("id=\"assignmentForm\"") && admin.page.contains(">Fixture questions</option>"));
        admin.post("/contentmanager/AssignmentEdit.do", "actionID", "QBSelect", "questionGroupId", "9001");
        assertTrue(admin.page, admin.page.contains("value=\"c0000000-0000-4000-8000-000000009001\"> Speed"));
        admin.post("/contentmanager/AssignmentEdit.do", "actionID", "AddAsGroup", "questionGroupId", "9001", "addGroupName", "Two questions",
                "selectedQuestions", "c0000000-0000-4000-8000-000000009001", "selectedQuestions", "c0000000-0000-4000-8000-000000009003");
        assertTrue(admin.page, admin.page.contains("<li>Two questions (weight 1, select 1)</li>"));
        String name = "IT assignment " + System.nanoTime();
        admin.post("/contentmanager/AssignmentEdit.do", "actionID", "Save", "questionGroupId", "9001", "name", name);
        assertTrue(admin.page, admin.page.contains("id=\"assignmentSaved\""));
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        assertTrue(admin.page, admin.page.contains(name));
    }

    @Test
    public void buildAndSaveAnAssignment() throws Exception {
        buildAndSave(false);
    }

    @Test
    public void buildAndSaveAnAdaptiveAssignment() throws Exception {
        buildAndSave(true);
    }
}
