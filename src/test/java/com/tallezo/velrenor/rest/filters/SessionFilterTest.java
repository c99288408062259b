/*
 * Drives the two REST filters over a hand-made request and reads back what they leave in the
 * session. Dynamic proxies stand in for the servlet session, request, response and filter config,
 * and the session and request keep their attributes in maps the tests can fill and inspect
 * directly. Session attributes outlive each filter run within one test, while request attributes
 * are cleared before every run, so a test can stage a Context or flags and then pass the same
 * session through again. refusal turns a rejected request into its HTTP status, and
 * getAuthorizedAuthorUid is checked after each kind of authorization.
 */
package com.tallezo.velrenor.rest.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.gateway.GatewayTestHome;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.rest.resources.RestResource;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.utilities.web.filter.UTF8Filter;
import com.tallezo.velrenor.ws.util.WsUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.WebApplicationException;

import org.junit.Before;
import org.junit.Test;

/**
 * The ways a REST request is authorized, each as the filters run it: none, the web session's
 * Context, an author token, and a web service signature (Base64 MD5 of timestamp + WS_PASSWORD).
 */
public class SessionFilterTest {

    /**
     * Backs the session proxy; JUnit makes a new test instance for each test, so each test starts
     * with an empty session.
     */
    private final Map<String, Object> sessionAttributes = new HashMap<String, Object>();
    private final Map<String, Object> requestAttributes = new HashMap<String, Object>();
    /**
     * Query parameters that getParameter returns from the request proxy; a name that was not put
     * here gives null.
     */
    private final Map<String, String> parameters = new HashMap<String, String>();
    private HttpServletRequest request;

    @Before
    public void setUp() throws Exception {
        GatewayTestHome.start();
        // The session's attributes live in sessionAttributes, and its id is always "test-session".
        final HttpSession session = (HttpSession) proxy(HttpSession.class, new InvocationHandler() {
            public Object invoke(Object o, Method m, Object[] args) {
                return access(m, args, sessionAttributes, "test-session");
            }
        });
        // Answers the request methods the filters read with fixed values, and passes everything
        // else, attribute access included, to access with no id.
        request = (HttpServletRequest) proxy(HttpServletRequest.class, new InvocationHandler() {
            public Object invoke(Object o, Method m, Object[] args) {
                String name = m.getName();
                if (name.equals("getSession")) {
                    return session;
                } else if (name.equals("getParameter")) {
                    return parameters.get(args[0]);
                } else if (name.equals("getMethod")) {
                    return "GET";
                } else if (name.equals("getLocale")) {
                    return Locale.ENGLISH;
                } else if (name.equals("getLocales")) {
                    return Collections.enumeration(Collections.singleton(Locale.ENGLISH));
                } else if (name.equals("getRequestURL")) {
                    return new StringBuffer("http://127.0.0.1/velrenor/rest/groups");
                }
                return access(m, args, requestAttributes, null);
            }
        });
    }

    /**
     * Answers a proxied call as a map-backed attribute store: get, set and remove go to the map,
     * getId returns id, and other methods get a default. Methods returning boolean, int or long
     * must get false, 0 or 0L, because a proxy whose handler returns null for a primitive return
     * type throws NullPointerException; everything else, void included, gets null.
     */
    private static Object access(Method m, Object[] args, Map<String, Object> attributes, String id) {
        String name = m.getName();
        if (name.equals("getAttribute")) {
            return attributes.get(args[0]);
        } else if (name.equals("setAttribute")) {
            attributes.put((String) args[0], args[1]);
        } else if (name.equals("removeAttribute")) {
            attributes.remove(args[0]);
        } else if (name.equals("getAttributeNames")) {
            // Enumerates a copy of the keys, so a caller can set or remove attributes while
            // walking the names without a ConcurrentModificationException.
            return Collections.enumeration(new HashMap<String, Object>(attributes).keySet());
        } else if (name.equals("getId")) {
            return id;
        } else if (m.getReturnType() == boolean.class) {
            return false;
        } else if (m.getReturnType() == int.class || m.getReturnType() == long.class) {
            // The casts stop the conditional from promoting both branches to long; without them an
            // int method would get a Long, and the proxy would fail to cast it to Integer.
            return m.getReturnType() == int.class ? (Object) 0 : (Object) 0L;
        }
        return null;
    }

    private static Object proxy(Class<?> type, InvocationHandler h) {
        // Uses the test's class loader, so the proxy class can see the servlet interfaces loaded
        // with the test.
        return Proxy.newProxyInstance(SessionFilterTest.class.getClassLoader(), new Class<?>[] {type}, h);
    }

    /** Runs the request through UTF8Filter and SessionFilter, as web.xml chains them on /rest/*. */
    private void filter() throws Exception {
        // Each run starts with an empty request, as a fresh HTTP request would, while the session
        // attributes stay.
        requestAttributes.clear();
        HttpServletResponse response = (HttpServletResponse) proxy(HttpServletResponse.class, new InvocationHandler() {
            public Object invoke(Object o, Method m, Object[] args) {
                // A new map for each call, so the response keeps nothing it is given and only
                // yields defaults.
                return access(m, args, new HashMap<String, Object>(), null);
            }
        });
        UTF8Filter utf8 = new UTF8Filter();
        utf8.init((FilterConfig) proxy(FilterConfig.class, new InvocationHandler() {
            public Object invoke(Object o, Method m, Object[] args) {
                // The config's servlet context is another proxy on this same handler, so its calls
                // get null back.
                return m.getName().equals("getServletContext") ? proxy(ServletContext.class, this) : null;
            }
        }));
        utf8.doFilter(request, response, new FilterChain() {
            public void doFilter(ServletRequest req, ServletResponse resp) throws java.io.IOException, ServletException {
                // SessionFilter receives the request as UTF8Filter passes it on.
                new SessionFilter().doFilter(req, resp, new FilterChain() {
                    // The end of the chain does nothing; only the filters' effect on the session
                    // is under test.
                    public void doFilter(ServletRequest r, ServletResponse s) {
                    }
                });
            }
        });
    }

    /**
     * Runs the filters and returns the HTTP status of the WebApplicationException the request was
     * rejected with, found as the root cause of the ServletException; 0 means the request got
     * through.
     */
    private int refusal() throws Exception {
        try {
            filter();
        } catch (ServletException e) {
            return ((WebApplicationException) e.getRootCause()).getResponse().getStatus();
        }
        return 0;
    }

    /**
     * A Context for a user with id 1, system role id 2 and the given author uid, tied to the test
     * request; putting it in the session stands for a logged-in web user.
     */
    private Context context(UUID author) {
        UserDTO user = new UserDTO();
        user.setId(1);
        user.setSystemRoleId(2L);
        user.setAuthorUid(author);
        return new Context(user, request);
    }

    @Test
    public void withoutSessionOrCredentialsNothingIsAuthorized() throws Exception {
        filter();
        // The filter records the outcome as an explicit FALSE rather than leaving the flag unset.
        assertEquals(Boolean.FALSE, sessionAttributes.get("rest_authorized"));
        assertNull(RestResource.getAuthorizedAuthorUid(request));
        // The flag alone is not enough: the author uid needs a Context in the session.
        sessionAttributes.put("rest_authorized", Boolean.TRUE);
        assertNull("a flag without a Context", RestResource.getAuthorizedAuthorUid(request));
    }

    @Test
    public void theSessionContextAuthorizesItsUserAsAuthor() throws Exception {
        UUID author = UUID.randomUUID();
        Context.setContext(request.getSession(), context(author));
        filter();
        assertEquals(Boolean.TRUE, sessionAttributes.get("rest_authorized"));
        // The kind of authorization is recorded next to the flag.
        assertEquals("context", sessionAttributes.get("rest_authorization"));
        assertEquals(author, RestResource.getAuthorizedAuthorUid(request));
    }

    @Test
    public void aTokenAuthorizesTheAuthorItNamesAndOnlyFromAKnownInstance() throws Exception {
        UUID author = UUID.randomUUID();
        parameters.put("token", "some-token");
        parameters.put("authorUid", author.toString());
        parameters.put("instance", UUID.randomUUID().toString());
        // The instance uid is random, so it matches no known instance and the token is refused
        // with 401.
        assertEquals(401, refusal());
        // Stages by hand the session that a successful token check would leave, with a Context for
        // a different author, to show that under token authorization the author comes from the
        // authorUid parameter and not from the Context.
        Context.setContext(request.getSession(), context(UUID.randomUUID()));
        sessionAttributes.put("rest_authorized", Boolean.TRUE);
        sessionAttributes.put("rest_authorization", "token");
        assertEquals(author, RestResource.getAuthorizedAuthorUid(request));
    }

    @Test
    public void aMalformedAuthorUidOrTimestampIsRefusedAsSuch() throws Exception {
        parameters.put("token", "some-token");
        parameters.put("authorUid", "not-a-uid");
        parameters.put("instance", UUID.randomUUID().toString());
        // A token whose authorUid is not a UUID gives 400 rather than 401.
        assertEquals(400, refusal());
        parameters.clear();
        parameters.put("signature", "some-signature");
        parameters.put("timestamp", "yesterday");
        // A timestamp that is not a number gives 401 rather than 400.
        assertEquals(401, refusal());
    }

    @Test
    public void onlyAFreshAndRightSignatureIsAccepted() throws Exception {
        long now = System.currentTimeMillis();
        parameters.put("timestamp", String.valueOf(now));
        parameters.put("signature", "not-the-signature");
        assertEquals(401, refusal());
        // One hour back, 3600 * 1000 = 3 600 000 ms, is too old even with a correct signature.
        long old = now - 3600 * 1000L;
        parameters.put("timestamp", String.valueOf(old));
        parameters.put("signature", WsUtils.getSignature(String.valueOf(old)));
        assertEquals(401, refusal());
        parameters.put("timestamp", String.valueOf(now));
        parameters.put("signature", WsUtils.getSignature(String.valueOf(now)));
        // A fresh timestamp with its own signature passes, and the filter leaves a Context in the
        // session.
        filter();
        assertEquals("signature", sessionAttributes.get("rest_authorization"));
        assertTrue(Context.getContext(request.getSession()) != null);
    }
}
