package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.GatewayService;

import gateway.response.StringListResponse;

import javax.servlet.http.HttpServletRequest;

import mml.MMLParsingException;
import mml.MathMLUtil;

import server.cgi.Cookie;

/**
 * Base of the questions whose answers are math: the entry field (a text box, or the 2-D math
 * editor when it is enabled and chosen), the conversion of an editor's MathML entry to 1-D text
 * and the display of entries and answers.
 */
public abstract class MathDisplayQuestion extends Question {
    private static final long serialVersionUID = 1L;

    /** The 2-D editor's transformer for chemistry entry. */
    public static final String CHEM_TRANSFORMER = "chemistry";

    private String toolbarDef = MathMLUtil.MATH_QUESTION_TOOLBAR_DEF;
    private boolean autoItalics = true;
    private int mmlMode = 1;
    private String transformer;

    public String getResponseType() {
        return StringListResponse.getType();
    }

    void setToolbarDef(String toolbarDef) {
        this.toolbarDef = toolbarDef;
    }

    void setAutoItalics(boolean autoItalics) {
        this.autoItalics = autoItalics;
    }

    void setMMLMode(int mmlMode) {
        this.mmlMode = mmlMode;
    }

    void setTransformer(String transformer) {
        this.transformer = transformer;
    }

    /** 2-D entry is available unless it is switched off or the page asks for 1-D display. */
    boolean isMathMLEnabled(HttpServletRequest request) {
        return edu15.Properties.USE_MATHML
                && (request == null || !"true".equals(String.valueOf(request.getAttribute("force1dDisplay"))));
    }

    /** 2-D entry is used when enabled and the student chose the math editor. */
    public boolean useMathML(HttpServletRequest request) {
        if (request == null || !isMathMLEnabled(request)) {
            return false;
        }
        Object attr = request.getAttribute("useMathEditor");
        String use = attr != null ? attr.toString()
                : Cookie.getCookieValue(request.getCookies(), "useMathEditor", "false");
        return Boolean.parseBoolean(use);
    }

    String getMathHelpURL(HttpServletRequest request) {
        return "javascript:getHelp('" + (useMathML(request) ? "symbol_mode" : "text_mode") + "','"
                + GatewayService.getServerURL() + "')";
    }

    String getPreviewURL(String name) {
        return "javascript: previewFormula('" + name + "', 'formula')";
    }

    String getPopupMathToolbarURL(String name) {
        return "javascript: popupMathToolbar('" + name + "');";
    }

    protected String getSwitchEntryModeMessage(HttpServletRequest request) {
        return MessageUtils.getMessage(useMathML(request) ? "Select.ToTextMode" : "Select.ToEquationEditor");
    }

    void insertEntryField(StringBuffer sb, String id, int index, int count, StringListResponse prev, int style,
            HttpServletRequest request, boolean disable) {
        insertEntryField(sb, id, index, count, prev, style, request, -1, disable, null);
    }

    void insertEntryField(StringBuffer sb, String id, int index, int count, StringListResponse prev, int style,
            HttpServletRequest request, int type, boolean disable) {
        insertEntryField(sb, id, index, count, prev, style, request, type, disable, null);
    }

    /**
     * Writes the entry field ans.&lt;id&gt;.&lt;index&gt; filled with the earlier entry, and with
     * the first field the count of fields (ans.&lt;id&gt;.length). In 2-D mode the field is
     * hidden and a math editor configured with this question's toolbar edits it.
     */
    void insertEntryField(StringBuffer sb, String id, int index, int count, StringListResponse prev, int style,
            HttpServletRequest request, int type, boolean disable, Version v) {
        String name = "ans." + id + "." + index;
        String value = prev == null ? null : (String) prev.getValue(index);
        if (index == 0) {
            sb.append("<input type=\"hidden\" name=\"ans.").append(id).append(".length\" value=\"").append(count)
                    .append("\">");
        }
        if (useMathML(request)) {
            sb.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(escape(value))
                    .append("\">");
            sb.append("<div class=\"mathEditor\" data-field=\"").append(name).append("\" data-toolbar=\"")
                    .append(toolbarDef).append("\" data-italics=\"").append(autoItalics).append("\" data-mmlmode=\"")
                    .append(mmlMode).append("\"");
            if (transformer != null) {
                sb.append(" data-transformer=\"").append(transformer).append("\"");
            }
            if (type >= 0) {
                sb.append(" data-type=\"").append(type).append("\"");
            }
            if (disable) {
                sb.append(" data-disabled=\"true\"");
            }
            sb.append("></div>");
        } else {
            insertTextEntryField(sb, id, index, count, prev, style == 0 ? 40 : 20, disable);
        }
    }

    void insertTextEntryField(StringBuffer sb, String id, int index, int count, StringListResponse prev, int size,
            boolean disable) {
        String value = prev == null ? null : (String) prev.getValue(index);
        sb.append("<input type=\"text\" class=\"mpl_field\" name=\"ans.").append(id).append(".").append(index)
                .append("\" size=\"").append(size).append("\" value=\"").append(escape(value)).append("\"");
        if (disable) {
            sb.append(" disabled=\"disabled\"");
        }
        sb.append(">");
    }

    /** Entry i as 1-D text; an editor's MathML entry is converted. */
    String getMathResponse(int i, StringListResponse r) throws MathQuestionException {
        String value = (String) r.getValue(i);
        if (value == null) {
            return "";
        }
        if (!value.trim().startsWith("<math")) {
            return value;
        }
        try {
            return filterSciNot(MathMLUtil.mmlTo1D(value, true));
        } catch (MMLParsingException e) {
            throw new MathQuestionException(e.getMessage());
        }
    }

    /** Entry i as HTML: MathML as 1-D text, all escaped. */
    String getDisplayMathResponse(int i, StringListResponse r) {
        if (r == null || r.getValue(i) == null) {
            return "";
        }
        String value = (String) r.getValue(i);
        try {
            return escape(getMathResponse(i, r));
        } catch (MathQuestionException e) {
            return escape(value);
        }
    }

    /** The correct answer as HTML. */
    String getDisplayMathAnswer(String answer, int i, StringListResponse r) {
        return escape(answer);
    }

    /** Writes the engine's floats such as 1.5e-3 with the capital E that the parser reads. */
    String filterSciNot(String s) {
        return s == null ? null : s.replaceAll("(\\d\\.?\\d*|\\.\\d+)\\s*[eE]\\s*([-+]?\\d+)", "$1E$2");
    }

    /** An image link whose image (a path under modules/) changes while the mouse is over it. */
    void appendMouseOver(StringBuffer sb, String href, String img, String imgOn, String name, String alt) {
        img = "modules/" + img;
        imgOn = "modules/" + imgOn;
        sb.append("<a href=\"").append(href).append("\" onmouseover=\"document.images['").append(name)
                .append("'].src='").append(imgOn).append("'\" onmouseout=\"document.images['").append(name)
                .append("'].src='").append(img).append("'\"><img name=\"").append(name).append("\" src=\"")
                .append(img).append("\" alt=\"").append(escape(alt)).append("\" border=\"0\"></a>");
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
