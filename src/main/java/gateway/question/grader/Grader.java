package gateway.question.grader;

import java.io.Serializable;

/**
 * Grades the state an applet question posts. Applet questions name their grader class, which
 * must extend this class and have a public no-argument constructor; its settings arrive
 * through init before any grading.
 */
public abstract class Grader implements Serializable {
    private static final long serialVersionUID = 1L;

    /** One setting of the question for this grader. */
    public abstract void init(String name, String value);

    /** The grade (0 to 1) of a response for the answer. */
    public abstract double grade(String answer, String response);

    /** A response that earns full credit, shown as the correct answer. */
    public abstract String generateResponseMatchingAnswer(String answer);
}
