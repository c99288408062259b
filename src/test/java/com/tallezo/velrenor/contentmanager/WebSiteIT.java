/*
 * Each test first saves the system properties with the extensions txt, html and png allowed, then
 * opens the fixture class so the web site actions act on it. The main test creates a uniquely
 * named folder and uploads a text file and an exe into it. It checks that only the text file is
 * stored and that it is served at the address the page prints, then deletes the file and the
 * folder. Other tests check the message for an upload with no file, and that a class created
 * moments before stores and serves a file at once under a folder named by its uid. The last checks
 * that the file browser's Init command reports the same extension list.
 */
package com.tallezo.velrenor.contentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import java.util.Map;

import org.junit.Test;

/**
 * The web site of the fixture class, once the administrator allows some file extensions: a folder
 * created, a file uploaded into it (one of a refused extension not) and read at the site's address, the file and the folder
 * deleted; a class just created has its site at once; the file-browser connector lists the kinds of file with the allowed extensions.
 */
public class WebSiteIT {

    /**
     * Reads the current fields of the properties form and overwrites three of them, so the post
     * sends every other property back unchanged. Returns the browser with the fixture class
     * opened, which the WebSite.do requests depend on.
     */
    private static WebBrowser allowingExtensions() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/systemadmin/EditSystemProperties.do");
        Map<String, String> fields = admin.form("propertiesForm");
        // This list is the exact string the connector test later expects in allowedExtensions, so
        // the two must change together.
        fields.put("fileExtensions", "txt,html,png");
        fields.put("mailServers", "127.0.0.1");
        fields.put("mailFromAddress", "velrenor@localhost");
        admin.post("/systemadmin/SaveSystemProperties.do", fields);
        assertTrue(admin.page, admin.page.contains("The settings were saved."));
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        return admin;
    }

    @Test
    public void browseCreateUploadAndDelete() throws Exception {
        WebBrowser admin = allowingExtensions();
        String folder = "it" + System.nanoTime();
        admin.get("/contentmanager/WebSite.do", "actionID", "browseFiles");
        assertTrue(admin.page, admin.page.contains("id=\"fileTree\""));
        // An empty currentFolder places the new folder at the site's root.
        admin.post("/contentmanager/WebSite.do", "actionID", "createNewFolder", "currentFolder", "", "newFolderName", folder);
        admin.get("/contentmanager/WebSite.do", "actionID", "browseFiles");
        assertTrue(admin.page, admin.page.contains(folder + "/"));
        // The arguments are the upload field name, the file name and its content, then the other
        // form fields as name and value pairs.
        admin.upload("/contentmanager/WebSite.do", "uploadFile", "notes.txt", "some notes", "actionID", "uploadFile",
                "currentFolder", folder, "uploadFileType", "regular", "saveFileName", "notes.txt");
        // exe is not in the allowed list, so this upload must be refused by its extension.
        admin.upload("/contentmanager/WebSite.do", "uploadFile", "run.exe", "MZ", "actionID", "uploadFile",
                "currentFolder", folder, "uploadFileType", "regular", "saveFileName", "run.exe");
        assertTrue(admin.page, admin.page.contains("The file type of run.exe is not supported."));
        admin.get("/contentmanager/WebSite.do", "actionID", "browseFiles", "currentFolder", folder);
        // Matching "run.exe</span>" rather than "run.exe" tells a listed file entry apart from the
        // refusal message, which also names the file.
        assertTrue(admin.page, admin.page.contains("notes.txt") && !admin.page.contains("run.exe</span>"));
        java.util.regex.Matcher address = java.util.regex.Pattern.compile("Address: \\S*?(/web/\\S+/) ").matcher(admin.page);
        assertTrue(admin.page, address.find());
        // The file's content must come back as the response body, byte for byte.
        assertTrue(admin.get(address.group(1) + folder + "/notes.txt").equals("some notes"));
        admin.get("/contentmanager/WebSite.do", "actionID", "deleteFile", "currentFolder", folder, "fileName", "notes.txt");
        assertFalse(admin.page, admin.page.contains("notes.txt"));
        // The folder is deleted only after its file, leaving it empty.
        admin.get("/contentmanager/WebSite.do", "actionID", "deleteFolder", "currentFolder", folder);
        admin.get("/contentmanager/WebSite.do", "actionID", "browseFiles");
        assertFalse(admin.page, admin.page.contains(folder + "/"));
    }

    @Test
    public void anUploadWithoutAFileIsReportedAsSuch() throws Exception {
        WebBrowser admin = allowingExtensions();
        // Both the file name and the content are empty, as when the form is sent with no file
        // chosen.
        admin.upload("/contentmanager/WebSite.do", "uploadFile", "", "", "actionID", "uploadFile",
                "currentFolder", "", "uploadFileType", "regular", "saveFileName", "");
        // The missing file must be reported as such, not run through the extension check.
        assertTrue(admin.page, admin.page.contains("File not found") && !admin.page.contains("is not supported"));
    }

    /**
     * A class just created has its web site at once, under the directory named after its uid,
     * which stays the class's uid.
     */
    @Test
    public void aNewClassHasItsWebSiteAtOnce() throws Exception {
        WebBrowser admin = allowingExtensions();
        // The new class is opened before uploading, so the file lands in its site and not the
        // fixture's.
        String cid = WebBrowser.newClass(admin);
        admin.get("/modules/ClassHomepage.do", "cid", cid);
        admin.upload("/contentmanager/WebSite.do", "uploadFile", "notes.txt", "new notes", "actionID", "uploadFile",
                "currentFolder", "", "uploadFileType", "regular", "saveFileName", "notes.txt");
        admin.get("/contentmanager/WebSite.do", "actionID", "browseFiles");
        // Group 1 takes exactly 36 hex digits and dashes, the textual form of a UUID, so the
        // class's uid can be compared below.
        java.util.regex.Matcher address = java.util.regex.Pattern.compile("Address: \\S*?/web/([0-9a-f-]{36})/Public_Html/ ").matcher(admin.page);
        assertTrue(admin.page, address.find());
        assertEquals("new notes", admin.get("/web/" + address.group(1) + "/Public_Html/notes.txt"));
        // Unlike the other tests, this one falls back to a local PostgreSQL URL when the property
        // is unset.
        java.sql.Connection db = java.sql.DriverManager.getConnection(System.getProperty("velrenor.jdbc.url",
                "jdbc:postgresql://127.0.0.1:5432/velrenor"), "postgres", "");
        try {
            // Parsing cid as a long before concatenating it keeps anything but a number out of the
            // SQL.
            java.sql.ResultSet uid = db.createStatement().executeQuery("SELECT uid FROM classes WHERE cid=" + Long.parseLong(cid));
            assertTrue(uid.next());
            assertEquals(address.group(1), uid.getString(1));
        } finally {
            db.close();
        }
    }

    @Test
    public void fileBrowserConnectorAllowsTheSystemExtensions() throws Exception {
        WebBrowser admin = allowingExtensions();
        admin.get("/ckfinder/connector", "command", "Init");
        assertTrue(admin.page, admin.page.contains("<ResourceType name=\"Files\" allowedExtensions=\"txt,html,png\""));
    }
}
