package gateway.response;

/** A response of several text values (form fields ans.&lt;id&gt;.length and ans.&lt;id&gt;.0 ...). */
public class StringListResponse extends Response {
    private static final long serialVersionUID = 1L;

    static final String TAG = "l";

    private final String[] values;

    public StringListResponse(String[] values) {
        this.values = values == null ? new String[0] : values;
    }

    public static String getType() {
        return "list";
    }

    public Object getValue(int i) {
        return i >= 0 && i < values.length ? values[i] : null;
    }

    public int getSize() {
        return values.length;
    }

    String getTag() {
        return TAG;
    }

    String getSerializedValues() {
        return values.length == 0 ? "" : join(values);
    }

    public String toString() {
        // the count tells an empty list from a list of one empty value
        return TAG + values.length + ":" + getSerializedValues();
    }
}
