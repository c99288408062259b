/*
 * Runs before the REST resources and tries to bind a Context to the HTTP session in a fixed order:
 * first a signed request, then an author token, and finally any context already in the session. It
 * records which route succeeded and a boolean result as session attributes, then continues the
 * chain. For token requests, the instance uid decides where the token is checked: tokens from the
 * local instance go to SessionResource, and others go by HTTP GET to the issuing instance's
 * session/verifytoken endpoint, which answers with a class uid. A verified token gets a session
 * holding a generated user bound to that class. Bad signature or token input throws
 * WebApplicationException with status 400, 401 or 500 instead of falling through to the next
 * route.
 */
package com.tallezo.velrenor.rest.filters;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.instance.IInstanceServiceProvider;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.InstanceDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.rest.resources.SessionResource;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.ws.base.request.Request;
import com.tallezo.velrenor.ws.exception.WsException;
import com.tallezo.velrenor.ws.session.WsSession;
import com.tallezo.velrenor.ws.util.WsUtils;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class SessionFilter is a servlet Filter which checks if 
 * sessions are supplied and if so sets up Context for request.
 */
public class SessionFilter implements Filter {
	/**
	 * Static because the static verifyToken also uses it; every debug call is guarded by
	 * isDebugEnabled so messages are not built when debug is off.
	 */
	private static Log log = LogFactory.getLog(SessionFilter.class);
	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		// Only HTTP requests carry the parameters and session used below; any other request type
		// is rejected with 400.
		if(req instanceof HttpServletRequest){
			HttpServletRequest request = (HttpServletRequest)req;
			
			// the session has a flag saying whether the request was authenticated
			boolean authorized = false;
			
			// Signature comes first, so a request that carries both signature and token never
			// reaches the token route unless the signature route returns a null context.
			if( request.getParameter("signature") != null && createSignatureContext(request) != null ){
				request.getSession().setAttribute("rest_authorization", "signature");
				authorized = true;
			}
			else if( request.getParameter("token") != null && createTokenContext(request) != null ){
				request.getSession().setAttribute("rest_authorization", "token");
				authorized = true;
			}
			else if( getCurrentContext(request) != null ){
				request.getSession().setAttribute("rest_authorization", "context");
				authorized = true;
			}

			// getSession() creates a session if none exists, so even a request that fails every
			// route leaves a session with the flag set to false.
			request.getSession().setAttribute("rest_authorized", Boolean.valueOf(authorized));
			
			// The chain continues whether or not authorization succeeded; the outcome is left only
			// in the session attributes.
			chain.doFilter(req, response);
		}
		else{
			throw new WebApplicationException(
					Response.status(Response.Status.BAD_REQUEST)
					.entity("Unexpected request type")
					.build() );
		}
	}

	/**
	 * Create context for an authenticated author token
	 * @param request
	 * @throws WebApplicationException
	 */
	private Context createTokenContext(HttpServletRequest request) throws WebApplicationException{
		String token = request.getParameter("token");
		// An empty token yields null rather than an error, so doFilter falls through to the
		// existing-context check.
		if( token == null || token.isEmpty() ){
			return null;
		}
		
		String authorUidString = request.getParameter("authorUid");
		UUID authorUid = null;
		if( authorUidString != null ){
			try{
				authorUid = UUID.fromString(authorUidString);
			}
			catch(IllegalArgumentException ex){
				// left null and rejected below
			}
		}
		// A missing author uid and one that UUID.fromString cannot parse both end here with the
		// same 400 response.
		if( authorUid == null )
			throw new WebApplicationException(
					Response.status(Response.Status.BAD_REQUEST)
					.entity("Must specify author uid")
					.build() );
		
		HttpSession session;
		UUID instanceUid;
		String instanceUidString = request.getParameter("instance");
		
		if( instanceUidString == null || instanceUidString.isEmpty() ){
			throw new WebApplicationException(
					Response.status(Response.Status.BAD_REQUEST)
					.entity("Must specify instance UID")
					.build() );
		}
		
		try{
			instanceUid = UUID.fromString(instanceUidString);
		}
		catch(IllegalArgumentException ex){
			// The parser's own message becomes the 400 response body.
			throw new WebApplicationException(
					Response.status(Response.Status.BAD_REQUEST)
					.entity(ex.getMessage())
					.build() );
		}

		UUID classUid = null;
		IInstanceServiceProvider service = ServiceFactory.instanceService();
		
		UUID localInstanceUid;
		try {
			// If the local uid cannot be read it stays null; equals then returns false below, so
			// every token is treated as coming from a remote instance.
			localInstanceUid = VelreNorSystemConfiguration.getCreateInstanceUid();
		} 
		catch (ServiceProviderException e1) {
			e1.printStackTrace();
			localInstanceUid = null;
		}
				
		if( !instanceUid.equals(localInstanceUid) ){
			InstanceDTO instance;
			try {
				instance = service.getInstance(instanceUid);
			} 
			catch (ServiceProviderException e) {
				e.printStackTrace();
				instance = null;
			}
	
			// An unknown instance returns null when the configuration accepts all senders, which
			// lets doFilter try the existing-context route; otherwise the request fails with 401.
			if( instance == null ){
				if( VelreNorSystemConfiguration.isRECEIVE_FROM_ALL() ){
					return null;
				}
				
				throw new WebApplicationException(
						Response.status(Response.Status.UNAUTHORIZED)
						.entity("Specified instance not connect to this instance" )
						.build() );
			}
			
			classUid = verifyToken(authorUid, token, instance);
		}
		else{
			// the token was issued by this instance
			try {
				classUid = SessionResource.verifyTokenStatic(authorUid, token);
			}
			catch (ServiceProviderException e) {
				// The WebApplicationException(Throwable) constructor reports this as a 500
				// response.
				throw new WebApplicationException(e);
			}
		}
		
		// Both verification paths signal rejection with null, and either one ends in the same 401.
		if( classUid == null ){
			throw new WebApplicationException(
					Response.status(Response.Status.UNAUTHORIZED)
					.entity("Invalid access token or username")
					.build() );				
		}
		
		try {
			session = getAccessTokenSession(request, classUid);
		} 
		catch (ServiceProviderException e) {
			throw new WebApplicationException(
					Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity( e.toString() )
					.build() );
		}

		// These are written on every token request, overwriting values a reused session already
		// held.
		session.setAttribute("rest_author_uid", authorUid);
		session.setAttribute("rest_token", token);
		session.setAttribute("rest_instance_uid", instanceUid);
		
		return Context.getContext(session);
	}
		
	/**
	 * Returns the class uid the issuing instance reports for this author and token, or null if any
	 * argument is null, the call fails, or the reply is not a uid. A new Jersey client is created
	 * on each call.
	 */
	public static UUID verifyToken(UUID authorUid, String token, InstanceDTO instance){
		if( authorUid == null ){
			if( log.isDebugEnabled() )
				log.debug("AuthorUid is null");
			
			return null;
		}
		
		if( token == null ){
			if( log.isDebugEnabled() )
				log.debug("token is null");
			
			return null;
		}
		
		if( instance == null ){
			if( log.isDebugEnabled() )
				log.debug("instance is null");

			return null;
		}
		
		if( log.isDebugEnabled() )
			log.debug("Verifying token for author " 
					+ authorUid.toString() + " to instance " 
					+ instance.getUid().toString() );
		
	    ClientConfig config = new DefaultClientConfig();
	    Client client = Client.create(config);
	    WebResource service = client.resource(instance.getRestUrl().toString());
		
		String verified;
		try {
			// Calls GET {restUrl}/session/verifytoken with the token and author uid as query
			// parameters; a non-success status throws UniformInterfaceException, which is mapped
			// to null.
			verified = service.path("session").path("verifytoken")
				.queryParam("verifytoken", token)
				.queryParam("authorUid", authorUid.toString())
				.get(String.class);
		}
		catch (UniformInterfaceException e) {
			verified = null;
		}
		
		// An empty body counts as invalid, and so does a body that is not a uid, such as "ok".
		if( verified != null && verified.length() > 0 ){
			if( log.isDebugEnabled() )
				log.debug("Token valid: " + verified );
			
			try {
				return UUID.fromString(verified);
			}
			catch (IllegalArgumentException e) {
				if( log.isDebugEnabled() )
					log.debug("Token response is not a uid");
			}
		}
		
		if( log.isDebugEnabled() )
			log.debug("Token is not valid");
		
		return null;
	}
	
	/**
	 * Unlike the token route, missing or empty signature or timestamp values throw 401 instead of
	 * returning null. The timestamp must parse as a long, so "12x" fails with "Invalid timestamp
	 * value".
	 */
	private Context createSignatureContext(HttpServletRequest request){
		String signatureValue = request.getParameter("signature");
		if( signatureValue == null || signatureValue.length() == 0 )
			throw new WebApplicationException(
					Response.status(Response.Status.UNAUTHORIZED)
					.entity("Must specifify signature value to create session")
					.build() );

		String timestampString = request.getParameter("timestamp");
		if( timestampString == null || timestampString.length() == 0 )
			throw new WebApplicationException(
					Response.status(Response.Status.UNAUTHORIZED)
					.entity("Must current timestamp to create session")
					.build() );
		
		Long timestampValue;
		try{
			timestampValue = Long.parseLong(timestampString);
		}
		catch(NumberFormatException ex){
			throw new WebApplicationException(
					Response.status(Response.Status.UNAUTHORIZED)
					.entity("Invalid timestamp value")
					.build() );
		}
		
		Request wsRequest = new Request();
		wsRequest.setSignature(signatureValue);
		wsRequest.setTimestamp(timestampValue);
		
		try{
			// Validation of the signature and timestamp is left to WsUtils; its exception message
			// is returned as the 401 body.
			WsUtils.checkRequest(wsRequest);
		}
		catch(WsException ex){
			throw new WebApplicationException(
					Response.status(Response.Status.UNAUTHORIZED)
					.entity(ex.getMessage())
					.build() );
		}
			
		HttpSession session = WsUtils.getQuestionEngineSession(request);
		
		return Context.getContext(session);		
	}

	/**
	 * Gets access token session for rest.
	 * @param request
	 * @param classUid
	 * @return
	 * @throws ServiceProviderException
	 */
	private static HttpSession getAccessTokenSession(HttpServletRequest request, UUID classUid) throws ServiceProviderException{
		// A session already known to WsSession is returned unchanged and the classUid argument is
		// ignored; only a new session gets a generated user.
		HttpSession session = WsSession.getSession(request);
		if(session == null){
			session = request.getSession(true);
			UserDTO userDTO = new UserDTO();
			// One random 8-character string fills every identity field, the password and both
			// parts of the email address.
			String username = WsUtils.makeRandomString(8);
			userDTO.setUid(username);
			userDTO.setUserPassword(username);
			userDTO.setGivenName(username);
			userDTO.setSn(username);
			userDTO.setCn(username);
			userDTO.setStudentID(username);
			userDTO.setEmail(username + "@" + username + ".com");
			userDTO.setValidated(true);
			
			userDTO.setSystemRoleId(2L);
			Context context = new Context(userDTO, request);
			ClassDTO theClass = ServiceFactory.classesService().findByUid(classUid);
			// If no class matches the uid, the context is stored without a cid instead of failing.
			if(theClass != null) {
				context.setCid(theClass.getCid());
			}
			// Stored before returning so that Context.getContext(session) in createTokenContext
			// finds this context.
			Context.setContext(session, context);
		}
		
		return session;
	}
	
	private Context getCurrentContext(HttpServletRequest request){
		// Passing false keeps this check from creating a session.
		HttpSession session = request.getSession(false);
		
		if( session == null ){
			return null;
		}

		return Context.getContext(session);			
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig arg0) throws ServletException {
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {	
	}
}
