package selroLin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import test.ModuleBrowser;

/** An adaptive test: a question, the next one chosen, then the grade. */
public class SelroLinIT {

    @Test
    public void takeAnAdaptiveTest() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        String page = b.start("ADAPTIVE_UNPROCTORED");
        assertTrue(page, page.contains("class=\"questionSheet\"") && page.contains("ans.0.0"));
        page = b.act("next");
        assertTrue(page, page.contains("class=\"questionSheet\"") || page.contains("class=\"gradeReport\""));
        page = b.act("grade");
        assertTrue(page, page.contains("class=\"gradeReport\""));
    }
}
