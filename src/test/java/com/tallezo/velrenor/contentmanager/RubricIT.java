package com.tallezo.velrenor.contentmanager;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import org.junit.Test;

/** The rubrics of the class and its parents are listed. */
public class RubricIT {

    @Test
    public void listRubrics() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.newClass(admin));
        admin.get("/contentmanager/RubricList.do", "actionID", "list");
        assertTrue(admin.page, admin.page.contains("id=\"rubrics\""));
    }
}
