package brisaRa;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import test.ModuleBrowser;

/** An instruction module: a question, another version of it, then the grade. */
public class BrisaRaIT {

    @Test
    public void workThroughAnInstructionModule() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        String page = b.start("INSTRUCTION_MODULE");
        assertTrue(page, page.contains("class=\"questionSheet\"") && page.contains("ans.0.0"));
        // the menu of its questions by group, the current one marked
        assertTrue(page, page.contains("<div id=\"instructionModuleMenu\"><a class=\"current\"") && page.contains("&goto=2&"));
        page = b.act("try_another");
        assertTrue(page, page.contains("class=\"questionSheet\""));
        page = b.act("grade", "really-grade", "true");
        assertTrue(page, page.contains("class=\"gradeReport\""));
    }
}
