/*
 * Parsing splits at the first separator only, so the local part may itself hold '|'. Both
 * constructors, setRandomization and the parse fallback keep the variables non-null, so toString
 * and clone use them without checks. An unreadable variables text is recorded in errorMessage
 * rather than thrown.
 */
package gateway.question;

import gateway.question.random.RandomizationException;
import gateway.question.random.RandomizationVariables;

import java.io.Serializable;

/**
 * One version of a question: the values of its algorithm's variables and the type's own local
 * part (e.g. a permutation of the choices). toString() gives "encoded variables|local" and
 * new Version(String) reads it back.
 */
public class Version implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private static final char SEPARATOR = '|';

    private RandomizationVariables randomization;
    /**
     * "*" is the local part when none is given, the same text a text-box display returns as its
     * local version.
     */
    private String local = "*";
    private String errorMessage;

    public Version() {
        randomization = new RandomizationVariables();
    }

    public Version(String serialized) {
        // Null or empty input gives empty variables and the default local part.
        if (serialized == null || serialized.length() == 0) {
            randomization = new RandomizationVariables();
            return;
        }
        int k = serialized.indexOf(SEPARATOR);
        String vars = k < 0 ? serialized : serialized.substring(0, k);
        // Example: for "V|2.0.1." the variables text is "V" and local is "2.0.1."; without '|' the
        // whole text is variables and local stays "*".
        local = k < 0 ? "*" : serialized.substring(k + 1);
        if (vars.length() == 0) {
            randomization = new RandomizationVariables();
        } else {
            try {
                randomization = new RandomizationVariables(vars);
            } catch (RandomizationException e) {
                // Construction still succeeds: the version falls back to empty variables and keeps
                // the message for getErrorMessage.
                randomization = new RandomizationVariables();
                errorMessage = e.getMessage();
            }
        }
    }

    public RandomizationVariables getRandomization() {
        return randomization;
    }

    public void setRandomization(RandomizationVariables randomization) {
        this.randomization = randomization == null ? new RandomizationVariables() : randomization;
    }

    public String getLocal() {
        return local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Object clone() throws CloneNotSupportedException {
        Version v = (Version) super.clone();
        // super.clone copies only the reference, so the variables are cloned to keep the copy's
        // values apart from this version's.
        v.randomization = (RandomizationVariables) randomization.clone();
        return v;
    }

    public String toString() {
        // Empty variables are written as "", so the result then starts with '|'. Whitespace is
        // removed from the encoding, and a null local is written as nothing.
        String vars = randomization.isEmpty() ? "" : randomization.encode();
        return (vars == null ? "" : vars.replaceAll("\\s", "")) + SEPARATOR + (local == null ? "" : local);
    }
}
