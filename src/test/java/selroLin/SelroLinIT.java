package selroLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import test.ModuleBrowser;

/**
 * An adaptive test: a question, the next one chosen, then the grade; the standard error of the
 * ability estimate.
 */
public class SelroLinIT {

    /** Four items of difficulty 0 answered at theta 0 hold an information of 1, one of them 0.25. */
    @Test
    public void theStandardErrorShrinksAsItemsAreAnswered() {
        assertEquals(2.0, AdaptiveStats.getStdError(Collections.singletonList(new IRTParameters(0.0)), 0), 1e-9);
        IRTParameters item = new IRTParameters(0.0);
        assertEquals(1.0, AdaptiveStats.getStdError(Arrays.asList(item, item, item, item), 0), 1e-9);
    }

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
