package practiceTest;

import com.tallezo.velrenor.gateway.system.SystemConf;

import gateway.AnswerSheet;
import gateway.StudentGateway;

import java.io.File;

/**
 * Base of the practice modules: their sheet is the student's current one, kept in
 * the session and never recorded.
 */
public class PracticeTest extends StudentGateway {

    public static final File PRACTICE_TEST = new File(SystemConf.MODULES, "practiceTest");

    /** A current sheet of another assignment is dropped, so this one starts afresh. */
    @Override
    public void init() {
        super.init();
        AnswerSheet current = student == null ? null : student.getCurrent();
        if (current != null && current.getAssignment() != null
                && current.getAssignment().getAssignmentClassId() != testId) {
            student.setCurrent(null);
        }
    }
}
