package gateway.response;

import com.tallezo.velrenor.pm.dto.HintPenaltyDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A student's response to a question. toString() gives a one-line text ("tag:values") that
 * getResponse(String) reads back into the same kind of response; values are joined with ','
 * after escape().
 */
public abstract class Response implements Serializable {
    private static final long serialVersionUID = 1L;

    private Response gradedResponse;
    private List<HintPenaltyDTO> hintPenalties = new ArrayList<HintPenaltyDTO>();

    /** The i-th value: a String or, for the parts of a multipart response, a Response. */
    public abstract Object getValue(int i);

    public abstract int getSize();

    /** The tag that starts toString(). */
    abstract String getTag();

    /** The serialized values after the tag's ':'. */
    abstract String getSerializedValues();

    public String toString() {
        return getTag() + ":" + getSerializedValues();
    }

    /** All values as plain text, separated by spaces. */
    public String getValues() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < getSize(); i++) {
            Object v = getValue(i);
            if (v == null) {
                continue;
            }
            String s = v instanceof Response ? ((Response) v).getValues() : v.toString();
            if (sb.length() > 0 && s.length() > 0) {
                sb.append(' ');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /** True when no value holds anything but blanks. */
    public boolean isEmpty() {
        for (int i = 0; i < getSize(); i++) {
            Object v = getValue(i);
            if (v instanceof Response ? !((Response) v).isEmpty() : v != null && v.toString().trim().length() > 0) {
                return false;
            }
        }
        return true;
    }

    /** The grade at or above which the response counts as correct. */
    public double getPassingScore() {
        return 1.0;
    }

    public Response getGradedResponse() {
        return gradedResponse;
    }

    public void setGradedResponse(Response gradedResponse) {
        this.gradedResponse = gradedResponse;
    }

    public List<HintPenaltyDTO> getHintPenalties() {
        return hintPenalties;
    }

    public void setHintPenalties(List<HintPenaltyDTO> hintPenalties) {
        this.hintPenalties = hintPenalties == null ? new ArrayList<HintPenaltyDTO>() : hintPenalties;
    }

    public boolean equals(Object o) {
        return o instanceof Response && o.getClass() == getClass() && o.toString().equals(toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    /** Rebuilds a response from its toString(); null or "" give null. */
    public static Response getResponse(String serialized) {
        if (serialized == null || serialized.length() == 0) {
            return null;
        }
        int k = serialized.indexOf(':');
        if (k < 0) {
            throw new IllegalArgumentException("Not a serialized response: " + serialized);
        }
        String tag = serialized.substring(0, k);
        String rest = serialized.substring(k + 1);
        // only a multipart or dynamic response writes nothing after the tag, and then it has no parts
        List<String> values = rest.length() == 0 && (tag.equals(MultipartResponse.TAG) || tag.equals(DynamicResponse.TAG))
                ? new ArrayList<String>() : split(rest);
        if (tag.equals(StringResponse.TAG)) {
            return new StringResponse(values.get(0));
        } else if (tag.startsWith(StringListResponse.TAG) && tag.length() > 1) {
            if (Integer.parseInt(tag.substring(1)) == 0) {
                return new StringListResponse(new String[0]);
            }
            return new StringListResponse(values.toArray(new String[values.size()]));
        } else if (tag.equals(MultipartResponse.TAG)) {
            return new MultipartResponse(parts(values, values.size()));
        } else if (tag.equals(DynamicResponse.TAG)) {
            return DynamicResponse.read(values);
        } else if (tag.equals(MathAppResponse.TAG)) {
            return MathAppResponse.read(values);
        } else if (tag.equals(StoredResponse.TAG)) {
            return new StoredResponse(values.get(0));
        }
        throw new IllegalArgumentException("Unknown response type: " + tag);
    }

    static Response[] parts(List<String> values, int n) {
        Response[] parts = new Response[n];
        for (int i = 0; i < n; i++) {
            parts[i] = getResponse(values.get(i));
        }
        return parts;
    }

    /**
     * Reads the response to question id from the form fields ans.&lt;id&gt;.* that the questions
     * write: .type names the kind; a list has .length and .0, .1, ...; a string has .value; a
     * multipart response has its parts under ans.&lt;id&gt;.&lt;k&gt;. Returns null when the form
     * holds no response to id.
     */
    public static Response getResponse(HttpServletRequest request, String id) {
        String prefix = "ans." + id;
        String type = request.getParameter(prefix + ".type");
        if (type == null) {
            type = request.getParameter(prefix + ".value") != null ? StringResponse.getType()
                    : request.getParameter(prefix + ".length") != null ? StringListResponse.getType() : null;
        }
        if (type == null) {
            return null;
        }
        if (type.equals(StringResponse.getType())) {
            // an essay's visible text box (.textarea) holds what the student typed
            String typed = request.getParameter(prefix + ".textarea");
            return new StringResponse(typed != null ? typed : request.getParameter(prefix + ".value"));
        } else if (type.equals(StringListResponse.getType())) {
            int n = length(request, prefix);
            String[] values = new String[n];
            for (int i = 0; i < n; i++) {
                values[i] = request.getParameter(prefix + "." + i);
            }
            return new StringListResponse(values);
        } else if (type.equals(MultipartResponse.getType())) {
            int n = length(request, prefix);
            Response[] parts = new Response[n];
            for (int i = 0; i < n; i++) {
                parts[i] = getResponse(request, id + "." + i);
            }
            return new MultipartResponse(parts);
        } else if (type.equals(DynamicResponse.getType())) {
            return DynamicResponse.read(request, id);
        } else if (type.equals(MathAppResponse.getType())) {
            return MathAppResponse.read(request, prefix);
        } else if (type.equals(StoredResponse.getType())) {
            // the click handler keeps the click in the session; else the page carries the earlier one
            Object clicked = request.getSession(true).getAttribute(prefix + ".clickable.image.response");
            String prev = request.getParameter(prefix + ".prevResponse");
            return new StoredResponse(clicked != null ? clicked.toString()
                    : prev == null || prev.equals("null") || prev.length() == 0 ? null : prev);
        }
        return null;
    }

    static int length(HttpServletRequest request, String prefix) {
        try {
            return Integer.parseInt(request.getParameter(prefix + ".length").trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String join(Object[] values) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i] == null ? "%00" : escape(values[i].toString()));
        }
        return sb.toString();
    }

    /** The values of a joined list; "%00" stands for null. */
    static List<String> split(String s) {
        List<String> r = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == ',') {
                String t = s.substring(start, i);
                r.add(t.equals("%00") ? null : unescape(t));
                start = i + 1;
            }
        }
        return r;
    }

    /**
     * Writes s with '%', ',' and the characters unsafe in one-line text, HTML attributes and
     * JSON strings as %XX, so the result holds no separators and survives trim().
     */
    public static String escape(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= ' ' || "%,|:;\"'\\<>&".indexOf(c) >= 0) {
                sb.append('%').append(Character.forDigit(c >> 4 & 15, 16)).append(Character.forDigit(c & 15, 16));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String unescape(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
