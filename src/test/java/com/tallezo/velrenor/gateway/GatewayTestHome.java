/*
 * Prepares a temporary gateway home copied from src/main/gatewayHome, with an empty web
 * application folder inside it, and starts the gateway on it at most once per class loader. The
 * servlet config and context are dynamic proxies. The context answers getRealPath against that
 * webapp folder, and the config hands out the context and an empty list of init parameters. Every
 * other call on either proxy returns null. The system configuration is reloaded with
 * gatewayHomePath and MaplePath before startGateway receives the config.
 */
package com.tallezo.velrenor.gateway;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.persistence.session.TestDatabase;
import com.tallezo.velrenor.pm.dto.SystemPropertyDTO;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;

/**
 * Test helper: prepares a gateway home as the start does (a copy of src/main/gatewayHome named by
 * the system property gatewayHomePath, MaplePath on the CAS engine stand-in stubs/cas-engine.sh,
 * a web application folder of its own for WEB-INF) and starts the gateway on it.
 */
public class GatewayTestHome {

    /**
     * Stays null until prepare has run, so it also marks whether the home was prepared.
     */
    private static ServletConfig config;

    private static void prepare() throws Exception {
        // A second call keeps the home already made rather than copying a new temporary one.
        if (config != null)
            return;
        TestDatabase.use();
        File dir = Files.createTempDirectory("gatewayHome").toFile();
        FileUtils.copyDirectory(new File("src/main/gatewayHome"), dir);
        final File webapp = new File(dir, "webapp");
        new File(webapp, "WEB-INF/modules").mkdirs();
        SystemPropertyDTO p = new SystemPropertyDTO();
        p.setKey("gatewayHomePath");
        p.setValue(dir.getPath());
        final ServletContext context = (ServletContext) proxy(ServletContext.class, new InvocationHandler() {
            public Object invoke(Object o, Method m, Object[] args) {
                // getRealPath resolves its argument under the webapp folder, so "/WEB-INF/modules"
                // gives <home>/webapp/WEB-INF/modules.
                return m.getName().equals("getRealPath") ? new File(webapp, (String) args[0]).getPath() : null;
            }
        });
        config = (ServletConfig) proxy(ServletConfig.class, new InvocationHandler() {
            public Object invoke(Object o, Method m, Object[] args) {
                if (m.getName().equals("getServletContext"))
                    return context;
                // An empty enumeration lets code that iterates the init parameter names find none
                // instead of getting null.
                return m.getName().equals("getInitParameterNames") ? Collections.enumeration(Collections.emptyList()) : null;
            }
        });
        new File(webapp, "WEB-INF/classes/com/tallezo/velrenor/application").mkdirs();
        SystemPropertyDTO maple = new SystemPropertyDTO();
        maple.setKey("MaplePath");
        maple.setValue(new File("stubs/cas-engine.sh").getAbsolutePath());
        // Both properties are passed in one reload, so gatewayHomePath and MaplePath are in place
        // together before the gateway starts.
        VelreNorSystemConfiguration.reload(Arrays.asList(p, maple));
    }

    /** Starts the gateway once, as ForwardRequest.init does. */
    public static synchronized void start() throws Exception {
        // Being synchronized together with this check means that concurrent or repeated callers
        // start the gateway only once.
        if (!GatewayService.isStarted()) {
            prepare();
            GatewayService.startGateway(config);
        }
    }

    private static Object proxy(Class<?> type, InvocationHandler h) {
        return Proxy.newProxyInstance(GatewayTestHome.class.getClassLoader(), new Class<?>[] {type}, h);
    }
}
