package viewRecord;

import gateway.Gateway;
import gateway.Student;

/**
 * Base of the modules that list a student's results in a class (className, or the
 * class of the session's context).
 */
public class TestResultLister extends Gateway {

    public TestResultLister() {
    }

    /** The logged-in student of the class. */
    protected Student getStudent() {
        return getClassConf().getStudent(getUser());
    }
}
