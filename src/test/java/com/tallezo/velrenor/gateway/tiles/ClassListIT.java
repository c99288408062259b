package com.tallezo.velrenor.gateway.tiles;

import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.UUID;

import org.junit.Test;

/**
 * The system homepage lists the user's classes grouped by subject: a new class is filed under a
 * new subject (written into the deployed program's database, velrenor.jdbc.url, as class data
 * comes from imports).
 */
public class ClassListIT
{
  @Test
  public void homepageListsTheClassesBySubject() throws Exception
  {
    WebBrowser admin = WebBrowser.admin();
    String cid = WebBrowser.newClass(admin);
    String subject = "Subject " + System.nanoTime();
    UUID uid = UUID.randomUUID();
    Connection db = DriverManager.getConnection(System.getProperty("velrenor.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/velrenor"),
        System.getProperty("velrenor.jdbc.user", "postgres"), "");
    try
    {
      run(db, "INSERT INTO subject (uid, created) VALUES (?, now())", uid, null);
      run(db, "INSERT INTO subject_name (subject_uid, language, name) VALUES (?, 'en', ?)", uid, subject);
      run(db, "INSERT INTO class_subject (subjectid, cid) VALUES (?, ?)", uid, Long.valueOf(cid));
    }
    finally
    {
      db.close();
    }
    admin.get("/Homepage.do");
    assertTrue(admin.page, admin.page.contains("id=\"classList\""));
    String listed = admin.page.substring(admin.page.indexOf(subject));
    assertTrue(admin.page, listed.indexOf("ClassHomepage.do?cid=" + cid) < listed.indexOf("</ul>"));
  }

  private static void run(Connection db, String sql, Object first, Object second) throws Exception
  {
    PreparedStatement statement = db.prepareStatement(sql);
    statement.setObject(1, first);
    if (second != null)
    {
      statement.setObject(2, second);
    }
    statement.executeUpdate();
    statement.close();
  }
}
