package skin;

import gateway.StudentGateway;

import java.io.File;

/**
 * The frame of a question sheet. insertTemplate puts an inner template into the
 * content's "<!-- includefrom insert -->".
 */
public class QuestionFrame extends AssignmentFrame {

    public static final String INSERT_KEY = "insert";

    public QuestionFrame(StudentGateway gateway) {
        super(gateway);
    }

    public void insertTemplate(File template) {
        gateway.includeFromKey(INSERT_KEY, template);
    }
}
