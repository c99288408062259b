package com.tallezo.velrenor.utilities.web.filter;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.session.Session;
import com.tallezo.velrenor.session.SessionManager;
import com.tallezo.velrenor.utilities.web.DefaultWebContext;
import com.tallezo.velrenor.utilities.web.filter.bean.ExternalAccessDetails;
import com.tallezo.velrenor.utilities.web.filter.bean.MTALocales;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Sets up UTF-8 filtering for rewrites for the entire app
 */
public class UTF8Filter implements Filter {

	// FILTER STATIC VARS
	public static final String LISTENER_OFF = "listenerOff";

	// FILTER VARS
	// single point to store locale selections
	public static final String MTA_LOCALE = "MTA_LOCALE";
	private static ThreadLocal<MTALocales> threadLocalLocales = new ThreadLocal<MTALocales>();
	private static ThreadLocal<ExternalAccessDetails> threadLocalAccessDetails = new ThreadLocal<ExternalAccessDetails>();
	private static ThreadLocal<Session> threadLocalSession = new ThreadLocal<Session>();
	private static ThreadLocal<DefaultWebContext> threadLocalWebContext = new ThreadLocal<DefaultWebContext>();

	private FilterConfig config;

	public static MTALocales clientLocales() {
		MTALocales locales = threadLocalLocales.get();
		if (locales == null) {
			locales = new MTALocales();
		}
		return locales;
	}
	
	/**
	 * Retrieve the initialised access details saved for the current thread
	 */
	public static ExternalAccessDetails accessDetails() {
	    ExternalAccessDetails details = threadLocalAccessDetails.get();
	    if (details == null) {
	        details = new ExternalAccessDetails(null);
	    }
	    return details.init();
	}

	/**
	 * Retrieve or create a session for the current thread. This allows database
	 * connections to be made only if requested and cached for the duration of
	 * the web request
	 */
	public static Session currentSession() {
		if (UTF8Filter.threadLocalSession == null) {
			return null;
		}

		Session session = threadLocalSession.get();
		if (session == null) {
			UTF8Filter.threadLocalSession.set(new Session());
		}
		return UTF8Filter.threadLocalSession.get();
	}

	public static DefaultWebContext webContext() {
		if (UTF8Filter.threadLocalWebContext == null) {
			return null;
		}

		return UTF8Filter.threadLocalWebContext.get();
	}

	public void destroy() {

		if (threadLocalLocales != null) {
			threadLocalLocales.set(null);
		}

		if (threadLocalAccessDetails != null) {
			threadLocalAccessDetails.set(null);
		}

		if (threadLocalWebContext != null) {
			threadLocalWebContext.set(null);
		}

		if (threadLocalSession != null && threadLocalSession.get() != null) {
			threadLocalSession.get().forceClose();
			threadLocalSession.set(null);
		}

		// clear out locals
		threadLocalLocales = null;
		threadLocalAccessDetails = null;
		threadLocalWebContext = null;
		threadLocalSession = null;
		Session.destroy();
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		ServletResponse utfResponse;
		if (threadLocalWebContext.get() == null) {
			try {
				if (!VelreNorSystemConfiguration.isUSE_1D_ENTRY_BY_DEFAULT() && request.getAttribute("useMathEditor") == null && SessionManager.getCookie((HttpServletRequest) request, "useMathEditor") == null) {
					Cookie cookie = new Cookie("useMathEditor", "true");
					cookie.setPath(GatewayService.getContextName() + "/");
					((HttpServletResponse) response).addCookie(cookie);
				}
				if (request.getAttribute("UTF8") == null) {
					utfResponse = new UTF8ResponseWrapper((HttpServletResponse) response);
					request.setAttribute("UTF8", "SET");
					request.setCharacterEncoding("UTF-8");

					// store the application selected locale in the request and session
					Locale appLocale = saveLocales(request).getAppLocale();
					((HttpServletRequest) request).setAttribute(MTA_LOCALE, appLocale);
					((HttpServletRequest) request).getSession().setAttribute(MTA_LOCALE, appLocale);
					((HttpServletRequest) request).getSession().setAttribute("org.apache.struts.action.LOCALE", appLocale);

					// Retrieve and save external access details for this request
					saveExternalAccessDetails( (HttpServletRequest) request);

					saveWebContext(request, utfResponse);
				} else {
					utfResponse = response;
				}
				chain.doFilter(request, utfResponse);
			} catch (Exception e) {
				e.printStackTrace();
				throw new ServletException(e.getMessage(), e);
			} finally {
				cleanupThreadLocals();
				refreshSessionDataToSyncCluster(request);
			}
		} else {
			chain.doFilter(request, response);
		}
	}

	private void refreshSessionDataToSyncCluster(ServletRequest request) {
		// This method takes the current session values and sets them to
		// themselves, so that the session is committed at the end of the
		// request and replicated to the cluster participants
		HttpServletRequest req = (HttpServletRequest) request;
		try {

			HttpSession httpSession = req.getSession(false);
			if (httpSession != null) {
				@SuppressWarnings("unchecked")
				Enumeration<String> attrNames = httpSession.getAttributeNames();
				httpSession.setAttribute(LISTENER_OFF, true);
				while (attrNames.hasMoreElements()) {
					String attrName = attrNames.nextElement();
					httpSession.setAttribute(attrName, httpSession.getAttribute(attrName));
				}
				httpSession.removeAttribute(LISTENER_OFF);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	private void saveWebContext(ServletRequest request, ServletResponse response) {
		threadLocalWebContext.set(new DefaultWebContext((HttpServletRequest) request, (HttpServletResponse) response, config.getServletContext()));
	}

	private void cleanupThreadLocals() {

		threadLocalLocales.set(null);
		threadLocalAccessDetails.set(null);
		threadLocalWebContext.set(null);

		// release the connection if it has been acquired
		if (threadLocalSession.get() != null) {
			threadLocalSession.get().forceClose();
		}
		threadLocalSession.set(null);

	}

	private MTALocales saveLocales(ServletRequest request) {
		ArrayList<Locale> clientLocales = new ArrayList();
		Enumeration<Locale> locales = request.getLocales();
		while (locales.hasMoreElements()) {
			Locale locale = locales.nextElement();
			clientLocales.add(locale);
		}
		MTALocales preferredLocales = getPreferredLocales(clientLocales);
		threadLocalLocales.set(preferredLocales);
		return preferredLocales;
	}

	public void init(FilterConfig config) throws ServletException {
		this.config = config;
	}

	/**
	 * Find a locale for the client from a preference on their workstation. If
	 * no suitable match is available, default to US
	 * @param locales the client locales in order of preference
	 */
	public static MTALocales getPreferredLocales(ArrayList<Locale> locales) {
		// UI resources locale
		Locale appLocale = Locale.US;
		for (Locale locale : locales) {
			String lang = locale.getLanguage();
			// check if app resources match the client locales
			if (SystemConf.getAvailableAppResourcesLocales().contains(locale.toString())) {
				appLocale = locale;
				break;
			}
			// double check for just a language match
			else if (SystemConf.getAvailableAppResourcesLocales().contains(lang)) {
				appLocale = new Locale(lang);
				break;
			}
		}

		// Crumbtrail resources locale
		Locale crumbLocale = Locale.US;
		for (Locale locale : locales) {
			String lang = locale.getLanguage();
			if (SystemConf.getAvailableCrumbtrailLocales().contains(locale.toString())) {
				crumbLocale = locale;
				break;
			}
			// double check for just a language match
			else if (SystemConf.getAvailableCrumbtrailLocales().contains(lang)) {
				crumbLocale = new Locale(lang);
				break;
			}
		}
		return new MTALocales(appLocale, crumbLocale);
	}
	
	/**
	 * Save the external access details for the lifespan of the current
	 * thread
	 * @param req
	 */
	private void saveExternalAccessDetails(HttpServletRequest req) {
	    threadLocalAccessDetails.set(new ExternalAccessDetails(req));
	}
}
