package parser;

/** Too few sample points were defined to decide whether two formulas are equal. */
public class UnableToGradeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnableToGradeException(String msg) {
        super(msg);
    }
}
