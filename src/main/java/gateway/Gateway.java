package gateway;

import com.tallezo.velrenor.gateway.ForwardRequest;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.session.Context;

import gateway.response.Response;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;

import server.cgi.ExitCgiSignal;
import server.cgi.JavaCGI;

/**
 * Base of the modules reached as /modules/&lt;package.Class&gt;. The handler binds an
 * instance to the request, then calls init() and run(). A module hands the request on
 * to another with run(Class).
 */
public class Gateway extends JavaCGI {

    /**
     * What a student is allowed to do with an assignment; the constant's name is the
     * value of the modeRequested parameter and its message key.
     */
    public enum AUTHORIZATION_TYPE {
        ALLOW_UNSET, ALLOW_NOTHING, ALLOW_NEW_TEST, ALLOW_RE_ENTRY, ALLOW_GRADING, ALLOW_START_AND_GRADE, ALLOW_RE_ENTRY_AND_GRADE;

        /** The number stored for the permission (its position). */
        public int getOrdinal() {
            return ordinal();
        }
    }

    /** The assignment (assignment class id) of the request, -1 when none is given. */
    protected long testId = -1;

    protected String testName;

    public Gateway() {
        super();
    }

    public void init() {
        try {
            testId = Long.parseLong(cgi.getProperty("testId", "-1").trim());
        } catch (NumberFormatException e) {
            testId = -1;
        }
        testName = cgi.getProperty("testName");
    }

    public void run() {
    }

    /** Goes on with the same request in another module. */
    protected void run(Class<?> module) {
        Gateway next;
        try {
            next = (Gateway) module.newInstance();
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("Cannot run module " + module.getName(), e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot run module " + module.getName(), e);
        }
        handOver(next);
        next.init();
        next.run();
    }

    /** Shows message on the error page; the request ends here. */
    protected void die(String message) {
        JavaCGI.die(getHttpServletRequest(), getHttpServletResponse(), message, "/errorhandler.do");
        throw new ExitCgiSignal();
    }

    /** The class named by the className parameter, else the class of the session's context. */
    public ClassConf getClassConf() {
        String className = cgi.getProperty("className");
        ClassConf cc = className == null ? null : SystemConf.getClassConf(className);
        if (cc == null && getContext() != null) {
            cc = SystemConf.getClassConf(getContext().getClassDTO());
        }
        return cc;
    }

    public String getClassName() {
        ClassConf cc = getClassConf();
        return cc == null ? cgi.getProperty("className") : cc.getClassName();
    }

    public Context getContext() {
        return Context.getContext(getSession());
    }

    public UserDTO getUser() {
        Context context = getContext();
        return context == null ? null : context.getUser();
    }

    public HttpSession getSession() {
        return cgi.getSession();
    }

    public HttpServletRequest getHttpServletRequest() {
        return cgi.getRequest();
    }

    public HttpServletResponse getHttpServletResponse() {
        return cgi.getResponse();
    }

    public URL getServerURL() {
        return GatewayService.getServerURL();
    }

    protected InetAddress getRemote() {
        try {
            return InetAddress.getByName(getHttpServletRequest().getRemoteAddr());
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** The answer posted for question k; null when it is empty. */
    protected Response getResponse(int k) {
        return getResponse(k, false);
    }

    /** The answer posted for question k; with keepEmpty an empty answer is returned too. */
    protected Response getResponse(int k, boolean keepEmpty) {
        Response r = com.tallezo.velrenor.gateway.Gateway.getResponse(getHttpServletRequest(), k);
        return (r == null || keepEmpty || !r.isEmpty()) ? r : null;
    }

    /** Sends a user without the privilege in this class to the authorization error page. */
    protected void verifyAuthorization(ClassPrivilege privilege) {
        Context context = getContext();
        if (context == null || !context.isAuthorized(privilege)) {
            ForwardRequest.doError(getHttpServletRequest(), getHttpServletResponse());
            throw new ExitCgiSignal();
        }
    }

    /** Replaces HTML entities by the characters they stand for. */
    public static String convertEntities(String s) {
        return s == null ? null : StringEscapeUtils.unescapeHtml(s);
    }
}
