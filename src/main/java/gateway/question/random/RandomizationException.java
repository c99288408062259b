package gateway.question.random;

/** An algorithm could not be read or evaluated, or a text could not be randomized. */
public class RandomizationException extends Exception {
    private static final long serialVersionUID = 1L;

    public RandomizationException(String msg) {
        super(msg);
    }
}
