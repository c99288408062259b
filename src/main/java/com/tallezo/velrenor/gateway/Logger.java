package com.tallezo.velrenor.gateway;

import java.io.File;

import javax.servlet.ServletConfig;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

/**
 * Sets up the logging of the gateway when its servlet starts: the file named by the servlet's
 * init parameter "log4j" (relative to the web application), else WEB-INF/log4j.properties,
 * else log4j's console defaults when nothing configured it yet.
 */
public class Logger {

    public static void init(ServletConfig config) {
        String name = config.getInitParameter("log4j");
        String path = config.getServletContext().getRealPath(name != null ? name : "/WEB-INF/log4j.properties");
        if (path != null && new File(path).isFile()) {
            PropertyConfigurator.configure(path);
        } else if (!LogManager.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
        }
    }
}
