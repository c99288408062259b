package gateway;

import java.util.Date;

/**
 * Base of the question sheets of assignments with an active test record
 * (proctored, homework, instruction module, mastery, adaptive).
 */
public class AbstractQuestionSheet extends StudentGateway {

    /** The active test has a time limit that has run out. */
    public boolean expired() {
        return active != null && active.isExpired();
    }

    /**
     * Puts the time left on the active test for the page's clock: "timeRemaining"
     * (seconds, none when there is no time limit) and "isExpired".
     */
    protected void putTimersIntoRequest(AbstractQuestionSheet sheet) {
        if (sheet.active == null || sheet.active.getExpiry() == null) {
            return;
        }
        long seconds = (sheet.active.getExpiry().getTime() - new Date().getTime()) / 1000;
        sheet.cgi.put("timeRemaining", String.valueOf(Math.max(0, seconds)));
        sheet.cgi.put("isExpired", String.valueOf(sheet.expired()));
    }
}
