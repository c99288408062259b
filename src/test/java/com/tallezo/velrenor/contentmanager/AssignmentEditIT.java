package com.tallezo.velrenor.contentmanager;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/** The assignment editor: a new assignment is started, named and saved. */
public class AssignmentEditIT {

    @Test
    public void buildAndSaveAnAssignment() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.newClass(admin));
        admin.get("/contentmanager/AssignmentEdit.do", "actionID", "New");
        assertTrue(admin.page, admin.page.contains("id=\"assignmentForm\""));
        admin.post("/contentmanager/AssignmentEdit.do", "actionID", "Save", "name", "IT assignment " + System.nanoTime());
        assertTrue(admin.page, admin.page.contains("id=\"assignmentSaved\""));
    }
}
