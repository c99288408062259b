/*
 * Stands in for a servlet request through a dynamic proxy. Its handler answers parameter and
 * attribute calls from two public maps and records the path given to getRequestDispatcher. The
 * dispatcher it returns does nothing. Tests fill params and attributes before calling proxy() and
 * read attributes and dispatchedTo afterwards; a subclass may override invoke for one method and
 * pass the rest on.
 */
package server.cgi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A request with parameters and attributes that records the path it dispatches to;
 * response() is a response that is never committed.
 */
public class FakeRequest implements InvocationHandler {

    /**
     * Each name maps to all its values; getParameterValues returns the array and getParameter its
     * first element.
     */
    public final Map<String, String[]> params = new HashMap<String, String[]>();

    public final Map<String, Object> attributes = new HashMap<String, Object>();

    public String dispatchedTo;

    public HttpServletRequest proxy() {
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, this);
    }

    public static HttpServletResponse response() {
        return (HttpServletResponse) Proxy.newProxyInstance(FakeRequest.class.getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, new InvocationHandler() {
                public Object invoke(Object p, Method method, Object[] args) {
                    // A proxy cannot unbox null into a primitive, so boolean methods answer false
                    // and every other method null.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }
            });
    }

    public Object invoke(Object proxy, Method m, Object[] a) {
        String n = m.getName();
        if (n.equals("getParameterNames")) {
            return Collections.enumeration(params.keySet());
        } else if (n.equals("getParameterValues")) {
            return params.get(a[0]);
        } else if (n.equals("getParameter")) {
            return params.containsKey(a[0]) ? params.get(a[0])[0] : null;
        } else if (n.equals("getAttributeNames")) {
            return Collections.enumeration(attributes.keySet());
        } else if (n.equals("getAttribute")) {
            return attributes.get(a[0]);
        } else if (n.equals("setAttribute")) {
            attributes.put((String) a[0], a[1]);
        } else if (n.equals("getRequestDispatcher")) {
            // Only the latest dispatch path is kept; forward and include on the returned
            // dispatcher do nothing and return null.
            dispatchedTo = (String) a[0];
            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { RequestDispatcher.class },
                new InvocationHandler() {
                    public Object invoke(Object p, Method method, Object[] args) {
                        return null;
                    }
                });
        }
        // Unhandled String getters answer "" rather than null, but a missing parameter stays null;
        // setAttribute and every other call return null.
        return m.getReturnType() == String.class && !n.startsWith("getParameter") ? "" : null;
    }
}
