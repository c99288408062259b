package tutorial;

import com.tallezo.velrenor.gateway.system.SystemConf;

import gateway.AnswerSheet;
import gateway.StudentGateway;

import java.io.File;

/**
 * Base of the tutorial modules: the student's current sheet, begun when there is
 * none for this assignment, holds the questions tried so far.
 */
public class Tutorial extends StudentGateway {

    public static final File TUTORIAL = new File(SystemConf.MODULES, "tutorial");

    @Override
    public void init() {
        super.init();
        if (student == null) {
            return;
        }
        AnswerSheet current = student.getCurrent();
        if (current == null || current.getAssignment() == null
                || current.getAssignment().getAssignmentClassId() != testId) {
            createTest();
        }
    }
}
