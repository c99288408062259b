package skin;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.struts.actionform.CGIManageActionForm;

import gateway.Gateway;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import server.cgi.CGI;
import server.cgi.ExitCgiSignal;

/**
 * The page around a module's template: title, crumbs, styles and scripts, and a
 * form posting to the module named by setAction (by default the running module)
 * with the frame's buttons. manage() writes the page and ends the request.
 */
public class Frame {

    protected final Gateway gateway;

    private File content;

    private String action;

    private String moduleTitle;

    private final List<String> crumbs = new ArrayList<String>();

    private final List<String> scripts = new ArrayList<String>();

    private final List<String> inlineScripts = new ArrayList<String>();

    private final List<String> styles = new ArrayList<String>();

    private final StringBuilder styleStrings = new StringBuilder();

    protected final List<String[]> buttons = new ArrayList<String[]>();

    public Frame(Gateway gateway) {
        this.gateway = gateway;
        this.action = gateway.getClass().getName();
    }

    public void setContent(File content) {
        this.content = content;
    }

    protected File getContent() {
        return content;
    }

    /** The module the form posts to; a leading "modules/" is dropped (the form adds it). */
    public void setAction(String action) {
        this.action = action.startsWith("modules/") ? action.substring("modules/".length()) : action;
    }

    public String getAction() {
        return action;
    }

    /** A message key or a text. */
    public void setModuleTitle(String title) {
        this.moduleTitle = title == null ? null : MessageUtils.getMessage(title);
    }

    protected String getModuleTitle() {
        if (moduleTitle != null) {
            return moduleTitle;
        }
        return gateway.cgi.getProperty("module title", "");
    }

    public void addCrumb(String crumbKey) {
        crumbs.add(crumbKey);
    }

    protected List<String> getCrumbs() {
        return crumbs;
    }

    public void addScript(String url) {
        scripts.add(url);
    }

    public void addInlineScript(String script) {
        inlineScripts.add(script);
    }

    public void addStyle(String url) {
        styles.add(url);
    }

    public void addStyleString(String css) {
        if (css != null) {
            styleStrings.append(css).append('\n');
        }
    }

    public void addButton(String name, String label, String js, String comment) {
        buttons.add(new String[] { name, label, js, comment });
    }

    public HttpServletRequest getRequest() {
        return gateway.getHttpServletRequest();
    }

    /** Renders the content template and writes the page; the request ends here. */
    public void manage() {
        manage(content == null ? "" : gateway.render(content).toString());
    }

    /** Writes the page around the given HTML; the request ends here. */
    public void manage(String html) {
        HttpServletResponse response = gateway.getHttpServletResponse();
        try {
            response.setContentType("text/html; charset=UTF-8");
            PrintWriter out = response.getWriter();
            out.print(page(html));
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        throw new ExitCgiSignal();
    }

    /** Keeps the rendered content in the request's cgi_manage form (read by the tiles). */
    protected void setManagedContent(String html) {
        HttpServletRequest request = getRequest();
        CGIManageActionForm form = (CGIManageActionForm) request.getAttribute("cgi_manage");
        if (form == null) {
            form = new CGIManageActionForm();
            request.setAttribute("cgi_manage", form);
        }
        form.setContent(html);
    }

    protected String head() {
        StringBuilder sb = new StringBuilder();
        String root = getRequest().getContextPath() + "/";
        // relative links of the modules and questions ("modules/...") are from the application's root
        sb.append("<base href=\"").append(root).append("\">\n");
        for (String s : styles) {
            sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(CGI.quoteEscape(s)).append("\">\n");
        }
        if (styleStrings.length() > 0) {
            sb.append("<style type=\"text/css\">\n").append(styleStrings).append("</style>\n");
        }
        sb.append("<script type=\"text/javascript\" src=\"").append(root).append("modules/scripts/frame.js\"></script>\n");
        for (String s : scripts) {
            sb.append("<script type=\"text/javascript\" src=\"").append(CGI.quoteEscape(s)).append("\"></script>\n");
        }
        for (String s : inlineScripts) {
            sb.append("<script type=\"text/javascript\">\n").append(s).append("\n</script>\n");
        }
        return sb.toString();
    }

    protected String buttonBar() {
        StringBuilder sb = new StringBuilder();
        if (!buttons.isEmpty()) {
            sb.append("<div class=\"buttons\">\n");
            for (String[] b : buttons) {
                sb.append("<input type=\"button\" name=\"").append(CGI.quoteEscape(b[0]))
                    .append("\" value=\"").append(CGI.quoteEscape(b[1]))
                    .append("\" title=\"").append(CGI.quoteEscape(b[3] == null ? "" : b[3]))
                    .append("\" onclick=\"").append(CGI.quoteEscape(b[2] == null ? "" : b[2])).append("\">\n");
            }
            sb.append("</div>\n");
        }
        return sb.toString();
    }

    /** The whole page. */
    protected String page(String html) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n<html><head>\n<meta charset=\"UTF-8\">\n");
        sb.append("<title>").append(CGI.escapeHTML(getModuleTitle())).append("</title>\n");
        sb.append(head());
        sb.append("</head>\n<body class=\"").append(getClass().getSimpleName()).append("\">\n");
        sb.append(top());
        sb.append(form(html));
        sb.append("</body></html>\n");
        return sb.toString();
    }

    /**
     * The form around the content and the buttons; it posts to the module set by setAction. The
     * questions' hint links read it by its name, edu_form; the pages' scripts by its id.
     */
    protected String form(String html) {
        String enctype = gateway.cgi.getProperty("form enctype", "application/x-www-form-urlencoded");
        return "<form name=\"edu_form\" id=\"cgiForm\" method=\"post\" enctype=\"" + CGI.quoteEscape(enctype)
            + "\" action=\"" + getRequest().getContextPath() + "/modules/" + CGI.quoteEscape(action) + "\">\n" + html + buttonBar() + "</form>\n";
    }

    /** What stands above the form: crumbs and title. */
    protected String top() {
        StringBuilder sb = new StringBuilder();
        if (!crumbs.isEmpty()) {
            sb.append("<div class=\"crumbs\">");
            for (String c : crumbs) {
                sb.append("<span>").append(CGI.escapeHTML(MessageUtils.getMessage(c))).append("</span> ");
            }
            sb.append("</div>\n");
        }
        String title = getModuleTitle();
        if (title.length() > 0) {
            sb.append("<h1>").append(CGI.escapeHTML(title)).append("</h1>\n");
        }
        return sb.toString();
    }
}
