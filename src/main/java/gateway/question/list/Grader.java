package gateway.question.list;

import gateway.question.InitException;

import java.io.Serializable;

/**
 * Decides whether a response matches an answer of a list question: "exact" compares the trimmed
 * texts, "relaxed" ignores case, spacing and punctuation.
 */
public class Grader implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final boolean relaxed;

    private Grader(String name, boolean relaxed) {
        this.name = name;
        this.relaxed = relaxed;
    }

    public static Grader getGrader(String name) throws InitException {
        if ("exact".equalsIgnoreCase(name)) {
            return new Grader("exact", false);
        }
        if ("relaxed".equalsIgnoreCase(name)) {
            return new Grader("relaxed", true);
        }
        throw new InitException("Unknown list grader: " + name);
    }

    /** These graders have no settings. */
    public void init(String[] fields, String value) throws InitException {
        throw new InitException("Unknown setting of grader " + name + ": " + fields[fields.length - 1]);
    }

    public String getName() {
        return name;
    }

    /** Every text is a valid response. */
    public String getFormatErrors(String resp) {
        return null;
    }

    public boolean matches(String answer, String resp) {
        if (answer == null || resp == null) {
            return false;
        }
        return normalize(answer).equals(normalize(resp));
    }

    private String normalize(String s) {
        s = s.trim();
        if (relaxed) {
            s = s.toLowerCase().replaceAll("[\\p{Punct}]", " ").replaceAll("\\s+", " ").trim();
        }
        return s;
    }
}
