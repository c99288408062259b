package gateway.question.grader;

/** Full credit when the applet's response is the answer text (ignoring surrounding spaces). */
public class StringMatch extends Grader {
    private static final long serialVersionUID = 1L;

    public StringMatch() {
    }

    /** No settings are used. */
    public void init(String name, String value) {
    }

    public double grade(String answer, String response) {
        return answer != null && response != null && answer.trim().equals(response.trim()) ? 1.0 : 0.0;
    }

    public String generateResponseMatchingAnswer(String answer) {
        return answer;
    }
}
