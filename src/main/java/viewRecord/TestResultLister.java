package viewRecord;

import gateway.ClassConf;
import gateway.Gateway;
import gateway.Student;
import gateway.StudentGateway;

/**
 * Base of the modules that list a student's results in a class: the class of the test testId,
 * as the test page finds it, else the class named className, or the class of the session's
 * context.
 */
public class TestResultLister extends Gateway {

    public TestResultLister() {
    }

    /** The logged-in student of the class. */
    protected Student getStudent() {
        ClassConf cc = testId == -1 ? null : StudentGateway.getClassConfByAssignmentClassId(testId);
        return (cc == null ? getClassConf() : cc).getStudent(getUser());
    }
}
