package server.cgi;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.tallezo.velrenor.application.Constants;

/**
 * A CGI-style module bound to one servlet request: its variables come from the
 * request, and a template it manages at top level goes to the response.
 */
public class JavaCGI extends CGI {

    /** True while a template is rendered into a string rather than to the response. */
    private boolean rendering;

    public JavaCGI() {
    }

    /** Binds this module to a request (its parameters become the variables). */
    public void bind(HttpServletRequest request, HttpServletResponse response) {
        cgi = new CGIProperties(request, response);
    }

    /**
     * Hands the variables, hidden values and pending popups of this module on to
     * another one that goes on with the same request.
     */
    public void handOver(JavaCGI next) {
        next.cgi = cgi;
        for (Map.Entry<String, String[]> e : getHiddenMap().entrySet()) {
            next.hide(e.getKey(), e.getValue());
        }
        next.popupStack = popupStack;
    }

    /** Renders a template into a string. */
    public StringBuffer render(File f) {
        boolean was = rendering;
        rendering = true;
        try {
            return super.manage(f);
        } finally {
            rendering = was;
        }
    }

    /** Renders a template; at top level the page is also written to the response. */
    @Override
    public StringBuffer manage(File f) {
        if (rendering) {
            return super.manage(f);
        }
        StringBuffer page = render(f);
        HttpServletResponse response = cgi.getResponse();
        try {
            response.setContentType("text/html; charset=UTF-8");
            PrintWriter out = response.getWriter();
            out.print(page);
            out.flush();
        } catch (IOException e) {
            log.error("Could not write " + f, e);
        }
        return page;
    }

    public static void forward(String path, HttpServletRequest request, HttpServletResponse response) {
        if (path.startsWith("/modules/")) {
            // ForwardRequest runs the module that TA.resource names: here that of the path, not the current one
            request.removeAttribute(Constants.TA_RESOURCE);
        }
        try {
            request.getRequestDispatcher(path).forward(request, response);
        } catch (ServletException e) {
            throw new IllegalStateException("Could not forward to " + path, e);
        } catch (IOException e) {
            throw new IllegalStateException("Could not forward to " + path, e);
        }
    }

    /**
     * Shows message on the error page errorHandler, a path of the default Struts
     * module ("testErrorhandler.do" is taken from the context root: relative to a
     * module URL it would fall under /modules/ again).
     */
    public static void die(HttpServletRequest request, HttpServletResponse response, String message, String errorHandler) {
        request.setAttribute(Constants.ERROR_MSG, message);
        forward(errorHandler.startsWith("/") ? errorHandler : "/" + errorHandler, request, response);
    }
}
