package test;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The policies of an assignment, in their popup. */
public class ShowPoliciesIT {

    @Test
    public void showAnAssignmentsPolicies() throws Exception {
        ModuleBrowser b = new ModuleBrowser();
        String page = b.open("/modules/test.ShowPolicies", "className", b.className, "testId",
            ModuleBrowser.fixture("velrenor.testId.PROCTORED"));
        assertTrue(page, page.contains("class=\"policies\"") && page.contains("Assignment policies")
            && page.contains("Time limit"));
    }
}
