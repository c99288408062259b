package gateway.question;

/** A math response could not be converted or read. */
class MathQuestionException extends Exception {
    private static final long serialVersionUID = 1L;

    public MathQuestionException(String msg) {
        super(msg);
    }

}
