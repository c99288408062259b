package test;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.StudentGateway;

import java.io.File;

import skin.AssignmentFrame;

/**
 * A student with an active test asks for another assignment. With new-test-proceed
 * the active test (oldTestName, oldTestId) is graded first and the requested one
 * (requestedTest, requestedTestId) started after; otherwise the student chooses
 * between going back to the active test and grading it to start the requested one,
 * both handled by the module moduleName.
 */
public class WhichTest extends StudentGateway {

    static final File WHICH_TEST = new File(Test.TEST, "whichTest.html");

    @Override
    public void run() {
        String oldTestName = cgi.getProperty("oldTestName", "");
        String oldTestId = cgi.getProperty("oldTestId", "");
        if ("true".equals(cgi.getProperty("new-test-proceed"))) {
            cgi.put("testName", oldTestName);
            cgi.put("testId", oldTestId);
            run(gradeQuavoNo.Login.class);
            return;
        }
        String module = cgi.getProperty("moduleName", quavoNo.Login.class.getName());
        cgi.put("requestedTest", testName == null ? "" : testName);
        unhide("testName");
        unhide("testId");
        hide("testName", testName);
        hide("testId", String.valueOf(testId));
        hide("modeRequested", AUTHORIZATION_TYPE.ALLOW_NEW_TEST.name());

        AssignmentFrame fr = new AssignmentFrame(this);
        fr.setAction(module);
        fr.setModuleTitle(MessageUtils.getMessage("WhichTest.ModuleTitle"));
        fr.addButton("reenter", MessageUtils.getMessage("WhichTest.Button.ReEnter.Label", new Object[] { oldTestName }),
            "whichTest('" + AUTHORIZATION_TYPE.ALLOW_RE_ENTRY.name() + "','" + quoteEscape(singleQuoteEscape(oldTestName))
                + "','" + oldTestId + "')",
            "");
        fr.addButton("gradeAndStart", MessageUtils.getMessage("WhichTest.Button.GradeAndStart.Label", new Object[] { oldTestName }),
            "whichTest('" + AUTHORIZATION_TYPE.ALLOW_NEW_TEST.name() + "',null,null)", "");
        fr.setContent(WHICH_TEST);
        fr.manage();
    }
}
