package quavoNo;

import com.tallezo.velrenor.gateway.system.SystemConf;

import gateway.Grade;
import gateway.StudentGateway;

import java.io.File;

import skin.QuestionFrame;

/**
 * Base of the proctored-test modules, and of the homework ones that extend them.
 */
public class QuavoNo extends StudentGateway {

    /** The templates of the proctored test. */
    public static final File PROCTORED_TEST = new File(SystemConf.MODULES, "quavoNo");

    static final File GRADE_REPORT = new File(PROCTORED_TEST, "gradeReport.html");

    /**
     * Shows the grade of a graded answer sheet; the page's Close and View details buttons post to
     * closeModule, a question sheet that closes the window or shows the test's details.
     */
    protected void showGradeReport(gateway.AnswerSheet sheet, String closeModule) {
        cgi.put("result", Grade.getGrade(sheet).report());
        cgi.put("resultsPageText", sheet.getAssignment().getExitText());
        QuestionFrame fr = new QuestionFrame(this);
        fr.setModuleTitle(sheet.getAssignment().getName());
        fr.setAction(closeModule);
        fr.setActiveButton("MenuItem.actions.assignment.viewdetails", true);
        fr.setActiveButton("MenuItem.actions.assignment.quit_save", true);
        fr.setContent(GRADE_REPORT);
        fr.manage();
    }
}
