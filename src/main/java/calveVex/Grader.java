package calveVex;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.Redirect;

/**
 * Grades the active homework (see Login.gradeActiveSheet) and shows the grade, or
 * with show-results "false" opens the requested test.
 */
public class Grader extends Login {

    @Override
    public void run() {
        if (active == null) {
            die(MessageUtils.getMessage("QuestionSheet.CurrentlyNoActiveTest"));
        }
        gateway.AnswerSheet sheet = active.getAnswerSheet();
        gradeActiveSheet();
        if ("false".equals(cgi.getProperty("show-results"))) {
            Redirect redirect = new Redirect();
            redirect.setValue("className", getClassName());
            redirect.setValue("testName", cgi.getProperty("requestedTest", ""));
            redirect.setValue("testId", cgi.getProperty("requestedTestId", ""));
            redirect.setLocation(test.Test.class.getName());
            redirect.setTarget("_top");
            redirect.doForward(getHttpServletRequest(), getHttpServletResponse());
            return;
        }
        showGradeReport(sheet, getQuestionSheetName());
    }

    /** The sheet that closes the window after the grade report. */
    protected String getQuestionSheetName() {
        return QuestionSheet.class.getName();
    }
}
