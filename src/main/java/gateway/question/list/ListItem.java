package gateway.question.list;

import java.io.Serializable;

/** One acceptable answer of a list question with the credit it earns and an optional comment. */
public class ListItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String answer;
    public double credit = -1;
    public String comment;

    public ListItem() {
    }

    public boolean isComplete() {
        return getIncompleteMsg() == null;
    }

    /** What is missing or wrong, or null. */
    public String getIncompleteMsg() {
        if (answer == null) {
            return "answer missing";
        }
        if (credit < 0 || credit > 1) {
            return "credit must lie between 0 and 1";
        }
        return null;
    }
}
