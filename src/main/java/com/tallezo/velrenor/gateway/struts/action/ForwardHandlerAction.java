package com.tallezo.velrenor.gateway.struts.action;

import com.tallezo.velrenor.application.Constants;

import gateway.Gateway;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Modifier;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import server.cgi.ExitCgiSignal;
import server.cgi.JavaCGI;

/**
 * Runs the module that ForwardRequest found in the request URI (request attribute
 * TA.resource, e.g. "/modules/quavoNo.Login"): binds an instance of that
 * gateway.Gateway class to the request, then calls init() and run(). A path with a
 * '/' after /modules/, or a jar there (the applets' applets.jar), is a static file of the web
 * application and is sent as it is.
 * A request with the parameter clickable.image.response is the click of a clickable image's
 * applet: it is kept in the session, as ans.&lt;id&gt;.clickable.image.response, until the
 * answers are posted.
 */
public class ForwardHandlerAction extends Action {

    private static final Log log = LogFactory.getLog(ForwardHandlerAction.class);

    private static final String PREFIX = "/modules/";

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String click = request.getParameter(Constants.CLICKABLE_IMAGE_RESPONSE);
        if (click != null) {
            request.getSession().setAttribute("ans." + request.getParameter(Constants.CLICKABLE_IMAGE_ID) + "."
                    + Constants.CLICKABLE_IMAGE_RESPONSE, click);
            return null;
        }
        String resource = (String) request.getAttribute("TA.resource");
        String name = resource == null ? "" : resource;
        if (name.startsWith(PREFIX)) {
            name = name.substring(PREFIX.length());
        }
        if (name.indexOf('/') >= 0 || name.endsWith(".jar")) {
            sendFile(resource, response);
            return null;
        }

        Class<?> module = null;
        try {
            module = Class.forName(name, false, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            log.info("No module " + name);
        }
        if (module == null || !Gateway.class.isAssignableFrom(module) || Modifier.isAbstract(module.getModifiers())) {
            JavaCGI.forward("/badRequest.do", request, response);
            return null;
        }

        Gateway gateway = (Gateway) module.newInstance();
        try {
            gateway.bind(request, response);
            gateway.init();
            // init may already have shown an error page
            if (!response.isCommitted()) {
                gateway.run();
            }
        } catch (ExitCgiSignal done) {
            // the module has written or forwarded its page
        } catch (RuntimeException e) {
            log.error("Module " + name + " failed", e);
            if (!response.isCommitted()) {
                request.setAttribute(Constants.ERROR_MSG, String.valueOf(e.getMessage()));
                JavaCGI.forward("/errorhandler.do", request, response);
            }
        }
        return null;
    }

    private void sendFile(String path, HttpServletResponse response) throws Exception {
        ServletContext context = getServlet().getServletContext();
        InputStream in = context.getResourceAsStream(path);
        if (in == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            String type = context.getMimeType(path);
            if (type != null) {
                response.setContentType(type);
            }
            OutputStream out = response.getOutputStream();
            IOUtils.copy(in, out);
            out.flush();
        } finally {
            in.close();
        }
    }
}
