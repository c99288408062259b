package configureTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.web.WebBrowser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Course modules: the fixture class's question bank and an assignment (it-fixture.sql), and a web
 * folder with a file uploaded into it, are made into a course module, exported as a zip, uploaded
 * into a new class, previewed and installed there, where the bank, the assignment and the file then
 * stand, and listed (REST) and viewed; the module listing is removed; a module of a new class's own
 * question (which names the seeded school) and assignment installs in another class; a module saved in the legacy
 * format is viewed and removed with its assignment; the pages of an HTML content zip become
 * questions, and an assignment of them, and a file of the first listed type that a page links is served; a file that is not a zip is refused.
 */
public class ManageModulesIT {

    private static final String BASE = System.getProperty("velrenor.url", "http://127.0.0.1:8080/velrenor");
    private static final String MODULES = "/modules/configureTest.ManageModules";

    /** A connection to path with the browser's session. */
    private static HttpURLConnection open(WebBrowser b, String path) throws Exception {
        java.lang.reflect.Field cookies = WebBrowser.class.getDeclaredField("cookies");
        cookies.setAccessible(true);
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestProperty("Cookie", "JSESSIONID=" + ((java.util.Map<?, ?>) cookies.get(b)).get("JSESSIONID"));
        return c;
    }

    /** The response body of a POST of JSON, as the question-bank editor sends it, with the browser's session. */
    private static String json(WebBrowser b, String path, String json) throws Exception {
        HttpURLConnection c = open(b, path);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes("UTF-8"));
        return new String(body(c), "UTF-8");
    }

    /** The response body of a GET, or of a multipart POST of one zip file, with the browser's session. */
    /** A zip of legacy html content: one page, reading.html, and the file it links, data.txt. */
    private static byte[] readingZip() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip);
        out.putNextEntry(new java.util.zip.ZipEntry("reading.html"));
        out.write(("<html><body><p>Read this page, <a href=\"data.txt\">its data</a>, <a href=\"more.txt\">more</a> "
                + "and <a href=\"old.txt\">the old notes</a>.</p></body></html>").getBytes("UTF-8"));
        out.putNextEntry(new java.util.zip.ZipEntry("data.txt"));
        out.write("the data".getBytes("UTF-8"));
        out.putNextEntry(new java.util.zip.ZipEntry("more.txt"));
        out.write("more data".getBytes("UTF-8"));
        out.close();
        return zip.toByteArray();
    }

    private static byte[] http(WebBrowser b, String path, byte[] zip, String... fields) throws Exception {
        HttpURLConnection c = open(b, path);
        if (zip != null) {
            String boundary = "----it" + System.nanoTime();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = c.getOutputStream();
            for (int i = 0; i < fields.length; i += 2) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
            }
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"module.zip\"\r\nContent-Type: application/zip\r\n\r\n").getBytes("UTF-8"));
            out.write(zip);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
        }
        return body(c);
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b1; in != null && (b1 = in.read()) != -1;) {
            bytes.write(b1);
        }
        return bytes.toByteArray();
    }

    private static String group(String regex, String page) {
        Matcher m = Pattern.compile(regex).matcher(page);
        assertTrue(regex + "\n" + page, m.find());
        return m.group(1);
    }

    /** The fields (name, value, ...) of the hidden and checkbox inputs a module page writes. */
    private static List<String> inputs(String page, String actionID) {
        List<String> fields = new ArrayList<String>();
        fields.add("actionID");
        fields.add(actionID);
        Matcher input = Pattern.compile("(?i)<input type=\"(?:hidden|checkbox)\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
        while (input.find()) {
            if (!input.group(1).equals("actionID")) {
                fields.add(input.group(1));
                fields.add(input.group(2));
            }
        }
        return fields;
    }

    /**
     * Makes a course module, named name, of the current class's question bank and assignment of
     * these names and of its web folder when one is named; returns the module's zip.
     */
    private static byte[] exportModule(WebBrowser admin, String bankName, String assignmentName, String folder, String name)
            throws Exception {
        admin.post(MODULES, "actionID", "add module9");
        List<String> selected = new ArrayList<String>(java.util.Arrays.asList("actionID", "add module9 2",
                "selected question banks", group("VALUE=\"([^\"]*_" + bankName + ")\"", admin.page),
                "selected assignments", group("VALUE=\"([^\"]*_" + assignmentName + ")\"", admin.page)));
        if (folder != null) {
            selected.add("selected web folders");
            selected.add("web_folders/" + folder);
        }
        admin.post(MODULES, selected.toArray(new String[0]));
        List<String> fields = inputs(admin.page, "add module9 3");
        fields.add("name");
        fields.add(name);
        fields.add("description");
        fields.add("made by ManageModulesIT");
        admin.post(MODULES, fields.toArray(new String[0]));
        String module = group("NAME=\"mod9_([0-9]+)\" VALUE=\"[0-9]+\"></TD>\\s*<TD>" + name, admin.page);

        admin.post(MODULES, "actionID", "save module 2", "mod9", module);
        byte[] zip = http(admin, "/modules/configureTest.MonitorModuleProcessing", null);
        for (int i = 0; i < 30 && zip[0] != 'P'; i++) {
            Thread.sleep(1000);
            zip = http(admin, "/modules/configureTest.MonitorModuleProcessing", null);
        }
        assertEquals(new String(zip, "UTF-8"), 'P', (char) zip[0]);
        return zip;
    }

    /** Previews and installs the module's zip in a new class, which stays the current class; returns its id. */
    private static String installInNewClass(WebBrowser admin, byte[] zip, String bankName) throws Exception {
        String cid = WebBrowser.newClass(admin);
        admin.get("/modules/ClassHomepage.do", "cid", cid);
        String preview = new String(http(admin, MODULES, zip, "actionID", "load module"), "UTF-8");
        assertTrue(preview, preview.contains("name=\"uploadKey\"") && preview.contains(bankName));
        admin.post(MODULES, inputs(preview, "install module9").toArray(new String[0]));
        admin.get("/contentmanager/AssignmentEdit.do", "actionID", "New");
        assertTrue(admin.page, admin.page.contains(">" + bankName + "</option>"));
        return cid;
    }

    /** The administrator, once the settings page allows the file types txt, html and png. */
    private static WebBrowser allowingFileTypes() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/systemadmin/EditSystemProperties.do");
        java.util.Map<String, String> properties = admin.form("propertiesForm");
        properties.put("fileExtensions", "txt,html,png");
        properties.put("mailFromAddress", "velrenor@localhost");
        admin.post("/systemadmin/SaveSystemProperties.do", properties);
        return admin;
    }

    @Test
    public void exportABankAndAnAssignmentAndInstallThemInAnotherClass() throws Exception {
        WebBrowser admin = allowingFileTypes();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        String folder = "it" + System.nanoTime();
        admin.post("/contentmanager/WebSite.do", "actionID", "createNewFolder", "currentFolder", "", "newFolderName", folder);
        admin.upload("/contentmanager/WebSite.do", "uploadFile", "notes.txt", "some notes", "actionID", "uploadFile",
                "currentFolder", folder, "uploadFileType", "regular", "saveFileName", "notes.txt");
        String name = "IT module " + System.nanoTime();
        byte[] zip = exportModule(admin, "Fixture questions", "Homework", folder, name);
        String cid = installInNewClass(admin, zip, "Fixture questions");
        admin.get("/modules/ClassHomepage.do", "cid", cid);
        assertTrue(admin.page, admin.page.contains("Homework"));
        admin.get("/contentmanager/WebSite.do", "actionID", "browseFiles", "currentFolder", folder);
        assertTrue(admin.page, admin.page.contains("notes.txt"));

        admin.get("/rest/modules");
        assertTrue(admin.page, admin.page.contains("\"name\":\"" + name + "\""));
        admin.get(MODULES);
        String installed = group("NAME=\"(mod9_[0-9]+)\" VALUE=\"[0-9]+\"></TD>\\s*<TD>" + name, admin.page);
        admin.post(MODULES, "actionID", "view module", installed, "on");
        assertTrue(admin.page, admin.page.contains(name) && admin.page.contains("Fixture questions"));
        admin.post(MODULES, "actionID", "remove manifest", installed, "on");
        admin.get(MODULES);
        assertFalse(admin.page, admin.page.contains(name));
    }

    /**
     * As on a fresh install: a question made in the program names the seeded top school, so the
     * module of a new class's question bank and assignment of it installs in another class.
     */
    @Test
    public void exportAModuleOfANewClassAndInstallItInAnother() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        String cid = WebBrowser.newClass(admin);
        admin.get("/modules/ClassHomepage.do", "cid", cid);
        admin.post("/qbeditor/SaveSource.do", "source", "mode=\nEssay\n@\nname=\nIT essay\n@\nquestion=\nExplain why.\n@\n");
        String question = group("/class/questions/([0-9a-f-]{36})", admin.url.toString());
        String bank = "IT bank " + System.nanoTime();
        String created = json(admin, "/rest/groups?source=class", "{\"name\":\"" + bank + "\",\"creator\":{\"id\":" + cid + "}}");
        json(admin, "/rest/questions/" + question + "/groups?source=class", "{\"uid\":\"" + group("\"uid\":\"([0-9a-f-]{36})\"", created) + "\"}");
        String groupId = group("\"id\":([0-9]+)", created);
        admin.get("/contentmanager/AssignmentEdit.do", "actionID", "New");
        admin.submit("assignmentForm", "/contentmanager/AssignmentEdit.do", "actionID", "QBSelect", "questionGroupId", groupId);
        admin.submit("assignmentForm", "/contentmanager/AssignmentEdit.do", "actionID", "AddAsGroup", "questionGroupId", groupId, "addGroupName", "Essay",
                "selectedQuestions", question);
        admin.submit("assignmentForm", "/contentmanager/AssignmentEdit.do", "actionID", "Save", "questionGroupId", groupId, "name", "IT essay homework");
        byte[] zip = exportModule(admin, bank, "IT essay homework", null, "IT module " + System.nanoTime());
        admin.get("/modules/ClassHomepage.do", "cid", installInNewClass(admin, zip, bank));
        assertTrue(admin.page, admin.page.contains("IT essay homework"));
    }

    @Test
    public void viewALegacyModuleThenRemoveIt() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        String cid = WebBrowser.newClass(admin);
        admin.get("/modules/ClassHomepage.do", "cid", cid);
        String preview = new String(http(admin, MODULES, readingZip(), "actionID", "load html content"), "UTF-8");
        String assignmentName = "IT legacy reading " + System.nanoTime();
        admin.post(MODULES, "actionID", "install html content", "uploadKey", group("name=\"uploadKey\" value=\"([^\"]+)\"", preview),
                "reading.html", "on", "createAssignment", "on", "assignmentName", assignmentName);
        admin.post(MODULES, "actionID", "add module");
        String assignment = group("VALUE=\"([^\"]*_" + assignmentName + ")\"", admin.page);
        admin.post(MODULES, "actionID", "add module 2", "selected assignments", assignment);
        String name = "IT legacy " + System.nanoTime();
        List<String> fields = inputs(admin.page, "add module 3");
        fields.add("name");
        fields.add(name);
        admin.post(MODULES, fields.toArray(new String[0]));
        String legacy = group("NAME=\"(mod_[0-9]+)\" VALUE=\"[0-9]+\"></TD>\\s*<TD>" + name, admin.page);
        admin.post(MODULES, "actionID", "view module", legacy, "on");
        assertTrue(admin.page, admin.page.contains(name) && admin.page.contains(assignmentName));
        admin.post(MODULES, "actionID", "remove module", legacy, "on");
        assertFalse(admin.page, admin.page.contains(name));
        admin.get("/modules/ClassHomepage.do", "cid", cid);
        assertFalse(admin.page, admin.page.contains(assignmentName));
    }

    @Test
    public void importHtmlContentAsQuestions() throws Exception {
        WebBrowser admin = allowingFileTypes();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        admin.upload("/contentmanager/WebSite.do", "uploadFile", "old.txt", "old notes", "actionID", "uploadFile",
                "currentFolder", "", "uploadFileType", "regular", "saveFileName", "old.txt");
        String preview = new String(http(admin, MODULES, readingZip(), "actionID", "load html content"), "UTF-8");
        assertTrue(preview, preview.contains("name=\"reading.html\" checked") && preview.contains("name=\"data.txt\" checked"));
        String name = "IT reading " + System.nanoTime();
        admin.post(MODULES, "actionID", "install html content", "uploadKey", group("name=\"uploadKey\" value=\"([^\"]+)\"", preview),
                "reading.html", "on", "data.txt", "on", "more.txt", "on", "createAssignment", "on", "assignmentName", name);
        assertTrue(admin.page, admin.page.matches("(?s).*<td>reading</td><td>[0-9a-f-]{36}</td>.*"));
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        assertTrue(admin.page, admin.page.contains(name));
        // the question's links, from the page's base (the application's root): copied files by full URL, old.txt by the prefix
        admin.get(group("/velrenor(/modules/test\\.Test[^\"]*" + name.replace(" ", "\\+") + "[^\"]*)\"", admin.page).replace("&amp;", "&"));
        String question = admin.page;
        assertEquals("the data", admin.get("/" + group("href=\"(?:[^\"]*/velrenor/)?(web/[^\"]+/data\\.txt)\"", question)));
        assertEquals("more data", admin.get("/" + group("href=\"(?:[^\"]*/velrenor/)?(web/[^\"]+/more\\.txt)\"", question)));
        assertEquals("old notes", admin.get("/" + group("href=\"(?:[^\"]*/velrenor/)?(web/[^\"]+/old\\.txt)\"", question)));
    }

    @Test
    public void aFileThatIsNotAZipIsRefused() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.fixture("velrenor.cid"));
        String page = new String(http(admin, MODULES, "not a zip".getBytes("UTF-8"), "actionID", "load module"), "UTF-8");
        assertTrue(page, page.contains("Cannot read imported file: ") && !page.contains("name=\"uploadKey\""));
    }
}
