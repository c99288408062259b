package com.tallezo.velrenor.web;

import static org.junit.Assume.assumeNotNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A browser for the web pages' integration tests: its own session cookies, redirects followed,
 * forms posted as the pages post them. The application is at velrenor.url; the administrator
 * is the seeded admin/admin123 (velrenor.admin.login, velrenor.admin.password), the student and
 * the class come from the same fixture properties as the module tests (velrenor.student.login,
 * velrenor.student.password, velrenor.cid); a test whose class fixture is missing is skipped, one
 * without a student fixture makes its own student.
 */
public class WebBrowser
{
  static final String BASE = System.getProperty("velrenor.url", "http://127.0.0.1:8080/velrenor");

  private final Map<String, String> cookies = new LinkedHashMap<String, String>();

  /** The last page, and the status and address it came with. */
  public String page;
  public int status;
  public URL url;

  public static WebBrowser admin() throws Exception
  {
    WebBrowser b = new WebBrowser();
    b.post("/login/login.do", "login", System.getProperty("velrenor.admin.login", "admin"), "password",
        System.getProperty("velrenor.admin.password", "admin123"));
    return b;
  }

  /** The fixture's student, or without a fixture a new student. */
  public static WebBrowser student() throws Exception
  {
    if (System.getProperty("velrenor.student.login") == null)
    {
      return newUser(admin(), "4");
    }
    WebBrowser b = new WebBrowser();
    b.post("/login/login.do", "login", System.getProperty("velrenor.student.login"), "password",
        System.getProperty("velrenor.student.password", "student"));
    return b;
  }

  /** The login of the user this browser made with newUser. */
  public String uid;
  public String userId;

  /**
   * Has the administrator add a user with this system role, logs it in and saves its own profile
   * (which validates it).
   */
  public static WebBrowser newUser(WebBrowser admin, String roleId) throws Exception
  {
    String uid = "w" + System.nanoTime();
    admin.post("/useradmin/UserSave.do", "id", "0", "uid", uid, "givenName", "Web", "sn", "User " + uid, "email", uid + "@localhost",
        "userPassword", "pw-" + uid, "userPasswordConfirm", "pw-" + uid, "systemRoleId", roleId);
    admin.get("/useradmin/UserManager.do", "dispatch", "basic", "searchString", uid);
    java.util.regex.Matcher id = java.util.regex.Pattern.compile("UserEdit.do\\?id=([0-9]+)").matcher(admin.page);
    if (!id.find())
    {
      throw new AssertionError("The new user is not listed:\n" + admin.page);
    }
    WebBrowser b = new WebBrowser();
    b.uid = uid;
    b.userId = id.group(1);
    b.post("/login/login.do", "login", uid, "password", "pw-" + uid);
    b.post("/useradmin/EditMyProfileSave.do", "id", b.userId, "uid", uid, "givenName", "Web", "sn", "User " + uid, "email", uid + "@localhost");
    return b;
  }

  /** Has the administrator create an open class; returns its id. */
  public static String newClass(WebBrowser admin) throws Exception
  {
    String name = "Web class " + System.nanoTime();
    admin.post("/classadmin/SaveClass.do", "classId", "0", "parent", "-1", "updateInstructor", "true", "uid", "admin", "className", name,
        "classShortName", name, "courseId", name, "school", "", "description", "", "descriptionUrl", "", "descriptionUrlText", "",
        "detailsHtml", "", "assignmentDisplayMode", "0", "weight", "0", "defaultRoleId", "4", "allowDrop", "true");
    java.util.regex.Matcher cid = java.util.regex.Pattern.compile("ClassHomepage.do\\?cid=([0-9]+)").matcher(admin.page);
    if (!cid.find())
    {
      throw new AssertionError("The class was not created:\n" + admin.page);
    }
    return cid.group(1);
  }

  public static String fixture(String name)
  {
    String value = System.getProperty(name);
    assumeNotNull(value);
    return value;
  }

  /** The fields of the form with this id in the last page, as it would post them (text, hidden, checked boxes, selected options). */
  public Map<String, String> form(String id)
  {
    Map<String, String> fields = new LinkedHashMap<String, String>();
    int start = page.indexOf("id=\"" + id + "\"");
    String form = page.substring(start, page.indexOf("</form>", start));
    java.util.regex.Matcher input = java.util.regex.Pattern.compile("<input type=\"(text|hidden|password|checkbox)\" name=\"([^\"]+)\" value=\"([^\"]*)\"([^>]*)>").matcher(form);
    while (input.find())
    {
      if (!input.group(1).equals("checkbox") || input.group(4).contains("checked"))
      {
        fields.put(input.group(2), unescape(input.group(3)));
      }
    }
    java.util.regex.Matcher area = java.util.regex.Pattern.compile("<textarea name=\"([^\"]+)\"[^>]*>(.*?)</textarea>", java.util.regex.Pattern.DOTALL).matcher(form);
    while (area.find())
    {
      fields.put(area.group(1), unescape(area.group(2)));
    }
    java.util.regex.Matcher select = java.util.regex.Pattern.compile("<select name=\"([^\"]+)\">(.*?)</select>", java.util.regex.Pattern.DOTALL).matcher(form);
    while (select.find())
    {
      java.util.regex.Matcher option = java.util.regex.Pattern.compile("<option value=\"([^\"]*)\"( selected)?").matcher(select.group(2));
      while (option.find())
      {
        if (option.group(2) != null || !fields.containsKey(select.group(1)))
        {
          fields.put(select.group(1), option.group(1));
        }
      }
    }
    return fields;
  }

  private static String unescape(String html)
  {
    return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
  }

  /** Posts the page's form with the given fields in place of its own, as the page would. */
  public String submit(String id, String path, String... fields) throws Exception
  {
    Map<String, String> form = form(id);
    for (int i = 0; i < fields.length; i += 2)
    {
      form.put(fields[i], fields[i + 1]);
    }
    return post(path, form);
  }

  public String post(String path, Map<String, String> fields) throws Exception
  {
    List<String> params = new java.util.ArrayList<String>();
    for (Map.Entry<String, String> field : fields.entrySet())
    {
      params.add(field.getKey());
      params.add(field.getValue());
    }
    return post(path, params.toArray(new String[0]));
  }

  public String get(String path, String... params) throws Exception
  {
    String query = encode(params);
    return request("GET", new URL(BASE + path + (query.length() == 0 ? "" : "?" + query)), null, null);
  }

  public String post(String path, String... params) throws Exception
  {
    return request("POST", new URL(BASE + path), encode(params).getBytes("UTF-8"), "application/x-www-form-urlencoded");
  }

  /** Posts a multipart form with one file (field fileField) and the given fields. */
  public String upload(String path, String fileField, String fileName, String content, String... params) throws Exception
  {
    String boundary = "----velrenor" + System.nanoTime();
    StringBuilder body = new StringBuilder();
    for (int i = 0; i < params.length; i += 2)
    {
      body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(params[i]).append("\"\r\n\r\n")
          .append(params[i + 1]).append("\r\n");
    }
    body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"")
        .append(fileName).append("\"\r\nContent-Type: text/csv\r\n\r\n").append(content).append("\r\n--").append(boundary).append("--\r\n");
    return request("POST", new URL(BASE + path), body.toString().getBytes("UTF-8"), "multipart/form-data; boundary=" + boundary);
  }

  /** Sends a request of another method without a body, as a page's script does (DELETE). */
  public String send(String method, String path) throws Exception
  {
    return request(method, new URL(BASE + path), null, null);
  }

  private String request(String method, URL target, byte[] body, String contentType) throws Exception
  {
    for (int hops = 0; hops < 10; hops++)
    {
      HttpURLConnection c = (HttpURLConnection) target.openConnection();
      c.setInstanceFollowRedirects(false);
      c.setRequestMethod(method);
      StringBuilder cookieHeader = new StringBuilder();
      for (Map.Entry<String, String> cookie : cookies.entrySet())
      {
        cookieHeader.append(cookieHeader.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
      }
      if (cookieHeader.length() > 0)
      {
        c.setRequestProperty("Cookie", cookieHeader.toString());
      }
      if (url != null)
      {
        // as a browser following a link of the last page
        c.setRequestProperty("Referer", url.toString());
      }
      if (body != null)
      {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        OutputStream out = c.getOutputStream();
        out.write(body);
        out.close();
      }
      status = c.getResponseCode();
      List<String> setCookies = c.getHeaderFields().get("Set-Cookie");
      if (setCookies != null)
      {
        for (String setCookie : setCookies)
        {
          String pair = setCookie.split(";", 2)[0];
          int eq = pair.indexOf('=');
          cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
      }
      url = target;
      if (status >= 300 && status < 400 && c.getHeaderField("Location") != null)
      {
        target = new URL(target, c.getHeaderField("Location"));
        method = "GET";
        body = null;
        continue;
      }
      InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
      page = in == null ? "" : read(in);
      return page;
    }
    throw new AssertionError("Too many redirects from " + target);
  }

  private static String read(InputStream in) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0;)
    {
      bytes.write(buffer, 0, n);
    }
    in.close();
    return bytes.toString("UTF-8");
  }

  private static String encode(String... params) throws Exception
  {
    StringBuilder query = new StringBuilder();
    for (int i = 0; i < params.length; i += 2)
    {
      query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=')
          .append(URLEncoder.encode(params[i + 1], "UTF-8"));
    }
    return query.toString();
  }
}
