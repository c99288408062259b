package skin;

import gateway.Gateway;

/** The frame of the editors and course tools: crumbs, title, content and buttons. */
public class StdFrame extends Frame {

    public StdFrame(Gateway gateway) {
        super(gateway);
    }
}
