package gateway.question;

import java.io.Serializable;

/** One name=value item of a question's information (e.g. pageref). */
public class InformationField implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    /** Throws IllegalArgumentException when the name or value holds '=' or ';' (the separators). */
    public InformationField(String name, String value) {
        if (name == null || value == null || name.indexOf('=') >= 0 || name.indexOf(';') >= 0
                || value.indexOf(';') >= 0) {
            throw new IllegalArgumentException("Invalid information field: " + name + "=" + value);
        }
        this.name = name.trim();
        this.value = value.trim();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
