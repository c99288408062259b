package viewRecord;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.system.SystemConf;

import gateway.Student;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import skin.StdFrame;

/**
 * A student's record in a class: personal data, the test in progress and every
 * recorded test with its score and a link to its details.
 */
public class Login extends TestResultLister {

    static final File RECORD = new File(ViewRecord.VIEW_RECORD, "record.html");

    @Override
    public void run() {
        Student student = getStudent();
        if (student == null) {
            die(MessageUtils.getMessage("ViewRecord.Login.NoRecord"));
        }
        Vector<Student.TestRecord> tests = new Vector<Student.TestRecord>(Arrays.asList(student.getTests()));
        StringBuilder rows = new StringBuilder();
        for (Student.TestRecord tr : tests) {
            rows.append("<tr><td>").append(escapeHTML(tr.getAssignmentClassName())).append("</td><td>")
                .append(tr.getStart() == null ? "" : SystemConf.getDate(tr.getStart()) + " " + SystemConf.getTime(tr.getStart()))
                .append("</td><td>").append(tr.getScore() == null ? "" : tr.getScore())
                .append("</td><td><a href=\"modules/").append(TestDetails.class.getName())
                .append("?className=").append(urlEscape(getClassName())).append("&amp;test=").append(tr.getId())
                .append("\">").append(MessageUtils.getMessage("ViewRecord.Login.Details")).append("</a></td></tr>\n");
        }
        cgi.put("personal data", ViewRecord.displayPersonalData(student, getClassName()));
        cgi.put("active test", ViewRecord.displayActiveTestResults(student, testId, tests));
        cgi.put("test rows", rows.toString());

        StdFrame fr = new StdFrame(this);
        fr.setModuleTitle("ViewRecord.Login.ModuleTitle");
        fr.setContent(RECORD);
        fr.manage();
    }
}
