/*
 * Struts request processor that puts a session Context in front of every request other than
 * scripts.do and styles.do before Tiles handles it. process runs first: it may forward a bare
 * Homepage visit to the remembered class homepage, clears page-specific session data, shows a
 * class-deleted error, and sends unvalidated users to their profile editor before calling the
 * Tiles pipeline. processRoles, reached from that pipeline, ties the session to the session id
 * stored for the user, creates an anonymous user when allowed, tracks the current module and lets
 * the Context decide whether the requested class id is permitted.
 */
package com.tallezo.velrenor.struts.controller;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.gateway.ForwardRequest;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.gateway.Redirect;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.session.ActiveSessions;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.session.SessionManager;
import com.tallezo.velrenor.session.auth.SecurityService;
import com.tallezo.velrenor.session.auth.SecurityServiceFactory;
import com.tallezo.velrenor.session.auth.utilities.password.IPasswordUtils;
import com.tallezo.velrenor.session.auth.utilities.password.PasswordUtilsFactory;

import gateway.ClassConf;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.tiles.TilesRequestProcessor;
import org.apache.struts.util.ModuleUtils;

public class StandardRequestProcessor extends TilesRequestProcessor {
	/**
	 * Paths an unvalidated user may still reach; they are matched with find(), so each pattern may
	 * occur anywhere in the servlet path.
	 */
	private static final Pattern[] userprofile_url = {
            Pattern.compile("/useradmin/EditMyProfile.do"),
            Pattern.compile("/useradmin/EditMyProfileSave.do"),
            Pattern.compile("/useradmin/SimpleEditMyProfile.do"),
            Pattern.compile("/useradmin/SimpleEditMyProfileSave.do"),
            Pattern.compile("/logout.do")
    };

	@Override
	protected boolean processRoles(HttpServletRequest request,
			HttpServletResponse response, ActionMapping mapping)
			throws IOException, ServletException {
        // Script and style requests skip every check and fall through to return true.
        String uri = request.getRequestURI();

        if(!uri.contains("scripts.do") && !uri.contains("styles.do")) {
			String login = null;
			String password = null;
			// Submitted login and password are handed to the login forward, so a posted form logs
			// in directly.
			login = request.getParameter("login");
			password = request.getParameter("password");

			HttpSession session = request.getSession(false);
			Context context = Context.getContext(session);
			if (context != null) {
				IProfileServiceProvider service = ServiceFactory.profileService();
				try {
					// The session id stored by the profile service for this user is compared with
					// the current one to detect a login from another session.
					String oldSessionId = service.getSessionIdById(context.getUser().getId());

					// Cuts the id at its first non-word character, e.g. "ABC123.node1" becomes
					// "ABC123".
					String newSessionId = session.getId().replaceAll("[^\\w].*", "");

					// Logs out and sends to login when no id is stored or the stored id does not
					// start with the trimmed current id; e.g. stored "ABC123.node1" against
					// current "ABC123.node1" trims to "ABC123", which is a prefix, so it passes.
					if (oldSessionId == null || ((oldSessionId != null && (oldSessionId.length() < newSessionId.length() || !newSessionId.equals(oldSessionId.substring(0,newSessionId.length())))))) {
						ActiveSessions.logoutUser(session);
						doLogin(request, response, login, password);
						return false;
					} else if (!session.getId().equals(oldSessionId)) {
						// the session ids differ only after their common prefix;
						// store the context again under the current session
						Context.setContext(session, context);
					}
				} catch (ServiceProviderException e) {
					// A failure to read the stored id also sends the user to login, and false
					// stops the action from running.
					e.printStackTrace();
					doLogin(request, response, login, password);
					return false;
				}

			} else {
				// Remembers the class homepage URI and its cid so the login page can return there.
				if (uri.contains("ClassHomepage.do")) {
					session.setAttribute("redirect.uri", uri);

					String cid = request.getParameter("cid");
					session.setAttribute("cid", cid);
				}

				// Without a context, supplied credentials log in; otherwise anonymous access is
				// tried only when the configuration allows an anonymous homepage.
				if (login != null && password != null) {
					ForwardRequest.doLogin(request, response, login, password);
					return false;
				} else {
					if (!VelreNorSystemConfiguration.isALLOW_ANONYMOUS_HOMEPAGE()) {
						ForwardRequest.doLogin(request, response);
						return false;
					}
					context = createAnonymousContext(request, response);
					if (context == null) {
						ForwardRequest.doError(request, response);
						return false;
					}
				}
			}

			// Module name without its leading slash, e.g. "/useradmin" becomes "useradmin".
			String module = ModuleUtils.getInstance().getModuleName(request,
					request.getSession().getServletContext());
			if (module.startsWith("/"))
				module = module.substring(1);

			String prev_module = context.getModule();
			// Interned strings compare by content here; moving into useradmin or classadmin from
			// another module resets the stored class id to -1.
			if (prev_module != null && prev_module.intern() != module.intern()) {
				if (module.equals("useradmin") || module.equals("classadmin"))
					context.setCid(-1);
			}

			context.setModule(module);
			// The context decides whether this class id is allowed; if not, the error page is
			// forwarded and the action does not run.
			long cid = getCid(request, context);

			if (context.isAuthorized(cid)) 
				return true;
			
			ForwardRequest.doError(request, response);
			return false;
		}
		return true;

	}
	
	/**
	 * Uses credential login only when both parameters are present, else the plain login forward.
	 */
	private void doLogin(HttpServletRequest request, HttpServletResponse response, String login, String password) {
		if (login != null && password != null) {
			ForwardRequest.doLogin(request, response, login, password);
		} else {
			ForwardRequest.doLogin(request, response);
		}
	}

	/**
	 * Tries the security service's authentication of the request first; if it throws or finds no
	 * user, a fresh anonymous profile is made. The context is stored under session attribute
	 * "context"; null means both attempts failed.
	 */
	private Context createAnonymousContext(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession();
        UserDTO user;

        SecurityService securityServiceProvider = SecurityServiceFactory.service();
        try {
            user = securityServiceProvider.authenticate(request);
        } catch (Exception e) {
            e.printStackTrace();
            user = null;
        }
        
        if (user == null) {
        	user = createAnonymousUser(request, response);      	
        }

        if (user == null)
            return null;

        Context context = new Context(user, request);
        session.setAttribute("context", context);

        return context;
	}
	
	/**
	 * Builds a validated profile whose uid, student id and email local part are one random UUID,
	 * with the configured anonymous role and the current time as last login; null is returned if
	 * saving fails, and cookies are set only after a successful save.
	 */
	private UserDTO createAnonymousUser(HttpServletRequest request, HttpServletResponse response) {
		UserDTO userDTO = new UserDTO();
		userDTO.setUid(UUID.randomUUID().toString());
		userDTO.setStudentID(userDTO.getUid());
		userDTO.setGivenName("Anonymous");
		userDTO.setSn("User");
		userDTO.setCn("Anonymous User");
		userDTO.setEmail(userDTO.getUid() + "@anonymous.com");
		userDTO.setSystemRoleId(VelreNorSystemConfiguration.getANONYMOUS_ROLE());
		userDTO.setValidated(true);
		userDTO.setLastLogin(new Date());

		IProfileServiceProvider profileServiceProvider = ServiceFactory.profileService();
		try {
			profileServiceProvider.createProfile(userDTO);
		} catch (ServiceProviderException e) {
			e.printStackTrace();
			return null;
		}
		
		setLoginTokenCookies(userDTO, response);
		
		return userDTO;
	}

	private void setLoginTokenCookies(UserDTO user, HttpServletResponse response) {
        setCookie("uid",	user.getUid(),	7, response);
        IPasswordUtils passwordUtils = PasswordUtilsFactory.password();
        // The token combines the user's id, creation time and password through the configured
        // password utilities; both cookies last 7 days.
        String token = passwordUtils.encryptToken(user.getId(), user.getCreated(), user.getUserPassword());
        setCookie("token", token, 7, response);
    }

    /**
     * Set expiry in days
     */
    private static void setCookie(String key, String value, int expiry, HttpServletResponse response) {
		// For 7 days this gives 7 * 60 * 60 * 24 = 604800 seconds.
		int numSeconds = expiry * 60 * 60 * 24; // cookie/maxage needs seconds
		String path = "/";

		Cookie cookie = new Cookie(key, value);
		cookie.setSecure(false);
		cookie.setMaxAge(numSeconds);
		// Path "/" sends the cookie with every request to this host.
		cookie.setPath(path);
		response.addCookie(cookie);
	}
	
	/**
	 * A non-blank request cid wins over the context's, an unparsable one gives -1, and any path
	 * containing /Homepage.do forces -1, meaning no class; e.g. cid "12" gives 12, "x" gives -1.
	 */
	private long getCid(HttpServletRequest request, Context context) {
		long cid;
		// get the cid
		if (request.getParameter("cid") != null && request.getParameter("cid").trim().length() != 0) {
			try {
				cid = Integer.parseInt(request.getParameter("cid"));
			} catch (NumberFormatException ex) {
				cid = -1;
			}
		}
		else
			cid = context.getCid();

		String path = request.getServletPath();
		if (path.contains("/Homepage.do"))
			cid = -1;
		return cid;
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

        // if the session doesn't exist don't create one
        HttpSession session = SessionManager.getSession(request, response, false);

		// A direct Homepage visit (no referer, URI exactly the context path plus "/Homepage.do")
		// with a class selected is forwarded to that class's homepage; e.g. context path "/app",
		// URI "/app/Homepage.do" and cid 5 forward to modules/ClassHomepage.do?cid=5.
		if(session != null && Context.getContext(session) != null && Context.getContext(session).getCid() > 0
				&& request.getHeader("referer") == null
				&& request.getRequestURI().equals(request.getContextPath() + "/Homepage.do")) {
			
			request.getRequestDispatcher("modules/ClassHomepage.do?cid=" +
					String.valueOf(Context.getContext(session).getCid())).forward(request, response);
			return;
		}

		// Runs before the context check, and its request.getSession() creates a session if none
		// exists; the local session variable still holds the earlier lookup.
		cleanUpSession(request);

		// When SessionManager classifies the request as BB or Vista and an error.msg attribute is
		// present, that message is shown on the error page instead of running the action.
		if ((SessionManager.isBBRequest(request) || SessionManager.isVistaRequest(request)) && 
				request.getAttribute("error.msg") != null) {
			request.setAttribute("errorMessage", request.getAttribute("error.msg"));
            request.getRequestDispatcher("/errorMessage.jsp").forward(request, response);
			return;
		}

		Context context = null;
		// With no session or context, Tiles processing runs and processRoles handles login or
		// anonymous access.
		if (session == null || (context = Context.getContext(session)) == null) {
			super.process(request, response);
			return;
		}

		long cid = getCid(request, context);

        String modulesPath = (String) request.getAttribute("TA.resource");

		// A positive class id with no class configuration is reported as a deleted class; test or
		// assignment requests get a close-window page, others a link back to the system homepage.
		if (cid > 0) {
        	ClassConf classConf = SystemConf.getClassConf(cid);

            if (classConf == null) {
            	if (modulesPath != null && modulesPath.contains("test.Test") || "true".equals(request.getParameter("inAssignment"))) {
            		request.setAttribute("errorMessage", "Maple T.A. class you are working with, has been deleted by another user. Please close this window, return to System Homepage and start from there.");
                	request.setAttribute("errorScript", "window.close()");
                    request.setAttribute("errorLabel", "Close this window.");
                    request.getRequestDispatcher("/errorMessage.jsp").forward(request, response);
            		return;
            	}
            	
                request.setAttribute("errorMessage", "Maple T.A. class you are working with, has been deleted by another user. Please return to System Homepage and start from there.");
                request.setAttribute("errorLink", GatewayService.getServerURL() + "Homepage.do");
                request.setAttribute("errorLabel", "Return to System Homepage.");
                request.getRequestDispatcher("/errorMessage.jsp").forward(request, response);
                return;
            }
		}

		String path = request.getServletPath();
		boolean doEdit_Profile = false;

		// allow user stay in his/her profile until he gets validated
		if (!context.getUser().isValidated()) {
			doEdit_Profile = true;
			// Any allowed path clears the flag, so the user stays on the profile pages.
			for (Pattern uri_pattern : userprofile_url) {
				Matcher uri_match = uri_pattern.matcher(path);
				if (uri_match.find()) {
					doEdit_Profile = false;
					break;
				}
			}
		}

		if (doEdit_Profile) {
            // Sends the user to edit their own profile, with redirectURI "systemHome" stored in
            // the session.
            Redirect redirect = new Redirect();
            redirect.setLocation(GatewayService.getServerURL() +
                    "useradmin/EditMyProfile.do");
            redirect.setValue("id", Long.toString(context.getUser().getId()));
            redirect.setValue("mode", "edit");
			request.getSession().setAttribute("redirectURI", "systemHome");

			try {
				// check if the class id was in original request
				long cid1;
				// The class id, from the request or else the context, is kept in the session as
				// clsId unless it is -1; the catch below skips a cid that Long.parseLong rejects.
				if (request.getParameter("cid") != null && request.getParameter("cid").trim().length() != 0) {
					cid1 = Long.parseLong(request.getParameter("cid"));
				}
				else
					cid1 = context.getCid();

				if (cid1 != -1)
					request.getSession().setAttribute("clsId", cid1);
			} catch (Exception e) {
				// an unparsable cid is ignored
			}

			redirect.doForward(request, response);
			return;
		}
        
        super.process(request, response);
    }
	
	private void cleanUpSession(HttpServletRequest request) {
		HttpSession session = request.getSession();
		String path = request.getServletPath();

		// Static resources keep all session data.
		if (path.contains("styles.do") || path.contains("scripts.do"))
			return;

		// question.pager survives only on qbeditor, modules or DisplayQuestion paths, and a
		// ClassHomepage path always clears it.
		if ( (!path.contains("qbeditor") && !path.contains("modules") && !path.contains("DisplayQuestion")) || path.contains("ClassHomepage") )
			session.removeAttribute("question.pager");

		// Navigation with a Referer outside gradebook and DisplayQuestion drops the cached
		// snapshot and grade and question tables.
		if ( request.getHeader("Referer") != null && !path.contains("gradebook") && !path.contains("DisplayQuestion") ) {
			session.removeAttribute("snapshot");
			session.removeAttribute("gradesTable");
			session.removeAttribute("snapshot_edit");
			session.removeAttribute("questionTable");
		}

	}

}
