/*
 * Serves the /modules REST resource: it lists the course modules deployed in a class and imports
 * module zip archives fetched from a URL. A publish request runs a fixed sequence:
 * authorizeCreateInstance checks the sending instance, creating it on first contact when allowed;
 * authorizeCreateClass checks the target class, creating it if absent; only then is the archive
 * downloaded and passed to importModule, which reads manifest.xml and deploys the module into the
 * class configuration. The instance check reads the author uid, token and instance uid from the
 * HTTP session, or stores them for a newly created instance, and checkClassAuthorized reads those
 * same attributes, so the instance step must come first. Downloads are accepted only from this
 * server or from hosts of registered instances. downloadModuleToInstance is the sending side: it
 * posts a publish request to another instance's /modules/download endpoint.
 */
package com.tallezo.velrenor.rest.resources;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.classes.IClassesServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.instance.IInstanceServiceProvider;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.InstanceDTO;
import com.tallezo.velrenor.qbeditor.beans.ImportBean;
import com.tallezo.velrenor.rest.filters.SessionFilter;
import com.tallezo.velrenor.rest.helpers.PublishRequest;
import com.tallezo.velrenor.session.Context;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import configureTest.ManageModules;
import configureTest.ZipUnpacker;
import configureTest.ZipUnpackerException;

import gateway.ClassConf;
import gateway.DeploymentDescriptor;
import gateway.Test;
import gateway.Topic;
import gateway.question.Question;
import gateway.question.xml.CM;
import gateway.question.xml.CMUtils;
import gateway.question.xml.DeployedUids;
import gateway.question.xml.module.Mod;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import util.FileUtilities;

@Path("/modules")
@Produces(MediaType.APPLICATION_JSON)
public class ModulesResource extends RestResource {
	 private static Log log = LogFactory.getLog(ModulesResource.class);

	 /** The course modules installed in the current class, as its course-module page lists them. */
	 @GET
	 public List<Mod> listModules() {
	   List<Mod> modules = new ArrayList<Mod>();
	   // Each deployed course-module entry adds its module descriptor, kept in the order
	   // getDeployedCMs returns them; the class comes from ensureClass and its configuration from
	   // getClassConf.
	   for (CM cm : getClassConf(ensureClass()).getDeployedCMs()) {
	     modules.add(cm.module);
	   }
	   return modules;
	 }
	    
	 /**
	  * Receives a publish request from a remote instance; failed instance or class authorization
	  * ends in a 401 WebApplicationException, so nothing is downloaded unless both checks pass.
	  */
	 @POST
	 @Consumes(MediaType.APPLICATION_JSON)
	 @Path("/download")
	 public DeployedUids publishModule(final PublishRequest publishRequest) throws ServiceProviderException {
	   if (log.isDebugEnabled()) {
		 log.debug("Received publish request to publish "+publishRequest.getDownloadUrl().toString());
	   }
	   
	   // Runs before the class check because a new instance's author and instance uids are put
	   // into the session here, and checkClassAuthorized reads them back.
	   InstanceDTO instance = this.authorizeCreateInstance(publishRequest);
	   ClassDTO publishClass = this.authorizeCreateClass(publishRequest, instance);

	   return this.downloadImportModule(publishRequest.getDownloadUrl(), publishClass);                                 
	 }
  	 
	 /**
	  * Looks the class up by uid or builds a new one from the request; a new class is saved only
	  * after the remote instance confirms membership, and a denied result in either branch becomes
	  * a 401.
	  */
	 private ClassDTO authorizeCreateClass(PublishRequest publishRequest, InstanceDTO instance) throws ServiceProviderException {
		if(log.isDebugEnabled()) {
		  log.debug("Checking authorization for class " + publishRequest.getClassUid());
		}
		
		IClassesServiceProvider classService = ServiceFactory.classesService();
		ClassDTO cls = classService.findByUid(publishRequest.getClassUid());
		
		boolean classAuthorized = false;
		if(cls == null) {
		  if(log.isDebugEnabled()) {
		    log.debug("Creating new class");
		  }
		  
		  cls = new ClassDTO();        
		  cls.setUid(publishRequest.getClassUid());
		  // The name joins the class name and the instance uid with a space, so "Biology" from
		  // instance u becomes "Biology u".
		  cls.setName(publishRequest.getClassName() + " " + publishRequest.getInstanceUid().toString());
		  cls.setOriginalInstance(publishRequest.getInstanceUid());
		  // Directory name and course id both reuse the class uid string, so they are unique
		  // whenever the uid is.
		  cls.setDirName(publishRequest.getClassUid().toString());
		  cls.setRegistrationLocked(true);
		  cls.setCreationDate(new Date());
		  cls.setSchool(publishRequest.getInstanceName());
		  cls.setCourseId(publishRequest.getClassUid().toString());
		  cls.setVisible(false);
		  cls.setDefaultRoleId(4L);
		      
		  classAuthorized = this.checkClassAuthorized(cls.getUid());      
		  if (classAuthorized) {
			  if(log.isDebugEnabled()) {
			    log.debug("Class authorized, saving new class to DB");
			  }
			  
			try {
				// A save failure is rethrown as ServiceProviderException rather than a 401, so the
				// caller sees a server error and not a denial.
				SystemConf.persistClass(cls, false);
			} catch (Exception e) {
			    throw new ServiceProviderException("Class could not be saved", e);
			}
		  }
		}
		else {
			if(log.isDebugEnabled()) {
			  log.debug("checking existing class authorization");
			}
			classAuthorized = this.checkClassAuthorized(cls.getUid());
		}
	        
	    log.debug("Class authorized: " + String.valueOf(classAuthorized));
	    if(!classAuthorized) {
	      throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity("User is not authorized for given class").build());
	    }
	    
	    return cls;
	}

	/**
	 * Asks the instance stored in the session, over its REST URL, whether the session's author is
	 * a member of the class, via GET classes/{classUid}/verifymember?authorUid=...; the session
	 * must already hold rest_author_uid and rest_instance_uid.
	 */
	private boolean checkClassAuthorized(UUID classUid) throws ServiceProviderException {
		HttpSession session = this.request.getSession();
		UUID authorUid = (UUID)session.getAttribute("rest_author_uid");
		UUID instanceUid = (UUID)session.getAttribute("rest_instance_uid");
		
		ClientConfig config = new DefaultClientConfig();
		Client client = Client.create(config);
		// The instance is the one recorded in the session, not necessarily the one named in the
		// current request.
		InstanceDTO instance = ServiceFactory.instanceService().getInstance(instanceUid);
		WebResource service = client.resource(instance.getRestUrl().toString());
		
		if(log.isDebugEnabled()) {
		  log.debug("Checking author " + authorUid.toString() + " is in class " + classUid.toString() +
		        " on instance "+instanceUid.toString());
		}
		
		String verified = service.path("classes").path(classUid.toString())
				.path("verifymember").queryParam("authorUid", authorUid.toString()).get(String.class);
		
		if(log.isDebugEnabled()) {
		  log.debug("Author in class: "+verified);
		}
		
		// Only a body equal to "true" ignoring case grants access, so "TRUE" passes while "false",
		// an empty body or any other text denies.
		return verified.equalsIgnoreCase("true");
	}

	/**
	 * An unknown instance is accepted only when receive-from-all is enabled and its token
	 * verifies; a known instance must present the same URL and a token from the session that
	 * verifies. Either failure throws 401, and a URL mismatch throws 406.
	 */
	private InstanceDTO authorizeCreateInstance(PublishRequest publishRequest) throws ServiceProviderException {
		log.debug("Authorizing instance " + publishRequest.getInstanceUid().toString());
		
		IInstanceServiceProvider instanceService = ServiceFactory.instanceService();
		InstanceDTO instance = instanceService.getInstance(publishRequest.getInstanceUid());
		boolean instanceAuthorized = false;
		
		HttpSession session = this.request.getSession();
	    if (instance == null) {
	      if(!VelreNorSystemConfiguration.isRECEIVE_FROM_ALL()) {
	        if(log.isDebugEnabled()) {
	          log.debug("Receive from all is disabled - cannot add instance");
	        }
	        throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
	            .entity("User is not authorized for given instance").build());
	      }
	      if (log.isDebugEnabled()) {
	    	log.debug("Creating new instance: "+publishRequest.getInstanceName());
	      }

	      // Author uid and token come from query parameters here, not from the JSON body; a
	      // missing or malformed authorUid makes UUID.fromString throw.
	      UUID authorUid = UUID.fromString(this.request.getParameter("authorUid"));
	      String token = this.request.getParameter("token");
	      
	      instance = new InstanceDTO();
	      instance.setUid(publishRequest.getInstanceUid());
	      instance.setUrl(publishRequest.getInstanceUrl());
	      instance.setName(publishRequest.getInstanceName());
	      // A new instance may send modules to this server but is not marked as a publish target.
	      instance.setReceiveFrom(true);
	      instance.setPublishTo(false);
	      instance.setCreatedBy(authorUid);
	      
	      if(log.isDebugEnabled()) {
	        log.debug("Verifying token for new instance");
	      }
	      
	      // A non-null result from verifyToken counts as verified.
	      instanceAuthorized = (SessionFilter.verifyToken(authorUid, token, instance) != null);
	      
	      if (log.isDebugEnabled()) {
	        log.debug("Instance authorized: "+String.valueOf(instanceAuthorized));
	      }
	      
	      // The instance is saved and the session is filled only on success, so a rejected
	      // instance leaves no record behind.
	      if(instanceAuthorized) {
	        instanceService.saveInstance(instance);
	        session.setAttribute("rest_author_uid", authorUid);
	        session.setAttribute("rest_token", token);
	        session.setAttribute("rest_instance_uid", instance.getUid());
	      }
	    }
	    else {
	      if(instance.getUrl().toString().replaceAll("/$", "").compareToIgnoreCase(publishRequest.getInstanceUrl().toString().replaceAll("/$", "")) != 0) {
	        log.error("Instance urls do not match");
	        
	        throw new WebApplicationException(Response.status(Response.Status.NOT_ACCEPTABLE)
	            .entity("The given instance url does not match the current url").build());
	      }

	      log.debug("Checking existing instance authorization");
	      // These values were stored by an earlier request in the same session.
	      UUID authorUid = (UUID)session.getAttribute("rest_author_uid");
	      String token = (String)session.getAttribute("rest_token");
	      
	      instanceAuthorized = (SessionFilter.verifyToken(authorUid, token, instance) != null);
	    }
	    
	    log.debug("Instance authorized: " + String.valueOf(instanceAuthorized));
	    if(!instanceAuthorized) {
	      throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
	          .entity("User is not authorized for given instance").build());
	    }
	    
	    return instance;
	}

	@POST
	@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED})
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/downloadimport")
	public DeployedUids downloadImportModule(String tempUrl) throws ServiceProviderException, UnsupportedEncodingException {
	  String url = URLDecoder.decode(tempUrl, "UTF-8");
	  
	  ClassDTO currentClass = ensureClass();

      return this.downloadImportModule(url, currentClass);
	}
	
    /**
     * Normalises the URL, rejects hosts outside the linked set with 403, fetches the archive as a
     * stream and imports it into the given class.
     */
    private DeployedUids downloadImportModule(String urlString, ClassDTO currentClass) throws ServiceProviderException {

	  URL url;
      try {
    	url = makeUrlAbsolute(urlString);
      } catch (MalformedURLException e) {
        e.printStackTrace();
        
        throw new ServiceProviderException("URL is invalid", e);
      }
      // The host check runs before any network request, so a foreign URL is never contacted.
      if (!isLinkedHost(url)) {
        throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN)
            .entity("Modules are imported only from this server and its linked instances").build());
      }
      
      String sep = (url.getQuery() == null) ? "?" : "&";
      String urlStr = url.toString() + sep + "seamlessSharing=true";
      log.debug("Downloading module from "+urlStr);
      Client c = Client.create();
      WebResource r = c.resource(urlStr);
      	      
      InputStream stream = r.get(InputStream.class);
      
      return importModule(stream, currentClass);
	}

    /** Whether the url lies on this server or on an instance of the instance list, the hosts modules are shared between. */
    private static boolean isLinkedHost(URL url) throws ServiceProviderException {
      // The candidate hosts are this server's URL plus the URL of every registered instance.
      List<URL> hosts = new ArrayList<URL>();
      hosts.add(GatewayService.getServerURL());
      for (InstanceDTO instance : ServiceFactory.instanceService().findInstances()) {
        try {
          hosts.add(new URL(instance.getUrl()));
        } catch (MalformedURLException e) {
          // an instance without a valid url hosts no module
        }
      }
      for (URL host : hosts) {
        if (host.getProtocol().equalsIgnoreCase(url.getProtocol()) && host.getHost().equalsIgnoreCase(url.getHost())
            && (host.getPort() < 0 ? host.getDefaultPort() : host.getPort()) == (url.getPort() < 0 ? url.getDefaultPort() : url.getPort())) {
          return true;
        }
      }
      return false;
    }
    
    /**
     * The archive must contain manifest.xml, which is parsed against the class configuration
     * before the whole archive is deployed.
     */
    private DeployedUids importModule(InputStream file, ClassDTO cls) throws ServiceProviderException {
      gateway.ClassConf cc = getClassConf(cls);
      ZipUnpacker zunpack;
	  try {
		zunpack = new ZipUnpacker(file);
	  } catch (ZipUnpackerException e1) {
		throw new ServiceProviderException(e1);
	  }
	  InputStream manifest = zunpack.getEntry("manifest.xml");
	  CM cm = CMUtils.cmFromIS(manifest, cc);

	  UUID createdBy = RestResource.getAuthorizedAuthorUid(this.request);
	  // Without an authorized author in the request, deployment is attributed to a freshly
	  // generated uid.
	  if (createdBy == null)
		createdBy = UUID.randomUUID();
      return CMUtils.deployCourseModule(zunpack, cm, cc, createdBy);
    }
    
    /**
 	 * Utility to throw a ServiceProviderException 
 	 * @param msg the Exception message
 	 * @throws ServiceProviderException
 	 */
 	private static void die(String msg) throws ServiceProviderException {
 		throw new ServiceProviderException(msg);
 	}
 	
     /**
 	 * Utility to throw a ServiceProviderException if an object is null
 	 * @param x The object to be tested
 	 * @param msg the Exception message
 	 * @throws ServiceProviderException
 	 */
 	private static void dieIfNull(Object x, String msg) throws ServiceProviderException {
 		if (x == null) die(msg);
 	}
 	
    /**
     * A null class falls back to the class configuration of the current session context.
     */
    private ClassConf getClassConf(ClassDTO cls) {
 	  ClassConf classConf = null;
 	  if(cls != null) {
 		  classConf = SystemConf.getClassConf(cls);
 	  }
 	  else {
 		  classConf = getContext().getClassConf();
 	  }
 	  
 	  return classConf;
 	}
    
    /**
     * Loads every question bank listed in the manifest into the class configuration; a missing
     * archive entry or any load error is rethrown as ServiceProviderException carrying the bank
     * name.
     */
    public static void deployQuestionBanks(ZipUnpacker zunpack, DeploymentDescriptor manifest, gateway.ClassConf cc) 
    	throws ServiceProviderException 
    {
        DeploymentDescriptor.Resource[] qbanks = manifest.getQuestionBanks();
        // Banks are processed from the last manifest entry to the first.
        for (int i = qbanks.length-1; i >=0; i--) {
            DeploymentDescriptor.Resource res = qbanks[i];
            InputStream in = zunpack.getEntry(res.getURI().toString());
            dieIfNull(in, MessageUtils.getMessage("ManageModules.Error.MissingQBFIle")+res.getName());

            // perform subs on qbf files using our regular expressions
            Pattern[] patts = { Pattern.compile("__BASE_URI__")};
            // Each occurrence of __BASE_URI__ in the bank file is replaced by the class's public
            // HTML URL while the stream is read.
            String replText = cc.getPublicHtmlURL().toString();
            in = FileUtilities.getSubstitutingInputStream(in, patts, replText);

            try {					    		
            	Test d = new Test(new CMUtils.UnclosableInputStream(in), cc, res.getName());

            	// Immediately add test banks to class conf
            	ClassDTO classDTO = cc.getClassDTO();
            	// The bank is registered right away under its resource name, with questions
            	// grouped by topic for this class.
            	cc.setTestbank(res.getName(), d, new ImportBean(ImportBean.GROUPING.USE_TOPIC, classDTO));
		
            	List<ManageModules.TopicDef> topicList = new ArrayList<ManageModules.TopicDef>();			
            	// collect the question ids of each topic
            	for (Topic t : d.getTopics()) {
            		List<Long> questionList = new ArrayList<Long>();
            		for (int tqi = 0; tqi < t.size(); tqi++) {					        				
            			Question q = t.question(tqi);
            			questionList.add(q.getDbId());
            		}
            		topicList.add(new ManageModules.TopicDef(questionList));
            	}

            } catch (Exception ex) {
                // The original exception's message is appended after the bank name, but the
                // exception itself is not attached as a cause.
                die(MessageUtils.getMessage("ManageModules.Error.LoadingQB")+res.getName()+":\n\n"+ex.getMessage());
            }
        }    	
    }
    
    // If the given URL is not absolute (i.e. missing the http: protocol specifier),
    // attempts to fix it by inserting it.
	public static URL makeUrlAbsolute(String url) throws MalformedURLException	{
		if (url.startsWith("http")) {
			return new URL(url);
		} else if (url.startsWith("//")) {
			return new URL("http:".concat(url));
		} else {
			throw new MalformedURLException("URL is not absolute and cannot be fixed");
		}
	}
	
	/**
	 * Sends the publish request that publishModule receives: it targets the instance's REST URL
	 * plus /modules/download with authorization parameters built from the context, and posts a
	 * JSON body describing this server and the class.
	 */
	public static boolean downloadModuleToInstance(InstanceDTO curInstance, ClassDTO cls, URL downloadUrl, Context context) throws ServiceProviderException {
	  StringBuilder urlBuilder = new StringBuilder(curInstance.getRestUrl().toString());
	  urlBuilder.append("/modules/download?url=up=1&").append(getAuthorizationUrlParams(context));

	  Client client = Client.create();

	  URL url;
	  try {
		  url = makeUrlAbsolute(urlBuilder.toString());
	  } catch (MalformedURLException e1) {
		   e1.printStackTrace();
		   throw new ServiceProviderException("Invalid url", e1);
	  }

	  WebResource webResource = client.resource(url.toString());
	  JSONObject input = new JSONObject();

	  try {
		 // The keys match the fields publishModule reads from PublishRequest, so renaming one side
		 // breaks the exchange.
		 input.put("downloadUrl", downloadUrl);
		 input.put("instanceUid", VelreNorSystemConfiguration.getCreateInstanceUid());
		 input.put("instanceUrl", GatewayService.getServerURL());
		 input.put("instanceName", VelreNorSystemConfiguration.getSCHOOL_NAME());

		 input.put("className", cls.getName());
		 input.put("classUid", cls.getUid());
	  } catch (JSONException e) {
		  e.printStackTrace();
	  }

	  // The body is sent as a JSON string with an explicit application/json content type, which
	  // the receiving endpoint requires.
	  ClientResponse response = webResource.type(MediaType.APPLICATION_JSON).post(ClientResponse.class, input.toString());
	  System.out.println("Output from Server .... \n");

	  String output = response.getEntity(String.class);
	  System.out.println(output);

	  // A status below 300 with a non-empty body counts as success: 200 with "{}" returns true,
	  // while 200 with an empty body or any 401 returns false.
	  if(response.getStatus() < 300 && output.length() > 0) {
	    return true;
	  }
	  
	  return false;
	}
}
