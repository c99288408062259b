package gateway.response;

/**
 * A response stored on the server before the form is posted: the click on a clickable image,
 * which the image applet sends to the click handler, kept in the session.
 */
public class StoredResponse extends Response {
    private static final long serialVersionUID = 1L;

    static final String TAG = "c";

    private final String value;

    public StoredResponse(String value) {
        this.value = value;
    }

    public static String getType() {
        return "stored";
    }

    public Object getValue(int i) {
        return i == 0 ? value : null;
    }

    public int getSize() {
        return 1;
    }

    String getTag() {
        return TAG;
    }

    String getSerializedValues() {
        return join(new Object[] {value});
    }
}
