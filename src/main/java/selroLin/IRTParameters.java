package selroLin;

/**
 * The item parameters of the three-parameter logistic model: discrimination a, difficulty b and
 * guessing c. By default a = 1, b = 0 and c = 0.
 */
public class IRTParameters {
    private final double ai;
    private final double bi;
    private final double ci;

    public IRTParameters() {
        this(0.0);
    }

    /** An item of difficulty b. */
    public IRTParameters(double b) {
        this.ai = 1.0;
        this.bi = b;
        this.ci = 0.0;
    }

    public double getAi() {
        return ai;
    }

    public double getBi() {
        return bi;
    }

    public double getCi() {
        return ci;
    }

    /** A list [a,b,c], as the policy algorithms read it. */
    public String toString() {
        return "[" + ai + "," + bi + "," + ci + "]";
    }
}
