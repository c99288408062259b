package gateway;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The log of tests started and graded (category gateway.TestLogger).
 */
public class TestLogger {

    private static final Log log = LogFactory.getLog(TestLogger.class);

    /** A test starts; mode is "proctored" or "unproctored". */
    public static void logStart(String className, String testName, Student student, String mode) {
        log.info("START " + mode + " class=\"" + className + "\" test=\"" + testName + "\" student=" + login(student));
    }

    public static void log(String className, String testName, Student student, double score, String status) {
        log.info(status + " class=\"" + className + "\" test=\"" + testName + "\" student=" + login(student) + " score=" + score);
    }

    private static String login(Student student) {
        return student == null ? "-" : student.getLogin();
    }
}
