/*
 * Holds a single text answer whose toString() is "s:" plus the escaped value, which
 * Response.getResponse(String) reads back into a StringResponse.
 */
package gateway.response;

/** A response of one text value (form field ans.&lt;id&gt;.value). */
public class StringResponse extends Response {
    private static final long serialVersionUID = 1L;

    static final String TAG = "s";

    private final String value;

    public StringResponse(String value) {
        this.value = value;
    }

    public static String getType() {
        return "string";
    }

    /**
     * Only index 0 holds the value and getSize() is 1, so getValues() and isEmpty() look at it
     * alone.
     */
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
