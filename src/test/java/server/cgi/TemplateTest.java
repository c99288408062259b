/*
 * Renders template text through JavaCGI by writing it to a temporary file and passing that file to
 * render. Values are put into the page's CGIProperties or hidden beforehand, and each test
 * compares the exact output.
 */
package server.cgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;

/** The template instructions of CGI.manage: print, conditions, hidden values, comments. */
public class TemplateTest {

    private final JavaCGI page = new JavaCGI();

    {
        // JUnit creates a new instance for each test method, so every test starts with its own
        // page and properties.
        page.cgi = new CGIProperties(null, null);
    }

    private String render(String template) throws IOException {
        File f = File.createTempFile("template", ".html");
        // deleteOnExit removes the file only when the JVM stops, not after the render.
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(template);
        w.close();
        return page.render(f).toString();
    }

    @Test
    public void conditionsChooseOneBranchAndNest() throws IOException {
        page.cgi.put("progress_statement", "topic complete");
        page.cgi.put("isExpired", "false");
        page.cgi.put("open", "edit");
        String t = "<!-- if progress_statement == \"complete\" -->A<!-- elif progress_statement == \"topic complete\" -->"
            + "B<!-- if isExpired -->X<!-- else -->Y<!-- fi --><!-- elif open -->C<!-- else -->D<!-- fi -->"
            + "<!-- if open != edit -->E<!-- fi --><!-- if !missing -->F<!-- fi -->";
        // Traced: progress_statement is "topic complete", so the first elif gives B. isExpired
        // holds the string "false", which counts as false, so the inner else gives Y, and C and D
        // are skipped. open is edit, so E is dropped; missing is unset, so !missing gives F.
        assertEquals("BYF", render(t));
    }

    @Test
    public void printShowsValuesHiddenValuesAndReparsesThem() throws IOException {
        page.cgi.put("currentGrade", 6.5);
        page.cgi.put("module title", "Quiz <!-- print currentGrade -->");
        page.hide("currPage", "3");
        // The module title value holds an instruction that is rendered again, giving "Quiz 6.5"; a
        // hidden value also prints, and an unknown name prints nothing.
        assertEquals("Quiz 6.5/3/", render("<!-- print module title -->/<!-- print currPage -->/<!-- print none -->"));
    }

    @Test
    public void aRequestValueIsPrintedAsTextAndAllItsValuesHidden() throws IOException {
        FakeRequest r = new FakeRequest();
        r.params.put("className", new String[] { "R&D <1>" });
        r.params.put("qu", new String[] { "a", "b" });
        page.cgi = new CGIProperties(r.proxy(), null);
        page.hide("qu");
        // The request value is escaped as HTML text, and hiding by name alone writes one hidden
        // input for each of its values.
        assertEquals("R&amp;D &lt;1&gt;<input type=\"hidden\" name=\"qu\" value=\"a\"><input type=\"hidden\" name=\"qu\" value=\"b\">",
            render("<!-- print className --><!-- hidden -->"));
    }

    @Test
    public void hiddenWritesInputsAndCommentsAreKept() throws IOException {
        page.hide("testName", "A \"test\"");
        assertEquals("<!-- note -->\n<input type=\"hidden\" name=\"testName\" value=\"A &quot;test&quot;\">",
            render("<!--% note -->\n<!-- hidden -->"));
    }

    @Test
    public void anUnknownInstructionFailsThePage() throws IOException {
        // A comment without % that holds no known instruction turns the whole output into an error
        // page, whereas <!--% ... --> is kept as a plain comment.
        assertTrue(render("<!-- a plain comment -->").startsWith("<h1>Error</h1>"));
    }
}
