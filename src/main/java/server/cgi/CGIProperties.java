package server.cgi;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The variables of one module request: the request parameters (a multi-valued
 * parameter as a Vector of Strings; for a multipart request the form fields that
 * ForwardRequest stored as request attributes), plus what the modules put. A value
 * put by a module is also set as a request attribute of the same name, because the
 * JSPs and tile controllers read it there.
 */
public class CGIProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private final transient HttpServletRequest request;

    private final transient HttpServletResponse response;

    public CGIProperties(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        if (request == null) {
            return;
        }
        String type = request.getContentType();
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            for (Enumeration<String> e = request.getAttributeNames(); e.hasMoreElements();) {
                String name = e.nextElement();
                Object value = request.getAttribute(name);
                if (value instanceof String) {
                    super.put(name, value);
                }
            }
        }
        for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements();) {
            String name = e.nextElement();
            String[] values = request.getParameterValues(name);
            if (values.length == 1) {
                super.put(name, values[0]);
            } else {
                Vector<String> v = new Vector<String>();
                for (String s : values) {
                    v.add(s);
                }
                super.put(name, v);
            }
        }
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        if (request != null && key instanceof String) {
            request.setAttribute((String) key, value);
        }
        return super.put(key, value);
    }

    /** A non-String value is given as text; of a multi-valued one, the first value. */
    @Override
    public String getProperty(String key) {
        Object value = get(key);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof Vector) {
            Vector<?> v = (Vector<?>) value;
            return v.isEmpty() ? null : String.valueOf(v.get(0));
        }
        return String.valueOf(value);
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }

    public int getIntProperty(String key, int defaultValue) {
        try {
            return Integer.parseInt(getProperty(key).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /** @return all values of a (multi-valued) variable, or null when it is not set. */
    public String[] getMultipartProperty(String key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Vector) {
            Vector<?> v = (Vector<?>) value;
            String[] values = new String[v.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = String.valueOf(v.get(i));
            }
            return values;
        }
        return new String[] { String.valueOf(value) };
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public HttpSession getSession() {
        return request.getSession();
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        return request.getRequestDispatcher(path);
    }

    /** Sets the property, which the templates read, and the request attribute. */
    public void setAttribute(String name, Object value) {
        put(name, value);
    }
}
