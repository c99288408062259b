/*
 * Finishes a proctored test. run() grades the active test once the student holds ALLOW_GRADING for
 * testId or the test has expired, records it, mails the instructor, and then either shows the
 * grade report or forwards to the requested test when show-results is "false". The fields active,
 * student, testId and cgi come from the QuavoNo base. A failed mail only raises a popup, so the
 * student still sees the outcome.
 */
package gradeQuavoNo;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.Redirect;
import com.tallezo.velrenor.mail.exception.MailException;
import com.tallezo.velrenor.mail.mailsender.IMailSender;
import com.tallezo.velrenor.mail.mailsender.MailSenderFactory;
import com.tallezo.velrenor.pm.dto.UserDTO;

import gateway.AnswerSheet;
import gateway.Assignment;
import gateway.Grade;
import gateway.Student;

import java.io.IOException;

import quavoNo.QuavoNo;
import quavoNo.QuestionSheet;

/**
 * Grades the active proctored test once the student may grade it (ALLOW_GRADING
 * granted, or the time is up), records it and shows the grade, unless show-results
 * is "false": then the requested test (requestedTest, requestedTestId) is opened.
 */
public class Login extends QuavoNo {

    @Override
    public void run() {
        if (active == null) {
            die(MessageUtils.getMessage("QuestionSheet.CurrentlyNoActiveTest"));
        }
        Assignment asgn = active.getAnswerSheet().getAssignment();
        // Without permission and with time left, authorize() asks for ALLOW_GRADING and run()
        // returns, so nothing is graded or recorded yet.
        if (!student.isAllowed(AUTHORIZATION_TYPE.ALLOW_GRADING, testId) && !active.isExpired()) {
            cgi.put("authorizeMessage", MessageUtils.getMessage("Login.RequestedPermissionToGrade"));
            authorize(AUTHORIZATION_TYPE.ALLOW_GRADING);
            return;
        }
        AnswerSheet sheet = active.getAnswerSheet();
        active.grade();
        // The allowance for this assignment drops to ALLOW_NOTHING once grading is done.
        student.setAllow(AUTHORIZATION_TYPE.ALLOW_NOTHING, asgn, null);
        // A count of 0 from record() is taken as a failed save.
        if (active.record() == 0) {
            die(MessageUtils.getMessage("Login.ErrorSavingActiveTest"));
        }
        try {
            sendEmailNotification(student, testId);
        } catch (IOException e) {
            popup(MessageUtils.getMessage("Login.UnableToEmailGradeToInstructor"));
        }
        // Only the exact text "false" skips the report; a missing value shows it.
        if ("false".equals(cgi.getProperty("show-results"))) {
            Redirect redirect = new Redirect();
            redirect.setValue("className", getClassName());
            // The requested test name and id default to empty text when absent.
            redirect.setValue("testName", cgi.getProperty("requestedTest", ""));
            redirect.setValue("testId", cgi.getProperty("requestedTestId", ""));
            redirect.setValue("modeRequested", AUTHORIZATION_TYPE.ALLOW_NEW_TEST.name());
            redirect.setLocation(test.Test.class.getName());
            redirect.setTarget("_top");
            redirect.doForward(getHttpServletRequest(), getHttpServletResponse());
            return;
        }
        showGradeReport(sheet, QuestionSheet.class.getName());
    }

    /** Mails the instructor of the class the grade the student got on the assignment testId. */
    public static void sendEmailNotification(Student student, long testId) throws IOException {
        // No record for testId, or no instructor address, ends the call quietly with no mail.
        Student.TestRecord record = student.getTestRecordByAssignmentClassId(testId);
        if (record == null) {
            return;
        }
        Assignment asgn = record.getAnswerSheet().getAssignment();
        UserDTO instructor = asgn.getClassDTO().getInstructor();
        if (instructor == null || instructor.getEmail() == null || instructor.getEmail().length() == 0) {
            return;
        }
        // The grade's score and total fill the last two placeholders of the mail body.
        Grade grade = Grade.getGrade(record.getAnswerSheet());
        try {
            IMailSender sender = MailSenderFactory.sender();
            sender.setToAddress(instructor.getEmail());
            sender.setSubject(MessageUtils.getMessage("Login.GradeNotification.Subject",
                new Object[] { student.getFullName(), asgn.getName() }));
            sender.setTextMessage(MessageUtils.getMessage("Login.GradeNotification.Body",
                new Object[] { student.getFullName(), asgn.getName(), asgn.getClassName(),
                    String.valueOf(grade.score()), String.valueOf(grade.getTotal()) }));
            sender.send();
        } catch (MailException e) {
            // Mail failures surface as IOException, which run() turns into a popup.
            throw new IOException(e.getMessage());
        }
    }
}
