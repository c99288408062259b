/*
 * Stand-in for the CKFinder file-browser connector servlet (com.ckfinder.connector, not served
 * by any reachable registry). It does the part of the connector this program configures: it loads
 * the configuration class named by the init-param "configuration" and answers the browser's Init
 * command with the resource types and the file extensions allowed for each.
 */
package com.ckfinder.connector;

import com.ckfinder.connector.configuration.Configuration;
import com.ckfinder.connector.data.ResourceType;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConnectorServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private Configuration configuration;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        String name = config.getInitParameter("configuration");
        try {
            configuration = name == null ? new Configuration(config)
                    : (Configuration) Class.forName(name).getConstructor(ServletConfig.class).newInstance(config);
        } catch (Exception e) {
            throw new ServletException("Cannot load the configuration " + name, e);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"Init".equals(request.getParameter("command"))) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown command");
            return;
        }
        response.setContentType("text/xml; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.print("<?xml version=\"1.0\" encoding=\"utf-8\"?><Connector><ResourceTypes>");
        for (Map.Entry<String, ResourceType> type : configuration.getTypes().entrySet()) {
            out.print("<ResourceType name=\"" + type.getKey() + "\" allowedExtensions=\""
                    + type.getValue().getAllowedExtensions() + "\"/>");
        }
        out.print("</ResourceTypes></Connector>");
    }
}
