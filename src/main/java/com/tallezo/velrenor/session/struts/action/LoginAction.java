/*
 * execute asks the configured security service to authenticate, maps each refused-login exception
 * it catches to a message key and shows the login page again, or on success stamps the last login,
 * stores a new Context and redirects. getTarget picks the redirect and uses up the session's
 * stored target, and isLocal keeps a referrer on this server. Other exceptions from authenticate
 * are not caught and leave execute.
 */
package com.tallezo.velrenor.session.struts.action;

import com.tallezo.velrenor.application.Constants;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.session.ActiveSessions;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.session.auth.AccountDeletedException;
import com.tallezo.velrenor.session.auth.AccountDisabledException;
import com.tallezo.velrenor.session.auth.InvalidCredentialsException;
import com.tallezo.velrenor.session.auth.LDAPRegisterDisabledException;
import com.tallezo.velrenor.session.auth.SecurityServiceFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * /login/login.do: shows the login page, or logs the user in with the parameters login and
 * password. On success the session gets its Context and the browser goes to the page that sent
 * it to the login (session redirect.uri with cid, or the form's referrer), else to the system
 * homepage.
 */
public class LoginAction extends Action
{
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    String login = request.getParameter("login");
    String password = request.getParameter("password");
    // Only when both are missing is this a plain visit; either one alone counts as a login
    // attempt.
    if (login == null && password == null)
    {
      return mapping.findForward("login");
    }

    UserDTO user = null;
    String errorKey = null;
    try
    {
      user = SecurityServiceFactory.service().authenticate(login, password == null ? "" : password);
    }
    catch (InvalidCredentialsException e)
    {
      errorKey = "login.error.invalid";
    }
    catch (AccountDisabledException e)
    {
      errorKey = "login.error.disabled";
    }
    catch (AccountDeletedException e)
    {
      // A deleted account gets the same key as wrong credentials, unlike a disabled one.
      errorKey = "login.error.invalid";
    }
    catch (LDAPRegisterDisabledException e)
    {
      errorKey = "login.error.unregistered";
    }
    if (user == null)
    {
      ActionMessages errors = new ActionMessages();
      // authenticate returning null without throwing also ends here, with the invalid-login
      // message.
      errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(errorKey == null ? "login.error.invalid" : errorKey));
      saveErrors(request, errors);
      return mapping.findForward("login");
    }

    // the usage page counts the users whose last login falls in its days
    user.setLastLogin(new Date());
    ServiceFactory.profileService().updateProfile(user);

    HttpSession session = request.getSession();
    Context previous = Context.getContext(session);
    // A new session has no Context, and the same user logging in again keeps the session.
    if (previous != null && previous.getUser().getId() != user.getId())
    {
      // another user logs in from this browser: start a fresh session
      String redirectUri = (String) session.getAttribute(Constants.REDIRECT_URI);
      // The stored target and cid are read before logoutUser and copied into the new session so
      // getTarget still finds them.
      Object cid = session.getAttribute("cid");
      ActiveSessions.logoutUser(session);
      session = request.getSession(true);
      session.setAttribute(Constants.REDIRECT_URI, redirectUri);
      session.setAttribute("cid", cid);
    }
    // Replaced even for the same user, so the Context is built from the profile just updated.
    Context.setContext(session, new Context(user, request));

    String target = getTarget(request, session);
    // Paths starting with "/" get the context path; a full URL from the referrer is sent as it is.
    response.sendRedirect(target.startsWith("/") ? request.getContextPath() + target : target);
    return null;
  }

  /**
   * Both attributes are removed on every call, so a stored target is used once. Example:
   * "/app/classmanager/Roster.do" with context path "/app" and cid 42 gives
   * "/classmanager/Roster.do?cid=42", which execute prefixes back to
   * "/app/classmanager/Roster.do?cid=42".
   */
  private static String getTarget(HttpServletRequest request, HttpSession session)
  {
    String target = (String) session.getAttribute(Constants.REDIRECT_URI);
    Object cid = session.getAttribute("cid");
    session.removeAttribute(Constants.REDIRECT_URI);
    session.removeAttribute("cid");
    if (target != null && target.length() > 0)
    {
      if (target.startsWith(request.getContextPath()))
      {
        target = target.substring(request.getContextPath().length());
      }
      if (cid != null && String.valueOf(cid).length() > 0)
      {
        target = target + "?cid=" + cid;
      }
      return target;
    }
    String referrer = request.getParameter("referrer");
    // Referrers to the login pages or to logout are skipped, so a login never redirects back to
    // itself or to a logout.
    if (referrer != null && referrer.length() > 0 && !referrer.contains("/login/") && !referrer.contains("logout.do") && isLocal(request, referrer))
    {
      return referrer;
    }
    return "/Homepage.do";
  }

  private static boolean isLocal(HttpServletRequest request, String target)
  {
    if (target.startsWith("/"))
    {
      // "//host" and "/\host" begin with a slash but browsers read them as another host, so they
      // are refused.
      return !target.startsWith("//") && !target.startsWith("/\\");
    }
    try
    {
      URI uri = new URI(target);
      if (uri.getScheme() == null)
      {
        // A relative reference such as "page.do" has no scheme and no authority, so it stays on
        // this server.
        return uri.getHost() == null && uri.getRawAuthority() == null;
      }
      // An absolute URL counts only with http or https and a host equal to the request's server
      // name or the gateway URL's host.
      return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
          && uri.getHost() != null && (uri.getHost().equalsIgnoreCase(request.getServerName())
              || GatewayService.getServerURL() != null && uri.getHost().equalsIgnoreCase(GatewayService.getServerURL().getHost()));
    }
    catch (URISyntaxException e)
    {
      // An unparsable referrer is not local, so the homepage is used.
      return false;
    }
  }
}
