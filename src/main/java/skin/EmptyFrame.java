package skin;

import gateway.Gateway;

/** The content alone (with its styles), e.g. a printout. */
public class EmptyFrame extends Frame {

    public EmptyFrame(Gateway gateway) {
        super(gateway);
    }

    @Override
    protected String top() {
        return "";
    }
}
