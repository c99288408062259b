/*
 * Fills the login page's tile attributes: if the gateway service is not started it only flags a
 * start error, otherwise it picks a return address and exposes the LDAP and self-registration
 * settings. The return address comes from the session's stored redirect.uri, or else from the
 * Referer header when that points at this server.
 */
package com.tallezo.velrenor.session.tiles;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.ldap.TaLdapManager;

import java.net.URI;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.ControllerSupport;

public class LoginController extends ControllerSupport {

	@Override
	public void execute(ComponentContext tileContext,
			HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) throws Exception {
		// With startError set, none of the attributes below are put, so the page sees no referrer.
		if (!GatewayService.isStarted()) {
			tileContext.putAttribute("startError", true);
			return;
		}

        // getSession(false) avoids creating a session for a visitor who has none; a missing
        // session is treated like an empty redirect.uri.
        HttpSession session = request.getSession(false);
		String redirect_uri = session == null ? null : (String) session.getAttribute("redirect.uri");
		if (redirect_uri == null || redirect_uri.length() == 0) {
			redirect_uri = request.getHeader("Referer");
			// A Referer naming another host, or one that cannot be parsed, is dropped, leaving
			// referrer null.
			if (redirect_uri != null && !isServerReferrer(redirect_uri, request))
				redirect_uri = null;
		}
		     
		tileContext.putAttribute("referrer", redirect_uri);
		
		tileContext.putAttribute("isLDAPEnabled", TaLdapManager.isEnabled());
		tileContext.putAttribute("allowSelfRegistration", VelreNorSystemConfiguration.isALLOW_SELF_REGISTRATION());
	}

	/**
	 * Accepts only absolute http or https URIs whose host matches, ignoring case, either the
	 * request's server name or the host of the gateway server URL; any parse error yields false.
	 */
	private static boolean isServerReferrer(String referer, HttpServletRequest request) {
		try {
			URI uri = new URI(referer);
			String scheme = uri.getScheme();
			String host = uri.getHost();
			if (host == null || scheme == null
					|| !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)))
				return false;
			if (host.equalsIgnoreCase(request.getServerName()))
				return true;
			URL serverURL = GatewayService.getServerURL();
			return serverURL != null && host.equalsIgnoreCase(serverURL.getHost());
		} catch (Exception e) {
			return false;
		}
	}

}
