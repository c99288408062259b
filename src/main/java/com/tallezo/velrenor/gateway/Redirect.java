package com.tallezo.velrenor.gateway;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Sends the browser on to another page with a form that submits itself, so that the values go
 * with it and the page can replace another frame (target "_top"). The location is an absolute
 * URL, a path, or a module name relative to the current module URL.
 */
public class Redirect {

    private String location = "";
    private String target = "_self";
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public void setLocation(String location) {
        this.location = location;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setValue(String name, String value) {
        values.put(name, value);
    }

    public void doForward(HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("text/html; charset=UTF-8");
            PrintWriter out = response.getWriter();
            out.println("<html><body onload=\"document.forms[0].submit()\">");
            out.println("<form method=\"post\" action=\"" + StringEscapeUtils.escapeHtml(location)
                    + "\" target=\"" + StringEscapeUtils.escapeHtml(target) + "\">");
            for (Map.Entry<String, String> e : values.entrySet()) {
                out.println("<input type=\"hidden\" name=\"" + StringEscapeUtils.escapeHtml(e.getKey())
                        + "\" value=\"" + StringEscapeUtils.escapeHtml(e.getValue() == null ? "" : e.getValue()) + "\">");
            }
            out.println("<noscript><input type=\"submit\" value=\"Continue\"></noscript>");
            out.println("</form></body></html>");
            out.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
