/*
 * Renders a help page on the number formats a question accepts, driven by request properties.
 * negStyle picks one negative-number message, and each of four option flags adds a line when it is
 * set to "true". The whole page is built as one string and sent by write, which the subclasses
 * also use.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.Gateway;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The help page on entering numbers (modules/gateway.question.NumberHelp), listing the forms
 * the question accepts: negStyle (minus, paren or both), thousands, scientific, dollars and
 * arithmetic.
 */
public class NumberHelp extends Gateway {

    public void run() {
        StringBuilder sb = new StringBuilder("<html><head><title>")
                .append(MessageUtils.getMessage("NumberHelp.Title")).append("</title></head><body><h3>")
                .append(MessageUtils.getMessage("NumberHelp.Title")).append("</h3><ul>");
        String neg = cgi.getProperty("negStyle", "both");
        // Only "minus" and "paren" are used as given; any other value, the default "both"
        // included, selects the NumberHelp.Negative.both message.
        sb.append("<li>").append(MessageUtils.getMessage("NumberHelp.Negative." + (neg.equals("minus") || neg.equals("paren") ? neg : "both")))
                .append("</li>");
        String[] options = {"thousands", "scientific", "dollars", "arithmetic"};
        for (String o : options) {
            // A flag counts only when it is exactly the string "true"; absent or other values add
            // nothing.
            if ("true".equals(cgi.getProperty(o))) {
                sb.append("<li>").append(MessageUtils.getMessage("NumberHelp." + o)).append("</li>");
            }
        }
        sb.append("</ul></body></html>");
        write(sb.toString());
    }

    void write(String html) {
        try {
            getHttpServletResponse().setContentType("text/html; charset=UTF-8");
            PrintWriter out = getHttpServletResponse().getWriter();
            out.print(html);
            out.flush();
        } catch (IOException e) {
            // A failure to get the writer ends the request through die with the exception's
            // message.
            die(e.getMessage());
        }
    }
}
