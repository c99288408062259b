package skin;

import gateway.Gateway;

/** A printable page: no crumbs. */
public class PlainFrame extends Frame {

    public PlainFrame(Gateway gateway) {
        super(gateway);
    }

    @Override
    protected String top() {
        String title = getModuleTitle();
        return title.length() > 0 ? "<h1>" + title + "</h1>\n" : "";
    }
}
