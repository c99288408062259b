package viewRecord;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.Student;

import java.io.File;

import skin.StdFrame;

/**
 * The scores and question details of one recorded test of the student: the record
 * "test", else the last one of the assignment testId.
 */
public class TestDetails extends TestResultLister {

    static final File DETAILS = new File(ViewRecord.VIEW_RECORD, "testDetails.html");

    @Override
    public void run() {
        Student student = getStudent();
        if (student == null) {
            die(MessageUtils.getMessage("ViewRecord.Login.NoRecord"));
        }
        Student.TestRecord record = null;
        long id = -1;
        try {
            id = Long.parseLong(cgi.getProperty("test", "-1"));
        } catch (NumberFormatException e) {
            id = -1;
        }
        for (Student.TestRecord tr : student.getTests()) {
            if (tr.getId() == id) {
                record = tr;
            }
        }
        if (record == null) {
            record = student.getTestRecordByAssignmentClassId(testId);
        }
        if (record == null) {
            die(MessageUtils.getMessage("Sequential.QuestionSheet.ErrorAccessingTestRecord"));
        }
        cgi.put("testName", record.getAssignmentClassName());
        cgi.put("summary", ViewRecord.displayTestDetails(record));
        cgi.put("details", ViewRecord.displayAllQuestionDetails(record.getAnswerSheet()));

        StdFrame fr = new StdFrame(this);
        fr.setModuleTitle(record.getAssignmentClassName());
        fr.setAction(Login.class.getName());
        fr.addButton("back", MessageUtils.getMessage("ViewRecord.TestDetails.Button.Back.Label"), "doAction('')", "");
        fr.setContent(DETAILS);
        fr.manage();
    }
}
