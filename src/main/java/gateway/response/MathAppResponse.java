package gateway.response;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The state of a Math App worksheet as the page posts it: the worksheet (.mw), its page key
 * (.wp_key), its data (.mw_data), the grade the worksheet reports (.grade), a snapshot image
 * (.image), the keep-alive flag (.keepAlive) and an error message (.errorMsg).
 */
public class MathAppResponse extends Response {
    private static final long serialVersionUID = 1L;

    static final String TAG = "a";
    private static final String[] FIELDS = {"wp_key", "mw", "mw_data", "grade", "image", "keepAlive", "errorMsg"};

    private final String[] values;

    public MathAppResponse(String wpKey, String worksheet, String data, Double grade, String image,
            boolean keepAlive, String errorMsg) {
        values = new String[] {wpKey, worksheet, data, grade == null ? null : grade.toString(), image,
                Boolean.toString(keepAlive), errorMsg};
    }

    private MathAppResponse(String[] values) {
        this.values = values;
    }

    public static String getType() {
        return "mathapp";
    }

    public String getWpKey() {
        return values[0];
    }

    public String getWorksheet() {
        return values[1];
    }

    public String getData() {
        return values[2];
    }

    /** The grade reported by the worksheet, null when it reported none. */
    public Double getGrade() {
        try {
            return values[3] == null ? null : Double.valueOf(values[3]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getImage() {
        return values[4];
    }

    public boolean isKeepAlive() {
        return Boolean.parseBoolean(values[5]);
    }

    public String getErrorMsg() {
        return values[6];
    }

    /** The worksheet data. */
    public Object getValue(int i) {
        return i == 0 ? getData() : null;
    }

    public int getSize() {
        return 1;
    }

    String getTag() {
        return TAG;
    }

    String getSerializedValues() {
        return join(values);
    }

    static MathAppResponse read(List<String> v) {
        String[] values = new String[FIELDS.length];
        for (int i = 0; i < values.length && i < v.size(); i++) {
            values[i] = v.get(i);
        }
        return new MathAppResponse(values);
    }

    static MathAppResponse read(HttpServletRequest request, String prefix) {
        String[] values = new String[FIELDS.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = request.getParameter(prefix + "." + FIELDS[i]);
        }
        return new MathAppResponse(values);
    }
}
