/*
 * Builds the HTML control for a list question's response and picks a per-version order for a menu.
 * getDisplay accepts only "text" or "menu", init reads permute, and setList must supply the items
 * before getLocalVersion or getInlineDisplay, since both size themselves by the list. The order
 * made by getLocalVersion is stored as a version's local part and read back by order, which
 * repairs it against the current list. Menu option values are the randomized answer texts, so the
 * posted value is plain text, and an option matching the previous response is preselected.
 */
package gateway.question.list;

import com.tallezo.velrenor.utilities.web.DefaultWebContext;
import com.tallezo.velrenor.utilities.web.filter.UTF8Filter;

import gateway.question.InitException;
import gateway.question.Question;
import gateway.question.Version;
import gateway.question.random.RandomizationException;
import gateway.question.random.RandomizationVariables;
import gateway.response.Response;
import gateway.response.StringResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
 * How a list question takes its response: "text" gives a text box, "menu" a menu of the list's
 * answers, in a random order per version when the setting permute is true. The field is
 * ans.&lt;id&gt;.value.
 */
public class Display implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private boolean permute;
    /**
     * Empty until setList; a menu with no items shows only the blank option.
     */
    private ListItem[] list = new ListItem[0];

    private Display(String name) {
        this.name = name;
    }

    public static Display getDisplay(String name) throws InitException {
        if ("text".equalsIgnoreCase(name) || "menu".equalsIgnoreCase(name)) {
            // Stored lower-case so the later comparisons with "menu" hold whatever case the
            // setting used.
            return new Display(name.toLowerCase());
        }
        throw new InitException("Unknown list display: " + name);
    }

    /** The setting {"display", "permute"} orders a menu at random. */
    public void init(String[] fields, String value) throws InitException {
        if (fields.length == 2 && fields[1].equals("permute")) {
            // Only "true" in any case, after trimming, turns permuting on; any other value turns
            // it off.
            permute = "true".equalsIgnoreCase(value.trim());
        } else {
            throw new InitException("Unknown setting of display " + name + ": " + fields[fields.length - 1]);
        }
    }

    public void setList(ListItem[] list) {
        this.list = list;
    }

    public String getName() {
        return name;
    }

    public String getDisplayMode() {
        return name;
    }

    public String getResponseType() {
        return StringResponse.getType();
    }

    public boolean isEmptyResponse(String resp) {
        return resp == null || resp.trim().length() == 0;
    }

    /** The menu order: item indexes separated by '.', e.g. "2.0.1."; "*" for a text box. */
    public String getLocalVersion(RandomizationVariables vars) {
        if (!name.equals("menu")) {
            return "*";
        }
        // Example: with three items and permute off the result is "0.1.2."; with permute on it may
        // be "2.0.1.".
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < list.length; i++) {
            order.add(i);
        }
        if (permute) {
            Collections.shuffle(order);
        }
        StringBuffer sb = new StringBuffer();
        for (Integer i : order) {
            sb.append(i).append('.');
        }
        return sb.toString();
    }

    private int[] order(Version v) {
        List<Integer> r = new ArrayList<Integer>();
        String local = v == null ? null : v.getLocal();
        if (local != null) {
            StringTokenizer stz = new StringTokenizer(local, ".");
            while (stz.hasMoreTokens()) {
                try {
                    int i = Integer.parseInt(stz.nextToken());
                    // Tokens outside the list's range and repeated indexes are dropped, so a
                    // stored order written for a longer list still gives valid indexes.
                    if (i >= 0 && i < list.length && !r.contains(i)) {
                        r.add(i);
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric token discards the whole stored order, which leaves the
                    // natural order.
                    r.clear();
                    break;
                }
            }
        }
        // Indexes the stored order lacks are appended in natural order, so each item appears
        // exactly once; e.g. local "2." over three items gives 2, 0, 1.
        for (int i = 0; i < list.length; i++) {
            if (!r.contains(i)) {
                r.add(i);
            }
        }
        int[] o = new int[r.size()];
        for (int i = 0; i < o.length; i++) {
            o[i] = r.get(i);
        }
        return o;
    }

    private static String value(Response r) {
        // The response's first value as text, or "" when there is no response or no value.
        return r == null || r.getValue(0) == null ? "" : r.getValue(0).toString();
    }

    private static String escape(String s) {
        // '&' is replaced first so the entities made by the later replacements are not escaped
        // again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public String getDisplay(String id, Response r, Version v, boolean disable) throws RandomizationException {
        // Adds the hidden type field that getInlineDisplay leaves out, ahead of the control.
        return "<input type=\"hidden\" name=\"ans." + id + ".type\" value=\"" + getResponseType() + "\">"
                + getInlineDisplay(id, r, v, disable);
    }

    public String getInlineDisplay(String id, Response r, Version v, boolean disable) throws RandomizationException {
        String prev = value(r);
        String field = "ans." + id + ".value";
        String dis = disable ? " disabled=\"disabled\"" : "";
        DefaultWebContext ctx = UTF8Filter.webContext();
        // Context and request are both checked for null before the attribute is read, so rendering
        // without a request falls through to the normal controls.
        if (ctx != null && ctx.getHttpServletRequest() != null
                && "true".equals(ctx.getHttpServletRequest().getAttribute("correctAnswerFromQE"))) {
            // a correct response being marked or revealed is shown read-only and still posted
            return escape(prev) + "<input type=\"hidden\" name=\"" + field + "\" value=\"" + escape(prev) + "\">";
        }
        if (!name.equals("menu")) {
            return "<input type=\"text\" name=\"" + field + "\" size=\"30\" value=\"" + escape(prev) + "\"" + dis + ">";
        }
        StringBuffer sb = new StringBuffer("<select name=\"").append(field).append("\"").append(dis).append(">");
        // The leading blank option lets a menu post an empty response, which isEmptyResponse
        // counts as none.
        sb.append("<option value=\"\"></option>");
        for (int i : order(v)) {
            // Each answer is randomized with the version's variables, so option text and value are
            // what this version shows, and prev is compared with that text rather than the raw
            // answer.
            String text = Question.randomizeText(list[i].answer, v);
            sb.append("<option value=\"").append(escape(text)).append("\"").append(text.equals(prev) ? " selected" : "")
                    .append(">").append(escape(text)).append("</option>");
        }
        return sb.append("</select>").toString();
    }

    public String getHiddenDisplay(String id, Response r, Version v) {
        // Posts the previous value without showing any control, so the response stays in the form.
        return "<input type=\"hidden\" name=\"ans." + id + ".type\" value=\"" + getResponseType()
                + "\"><input type=\"hidden\" name=\"ans." + id + ".value\" value=\"" + escape(value(r)) + "\">";
    }
}
