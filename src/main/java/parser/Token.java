package parser;

import java.io.Serializable;

/**
 * One symbol of a formula: its text and its kind. The kind is one of the shared type strings of
 * Parser and is compared by reference. value caches the evaluated number or constant.
 */
class Token implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    String text;
    String type;
    Object value;

    Token() {
        this("", "");
    }

    Token(String text, String type) {
        this.text = text;
        this.type = type;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String toString() {
        return text;
    }
}
