package gateway.response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The response to an adaptive (sectioned) question: the current attempt at each part and the
 * attempts already made at it. The form carries the earlier attempts of part k as
 * ans.&lt;id&gt;.&lt;k&gt;.attempts (count) and .attempts.&lt;j&gt; (serialized), and a part that is
 * not shown carries its current attempt in .attempts.response; a part without one stands at its
 * last attempt.
 */
public class DynamicResponse extends MultipartResponse {
    private static final long serialVersionUID = 1L;

    static final String TAG = "d";

    private final List<Response>[] attempts;

    @SuppressWarnings("unchecked")
    public DynamicResponse(Response[] parts, List<Response>[] attempts) {
        super(parts);
        this.attempts = new List[this.parts.length];
        for (int k = 0; k < this.parts.length; k++) {
            this.attempts[k] = new ArrayList<Response>();
            if (attempts != null && k < attempts.length && attempts[k] != null) {
                this.attempts[k].addAll(attempts[k]);
            }
        }
    }

    public static String getType() {
        return "dynamic";
    }

    /** The current attempt at part k. */
    public Response getAttempt(int k) {
        return (Response) getValue(k);
    }

    /** The attempts made at part k so far, oldest first. */
    public List<Response> getResponses(int k) {
        return attempts[k];
    }

    public int getNumberOfResponses(int k) {
        return k >= 0 && k < attempts.length ? attempts[k].size() : 0;
    }

    /** True when the current attempt at part k is among its earlier attempts. */
    public boolean attemptSeenBefore(int k) {
        return attemptSeenBefore(k, getAttempt(k));
    }

    public boolean attemptSeenBefore(int k, Response r) {
        return r != null && k >= 0 && k < attempts.length && attempts[k].contains(r);
    }

    /**
     * Counts the current attempts at parts start..end (inclusive) among the attempts made: one
     * for each verify, empty or repeated, as the grader counts the section's attempts.
     */
    public void upgradeAttempts(int start, int end) {
        for (int k = Math.max(0, start); k <= end && k < parts.length; k++) {
            attempts[k].add(parts[k]);
        }
    }

    /**
     * Makes the attempts at parts start..end (inclusive) as many as count, as on moving on from a
     * section: the attempts given up stand as null before the current one.
     */
    public void fillAttempts(int start, int end, int count) {
        for (int k = Math.max(0, start); k <= end && k < parts.length; k++) {
            while (attempts[k].size() < count) {
                attempts[k].add(Math.max(0, attempts[k].size() - 1), null);
            }
        }
    }

    /** Takes the current and earlier attempts at parts start..end (inclusive) from another response. */
    public void transferAttempts(DynamicResponse from, int start, int end) {
        for (int k = Math.max(0, start); k <= end && k < parts.length && k < from.parts.length; k++) {
            parts[k] = from.parts[k];
            attempts[k] = new ArrayList<Response>(from.attempts[k]);
        }
    }

    String getTag() {
        return TAG;
    }

    String getSerializedValues() {
        Object[] histories = new Object[parts.length];
        for (int k = 0; k < parts.length; k++) {
            histories[k] = new MultipartResponse(attempts[k].toArray(new Response[attempts[k].size()]));
        }
        return parts.length == 0 ? "" : join(parts) + "," + join(histories);
    }

    @SuppressWarnings("unchecked")
    static DynamicResponse read(List<String> values) {
        int n = values.size() / 2;
        List<Response>[] histories = new List[n];
        for (int k = 0; k < n; k++) {
            MultipartResponse h = (MultipartResponse) getResponse(values.get(n + k));
            histories[k] = h == null ? null : Arrays.asList(h.parts);
        }
        return new DynamicResponse(parts(values, n), histories);
    }

    @SuppressWarnings("unchecked")
    static DynamicResponse read(HttpServletRequest request, String id) {
        int n = length(request, "ans." + id);
        Response[] parts = new Response[n];
        List<Response>[] histories = new List[n];
        for (int k = 0; k < n; k++) {
            String prefix = "ans." + id + "." + k + ".attempts";
            parts[k] = getResponse(request, id + "." + k);
            if (parts[k] == null) {
                parts[k] = readSerialized(request.getParameter(prefix + ".response"));
            }
            histories[k] = new ArrayList<Response>();
            int count = 0;
            try {
                count = Integer.parseInt(request.getParameter(prefix).trim());
            } catch (RuntimeException e) {
                count = 0;
            }
            // as many attempts as the count says: skipping a section raises the count past the
            // attempts posted, and those not posted stand as null
            for (int j = 0; j < count; j++) {
                histories[k].add(readSerialized(request.getParameter(prefix + "." + j)));
            }
            // a verified part is shown disabled, so the form leaves it out: its last attempt stands
            Response last = histories[k].isEmpty() ? null : histories[k].get(histories[k].size() - 1);
            if ((parts[k] == null || parts[k].isEmpty()) && last != null) {
                parts[k] = last;
            }
        }
        return new DynamicResponse(parts, histories);
    }

    private static Response readSerialized(String s) {
        try {
            return getResponse(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
