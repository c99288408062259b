package xparser;

import java.io.Serializable;

/** A grammar that xparser.Parser reads text with; it builds the tree of one text. */
public abstract class Syntax implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The tree of text; throws IllegalArgumentException when text does not follow the grammar. */
    abstract Object parse(String text);
}
