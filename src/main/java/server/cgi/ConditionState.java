package server.cgi;

/**
 * The state of one if/elif/else/fi block of a template. A branch prints only when
 * the enclosing block prints and no earlier branch of this block was taken.
 */
public class ConditionState {

    private final ConditionState outer;

    private boolean taken;

    private boolean state;

    public ConditionState(CGI cgi) {
        this(cgi, null);
    }

    public ConditionState(CGI cgi, ConditionState outer) {
        this.outer = outer;
        this.state = outerState();
    }

    private boolean outerState() {
        return outer == null || outer.getState();
    }

    public void setIfState(boolean value) {
        taken = value;
        state = outerState() && value;
    }

    public void setElifState(boolean value) {
        state = outerState() && !taken && value;
        taken = taken || value;
    }

    public void setElseState() {
        state = outerState() && !taken;
        taken = true;
    }

    /** After fi the output is that of the enclosing block. */
    public void setFiState() {
        state = outerState();
    }

    public boolean getState() {
        return state;
    }
}
