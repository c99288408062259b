/*
 * Front servlet that sends every GET or POST to one Struts action after a chain of checks. init
 * stores the servlet context in a static field, then sets up logging and starts the gateway.
 * destroy records a usage entry and stops the server pool and the cache, properties and index
 * monitors. processRequest turns aside to an unavailable, error or bad-request page when needed.
 * Otherwise it records the target resource and query string as request attributes, unpacks
 * multipart bodies into attributes, and forwards to /modules/ForwardHandlerAction.do. The
 * RequestContext getters delegate to the request that processRequest most recently assigned.
 */
package com.tallezo.velrenor.gateway;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.gateway.monitor.AssignmentCacheMonitor;
import com.tallezo.velrenor.gateway.monitor.PropertiesMonitor;
import com.tallezo.velrenor.gateway.monitor.QuestionCacheMonitor;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.usage.IUsageServiceProvider;
import com.tallezo.velrenor.search.analysis.MainIndexer;
import com.tallezo.velrenor.session.SessionManager;
import com.tallezo.velrenor.session.monitor.Usage;
import com.tallezo.velrenor.utilities.web.UTF8Encoder;
import com.tallezo.server.router.MapleCall;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

import server.cgi.JavaCGI;

public class ForwardRequest extends HttpServlet implements RequestContext {

    private static final long serialVersionUID = 4696751690598812750L;
    private static Log log = LogFactory.getLog(ForwardRequest.class);
    /**
     * Static, so getContext can hand it to other code; each call to init assigns it.
     */
    private static ServletContext context;
    private HttpServletRequest request;


	/**
	 * Runs in a fixed order: store the context, call super.init, configure logging, then start the
	 * gateway.
	 */
	public void init(ServletConfig config) throws ServletException {

		context = config.getServletContext();
		super.init(config);

		// set up the logging configuration
		Logger.init(config);
		
		GatewayService.startGateway(config);
        
	}

	/**
	 * The usage entry is written first and any failure is only logged, so the pool, usage and
	 * monitor shutdowns below still run.
	 */
	public void destroy(){
		IUsageServiceProvider usageServiceProvider;
		try {
			usageServiceProvider = ServiceFactory.usageService();
			usageServiceProvider.newEntry();
		} catch (Exception e) {
			log.error("An error occured updating Usage");
		}
		MapleCall.emptyServerPool();
		Usage.getInstance().done();
		
		AssignmentCacheMonitor.stopService();
		QuestionCacheMonitor.stopService();
		PropertiesMonitor.stopService();
		MainIndexer.stopService();
		
	}

    /**
     * This is where the real work is done.  The request is validated
     * and then sent to the Dispatcher with the necessary parameters 
     * set. 
     */
	@SuppressWarnings({ "unchecked", "unused" })
	private void processRequest(HttpServletRequest request,
			HttpServletResponse response)
	throws ServletException, IOException {
		// Kept so the RequestContext methods at the end of the class answer for this request.
		this.request = request;
		// Nothing else is checked until the gateway reports started; until then the named
		// dispatcher "GatewayUnreachable" handles the response.
		if (!GatewayService.isStarted()) {
			RequestDispatcher dispatch = context.getNamedDispatcher("GatewayUnreachable");
			dispatch.forward(request, response);
			return;
		}
		// need to check if we should keep forwarding
		if ((SessionManager.isBBRequest(request) || SessionManager.isVistaRequest(request))
				&& request.getAttribute("error.msg") != null ){
			
			request.setAttribute("errorMessage", request.getAttribute("error.msg"));
			request.getRequestDispatcher("/errorMessage.jsp").forward(request, response);
			return;
		}
		// Get the Maple T.A. ressource request
		String taResource = null;
		// A resource already set as an attribute takes priority over the URI.
		if(request.getAttribute("TA.resource")!=null) {
			taResource = (String) request.getAttribute("TA.resource");
		}
		// Otherwise derive the resource from the request URI
		if (taResource == null) {
			taResource = request.getRequestURI();
			String context = request.getContextPath();
			// Strips the context path, so URI "/app/modules/x" with context "/app" gives
			// "/modules/x".
			taResource = taResource.substring(context.length());
		}
		// Validation runs after the resource is derived but before it is stored as an attribute; a
		// rejected request goes to /badRequest.do.
		if (!validate(request)){
			RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/badRequest.do");
			dispatcher.forward(request, response);
			return;
		}
		// Add the TA Ressource found to the request
		request.setAttribute("TA.resource", taResource);
		request.setAttribute("query", request.getQueryString());
		RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/modules/ForwardHandlerAction.do");
		// Multipart fields are unpacked into request attributes before forwarding. If parsing
		// fails, the error handler forwards, and the commit check stops the main forward from
		// running on a committed response.
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if(isMultipart){
			parseRequest(request, response);
			if (response.isCommitted()) {
				return;
			}
		}
		dispatcher.forward(request, response);
	}

	/**
	 * Handle HTTP GET method by delegating to POST
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		// GET and POST take the same path.
		doPost(request, response);
	}

	/**
	 * Handle POST method
	 */
	@SuppressWarnings("unused")
	public void doPost(HttpServletRequest request,
			HttpServletResponse response)
	throws ServletException, IOException {
		processRequest(request, response);

	}

	/**
	 * Verify that the request is valid I.E.:
	 * - Check if there is no double className(s) in the request 
	 * 
	 * @param request
	 * @return true if the request is valid
	 */
	private boolean validate(HttpServletRequest request){

		ActionMessages msgs = new ActionMessages();

		// Compares only neighbouring values: ["A","A","B"] fails with one message, while
		// ["A","B","A"] passes. A single value or a missing parameter is always valid.
		String cNames[] = request.getParameterValues("className");
		if(cNames!= null && cNames.length > 1){
			for (int i = 1; i < cNames.length; i++) {
				if (cNames[i - 1] != null && cNames[i - 1].equals(cNames[i])) {
					ActionMessage msg = new ActionMessage("error.multiple.classnames");
					msgs.add("org.apache.struts.action.ERROR", msg);
					// only want to report one of these
					break;
				}
			}
		}

		if (!msgs.isEmpty()){
			// Stored on the request under the key Struts uses for error messages.
			request.setAttribute("org.apache.struts.action.ERROR", msgs);
			return false;
		}

		return true;
	}

	/**
	 * Redirects, with target "_top", to the authorization error page under this context path.
	 */
	public static void doError(HttpServletRequest request,
			HttpServletResponse response) {
		// Redirect the request to the authorization error page
		Redirect redirect =	new Redirect();
		redirect.setLocation(request.getContextPath() + "/authorizationError.do");
		redirect.setTarget("_top");
		redirect.doForward(request, response);
	}

	public static void doLogin(HttpServletRequest request,
			HttpServletResponse response) {
		// Forward the request to the login page
		Redirect redirect =	new Redirect();
		redirect.setLocation(request.getContextPath()
				+ "/login/login.do");
		redirect.setTarget("_top");
		redirect.doForward(request, response);
	}
	public static void doLogin(HttpServletRequest request,
			HttpServletResponse response, String login,
			String password) {
		// Forward the request to the login page
		StringBuffer param = new StringBuffer();
		// Both values are escaped with UTF8Encoder before they go into the login URL's query
		// string.
		param.append("login=").append(UTF8Encoder.escape(login, true)).append("&");
		param.append("password=").append(UTF8Encoder.escape(password, true));

		Redirect redirect =	new Redirect();
		redirect.setLocation(request.getContextPath()
				+ "/login/login.do?" + param);
		redirect.setTarget("_top");
		redirect.doForward(request, response);
	}
	public static ServletContext getContext() {
		return context;
	}

	@SuppressWarnings("unchecked")
	private void parseRequest(HttpServletRequest request,
			HttpServletResponse response) {

		FileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);
		// The configured maximum is multiplied by 1024, so a setting of 2048 caps the whole
		// request at 2,097,152 bytes.
		upload.setSizeMax(VelreNorSystemConfiguration.getMAX_UPLOAD_SIZE() * 1024);
		try
		{
			List items = upload.parseRequest(request);
			Iterator iter = items.iterator();
			while (iter.hasNext())
			{
				FileItem item = (FileItem) iter.next();
				if (item.isFormField())
				{
					// Each form field becomes a request attribute named after the field and
					// holding its string value.
					request.setAttribute(item.getFieldName(), item.getString());
				}else{
					// We put the input stream has an attribute
					BufferedInputStream bin = new BufferedInputStream(item.getInputStream());
					// Only one stream and file name pair is kept; with several file parts, the
					// last one overwrites the earlier ones.
					request.setAttribute("uploadfilestream", bin);
					// we put the file name as an attribute
					request.setAttribute("filename", item.getName());
				}
			}
		}catch(FileUploadException fux){
			String msg = "gateway.forwardrequest.upload.error";
			Object msgArgs[] = {fux.getLocalizedMessage()};
			String err = MessageUtils.getMessage(msg, msgArgs);
			log.error(err);
			request.setAttribute("error.msg", err );
			// Both failure paths log the message, set error.msg and forward to /errorhandler.do;
			// processRequest then stops if the response is committed.
			JavaCGI.forward("/errorhandler.do", request, response);
		}catch (IOException e) {
			String msg = "gateway.forwardrequest.error";
			String err = MessageUtils.getMessage(msg);
			log.error(err);
			request.setAttribute("error.msg", err );
			JavaCGI.forward("/errorhandler.do", request, response);
		}
	}

	public String getServletInfo() {
		return "Redirector servlet to bridge an HTTP servlet request to T.A.";
	}

	/**
	 * These RequestContext methods delegate to the request stored by processRequest.
	 */
	@Override
	public String getCharacterEncoding() {
		return this.request.getCharacterEncoding();
	}

	@Override
	public String getContentType() {
		return this.request.getContentType();
	}

	@Override
	public int getContentLength() {
		return this.request.getContentLength();
	}

	@SuppressWarnings("unused")
	@Override
	public InputStream getInputStream() throws IOException {
		return this.request.getInputStream();
	}
}
