package skin;

import gateway.Gateway;

/** A page opened in its own small window (policies, in-session feedback). */
public class PopupFrame extends PlainFrame {

    public PopupFrame(Gateway gateway) {
        super(gateway);
    }
}
