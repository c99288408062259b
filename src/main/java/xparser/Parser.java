package xparser;

import java.io.Serializable;

/** Reads a text with a syntax (math or chemistry) and keeps its tree for comparisons. */
public class Parser implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Syntax syntax;
    private Object tree;

    public Parser(Syntax syntax) {
        this.syntax = syntax;
    }

    /** Throws IllegalArgumentException (a NumberFormatException) when text is not well formed. */
    public void parse(String text) {
        if (text == null) {
            throw new NumberFormatException("No text to parse");
        }
        try {
            tree = syntax.parse(text);
        } catch (IllegalArgumentException e) {
            throw new NumberFormatException(e.getMessage());
        }
    }

    Object getTree() {
        return tree;
    }
}
