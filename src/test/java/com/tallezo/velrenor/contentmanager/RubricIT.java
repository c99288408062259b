/*
 * Writes a rubric, an external assignment graded by it and a student's record of that assignment
 * straight into the database, then drives the rubric pages as the administrator. The rubric must
 * be listed and viewable, and the grading form must carry the record id. Saving a score of 3 must
 * land in the record's score column. A copy made through the page may only be deleted after a
 * confirmation step, and the original must stay listed. The name carries System.nanoTime so that
 * runs against the same database find their own rubric.
 */
package com.tallezo.velrenor.contentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.Test;

/**
 * The rubrics of the fixture class: a rubric (written to the database with an external assignment
 * and a student's record of it) is listed, viewed, used to grade the record, copied, and the copy
 * deleted after confirmation.
 */
public class RubricIT {

    /**
     * Appends RETURNING id so that executeQuery yields the new row's key as a one-row result. The
     * values bind to the ? placeholders in order, with JDBC indexes starting at 1. The statement
     * is not closed here, only the connection later.
     */
    private static long insert(Connection db, String sql, Object... values) throws Exception {
        PreparedStatement st = db.prepareStatement(sql + " RETURNING id");
        for (int i = 0; i < values.length; i++) {
            st.setObject(i + 1, values[i]);
        }
        ResultSet rs = st.executeQuery();
        rs.next();
        return rs.getLong(1);
    }

    @Test
    public void listViewGradeCopyAndDelete() throws Exception {
        long cid = Long.parseLong(WebBrowser.fixture("velrenor.cid"));
        String name = "IT rubric " + System.nanoTime();
        long rubric, record;
        // The JDBC URL comes from the velrenor.jdbc.url system property with no default in this
        // test, so the property must be set. The connection is closed before any page is
        // requested.
        Connection db = DriverManager.getConnection(System.getProperty("velrenor.jdbc.url"), "postgres", "");
        try {
            // The order of the three inserts is fixed: the rubric's id feeds the assignment's
            // rubricid, and both ids feed the record.
            rubric = insert(db, "INSERT INTO rubric (uid, name, content, totalpoints, classid, userid, modified) VALUES (?, ?, ?, 4, ?, ?, now())",
                    UUID.randomUUID(), name, "<p>Clear answer: 4 points</p>", cid, Long.valueOf(WebBrowser.fixture("velrenor.student.id")));
            long assignment = insert(db, "INSERT INTO external_assignment (classid, name, totalpoints, rubricid) VALUES (?, 'Essay', 4, ?)", cid, rubric);
            record = insert(db, "INSERT INTO external_testrecord (userid, externalassignmentid, classid, rubricid, date) VALUES (?, ?, ?, ?, now())",
                    Long.valueOf(WebBrowser.fixture("velrenor.student.id")), assignment, cid, rubric);
        } finally {
            db.close();
        }
        WebBrowser admin = WebBrowser.admin();
        // The RubricList requests below name no class, so the fixture class has to be opened first
        // in this browser.
        admin.get("/modules/ClassHomepage.do", "cid", String.valueOf(cid));
        admin.get("/contentmanager/RubricList.do", "actionID", "list");
        assertTrue(admin.page, admin.page.contains("id=\"rubrics\"") && admin.page.contains(name));
        admin.get("/contentmanager/RubricList.do", "actionID", "view", "rubricId", String.valueOf(rubric));
        assertTrue(admin.page, admin.page.contains(name) && admin.page.contains("Clear answer: 4 points"));

        admin.get("/contentmanager/RubricList.do", "actionID", "grade", "trId", String.valueOf(record));
        assertTrue(admin.page, admin.page.contains("name=\"trId\" value=\"" + record + "\""));
        // A score of 3 is below the rubric's and the assignment's total of 4 points, so the saved
        // value is kept apart from the total.
        admin.post("/contentmanager/RubricList.do", "actionID", "save", "trId", String.valueOf(record), "rubricId", String.valueOf(rubric),
                "rubricResult", "clear", "score", "3");
        assertTrue(admin.page, admin.page.contains("OK"));
        db = DriverManager.getConnection(System.getProperty("velrenor.jdbc.url"), "postgres", "");
        try {
            ResultSet rs = db.createStatement().executeQuery("SELECT score FROM external_testrecord WHERE id = " + record);
            rs.next();
            // A delta of 0 demands exactly 3.0 in the score column.
            assertEquals(3.0, rs.getDouble(1), 0);
        } finally {
            db.close();
        }

        admin.get("/contentmanager/RubricList.do", "actionID", "copy", "rubricId", String.valueOf(rubric));
        // The copy's id is read from the link in the cell after the "Copy of" name cell. The name
        // goes into the pattern unquoted, which matches literally only because "IT rubric " plus
        // digits holds no regex metacharacters.
        java.util.regex.Matcher copy = java.util.regex.Pattern.compile("Copy of " + name + "</td>\\s*<td><a href=\"[^\"]*rubricId=([0-9]+)").matcher(admin.page);
        assertTrue(admin.page, copy.find());
        admin.get("/contentmanager/RubricList.do", "actionID", "delete", "rubricId", copy.group(1));
        // Without actionConfirmed, delete only shows the confirmation, which still names the copy.
        assertTrue(admin.page, admin.page.contains("id=\"confirmDelete\"") && admin.page.contains("Copy of " + name));
        admin.get("/contentmanager/RubricList.do", "actionID", "delete", "rubricId", copy.group(1), "actionConfirmed", "true");
        assertFalse(admin.page, admin.page.contains("Copy of " + name));
        // The original rubric, whose name is a prefix of the copy's, must still be on the page
        // after the copy is gone.
        assertTrue(admin.page, admin.page.contains(name));
    }
}
