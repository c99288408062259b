/*
 * Opens the samples.SSIExample module with the student's class name, expecting that name back in
 * the page, then fetches a stylesheet under /modules; open fails unless each answers 200.
 */
package samples;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import test.ModuleBrowser;

/** The sample page, and a static file under /modules. */
public class SSIExampleIT {

    @Test
    public void showTheSamplePage() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        String page = b.open("/modules/samples.SSIExample", "className", b.className);
        assertTrue(page, page.contains("<h1>Sample page</h1>") && page.contains("Class: " + b.className));
        page = b.open("/modules/skin/css/print.css");
        assertTrue(page, page.contains("body"));
    }
}
