package configureTest;

import static org.junit.Assert.assertEquals;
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
 * Course modules: a question exported from one class as a module zip is uploaded, previewed and
 * installed in another class, where it is then listed; a file that is not a zip is refused.
 */
public class ManageModulesIT {

    private static final String BASE = System.getProperty("velrenor.url", "http://127.0.0.1:8080/velrenor");

    /** The response body of a GET or of a multipart POST of one file, with the browser's session. */
    private static byte[] http(String sessionCookie, String path, byte[] zip, String... fields) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestProperty("Cookie", sessionCookie);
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
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; in != null && (b = in.read()) != -1;) {
            bytes.write(b);
        }
        return bytes.toByteArray();
    }

    private static String sessionCookie(WebBrowser b) throws Exception {
        java.lang.reflect.Field f = WebBrowser.class.getDeclaredField("cookies");
        f.setAccessible(true);
        return "JSESSIONID=" + ((java.util.Map<?, ?>) f.get(b)).get("JSESSIONID");
    }

    @Test
    public void exportAQuestionAndInstallItInAnotherClass() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.newClass(admin));
        String name = "IT module question " + System.nanoTime();
        admin.post("/qbeditor/SaveSource.do", "source", "mode=\nEssay\n@\nname=\n" + name + "\n@\nquestion=\nDescribe it.\n@\n");
        admin.get("/rest/questions", "source", "class", "pageSize", "50");
        Matcher uid = Pattern.compile("\"uid\":\"([0-9a-f-]{36})\"").matcher(admin.page);
        assertTrue(admin.page, uid.find());
        byte[] zip = http(sessionCookie(admin), "/rest/questions/" + uid.group(1) + "/exportmodule", null);
        assertEquals('P', (char) zip[0]);

        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.newClass(admin));
        String preview = new String(http(sessionCookie(admin), "/modules/configureTest.ManageModules", zip, "actionID", "load module"), "UTF-8");
        assertTrue(preview, preview.contains("name=\"uploadKey\""));
        String key = preview.replaceAll("(?s).*name=\"uploadKey\" value=\"([^\"]*)\".*", "$1");
        List<String> fields = new ArrayList<String>();
        fields.add("actionID");
        fields.add("install module9");
        fields.add("uploadKey");
        fields.add(key);
        Matcher box = Pattern.compile("(?i)type=\"checkbox\" name=\"([^\"]+)\"").matcher(preview);
        while (box.find()) {
            fields.add(box.group(1));
            fields.add("on");
        }
        admin.post("/modules/configureTest.ManageModules", fields.toArray(new String[0]));
        admin.get("/rest/questions", "source", "class", "pageSize", "50");
        assertTrue(admin.page, admin.page.contains(name));
    }

    @Test
    public void aFileThatIsNotAZipIsRefused() throws Exception {
        WebBrowser admin = WebBrowser.admin();
        admin.get("/modules/ClassHomepage.do", "cid", WebBrowser.newClass(admin));
        String page = new String(http(sessionCookie(admin), "/modules/configureTest.ManageModules",
                "not a zip".getBytes("UTF-8"), "actionID", "load module"), "UTF-8");
        assertTrue(page, page.contains("class=\"error\"") && !page.contains("name=\"uploadKey\""));
    }
}
