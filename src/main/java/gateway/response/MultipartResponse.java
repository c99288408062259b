package gateway.response;

/** The responses to the parts of a multipart question, one Response (or null) a part. */
public class MultipartResponse extends Response {
    private static final long serialVersionUID = 1L;

    static final String TAG = "m";

    protected final Response[] parts;

    public MultipartResponse(Response[] parts) {
        this.parts = parts == null ? new Response[0] : parts;
    }

    public static String getType() {
        return "multipart";
    }

    public Object getValue(int i) {
        return i >= 0 && i < parts.length ? parts[i] : null;
    }

    public int getSize() {
        return parts.length;
    }

    String getTag() {
        return TAG;
    }

    String getSerializedValues() {
        return join(parts);
    }
}
