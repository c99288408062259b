/*
 * Serves the JAX-RS resource for question groups: it lists and searches top-level groups by the
 * request's source, reads one group and its subgroups, assignments, questions, info fields and
 * subjects, creates, updates and deletes groups, exports a group as a zipped CM document, and
 * changes privacy. Most reads go through the static getGroup, which answers 404 both when the
 * group is missing and when canView refuses it. Privacy changes walk the group tree recursively
 * and save each group and its questions. When a group's privacy id rises above LINKED_SERVERS, the
 * change is sent to every linked instance by a POST to that instance's own privacy endpoint.
 * Publishing runs the other way: the group is made public, each linked instance is told to
 * download this server's export URL, and the group is stamped as published if at least one
 * instance succeeds.
 */
package com.tallezo.velrenor.rest.resources;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.contentmanager.assignment.bean.InformationFieldBean;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.assignment.IAssignmentServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.question.QuestionSearcher;
import com.tallezo.velrenor.persistence.service.questiongroup.IQuestionGroupServiceProvider;
import com.tallezo.velrenor.persistence.service.questionheader.IQuestionHeaderServiceProvider;
import com.tallezo.velrenor.pm.Constants;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.InstanceDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.QuestionHeaderDTO;
import com.tallezo.velrenor.pm.dto.SubjectDTO;
import com.tallezo.velrenor.pm.dto.base.ITrackedObject;
import com.tallezo.velrenor.qbeditor.repository.QuestionGroups.QuestionGroupManager;
import com.tallezo.velrenor.qbeditor.repository.tiles.select.InfoFieldMap;
import com.tallezo.velrenor.rest.helpers.PrivacyChangeRequest;
import com.tallezo.velrenor.session.Context;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import gateway.question.InitException;
import gateway.question.UnknownModeException;
import gateway.question.xml.CM;
import gateway.question.xml.CMUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Every method returns JSON unless it overrides the media type, as the create, update and delete
 * endpoints do to also allow XML. The export endpoint returns a zip through its Response.
 */
@Path("/groups")
@Produces(MediaType.APPLICATION_JSON)
public class GroupsResource extends RestResource{

	 /**
     * Logger
     */
    private static Log log = LogFactory.getLog(GroupsResource.class);
	
	/*
		Question Groups
		
		GET 	- return top level groups by source
				author|class|instance
		
		GET	search	term
		GET 	$groupId
		DELETE 	$groupId

		GET 	$groupId/questions - return questions in group
		GET		$groupId/questions/count - return count of questions
		GET		$groupId/infofields - return list of info fields in group
		GET		$groupId/subjects - return list of subjects in for questions in group
		GET		$groupId/groups - return list of subgroups
		GET		$groupId/assignments - return list of assignments in group
		GET		$groupId/children- return list of both subgroups and assignments in group

		POST  - save group
		POST 	$groupId/publish - publish a group (only creating class can do this)
		PUT		$groupId
		GET 	$groupId/export - download the group  in CmXML format
		
	 */
	
	@GET
	public List<ITrackedObject> getGroups()
			throws ServiceProviderException {
		// The inherited source value is matched case-insensitively, so "Class" and "CLASS" both
		// reach getClassGroups. An unauthorized caller, or any source value other than the three
		// names, falls back to public groups.
		if ( checkAuthorized() ){
			if (source.equalsIgnoreCase("author") ){
				return getAuthorGroups();
			}
			if (source.compareToIgnoreCase("instance") == 0){
				return getInstanceGroups();
			}
			if (source.compareToIgnoreCase("class") == 0){
				return getClassGroups();
			}
			return getPublicGroups();
		}else {
			return getPublicGroups();
		}
	}
	
	/**
	 * Returns only top-level groups whose privacy is PUBLIC. The result is copied into a list of
	 * ITrackedObject so it can share a return type with the mixed group and assignment list built
	 * for the class source.
	 */
	private static List<ITrackedObject> getPublicGroups() throws ServiceProviderException {
		IQuestionGroupServiceProvider groupService = ServiceFactory.questionGroupService();
		return new ArrayList<ITrackedObject>(groupService.findTopGroupsByPrivacy(Constants.PRIVACY_LEVEL.PUBLIC)); 
	}
	
	/**
	 * Returns null when ensureClass yields no class. Otherwise it collects the top groups owned by
	 * the class and by each class in its ancestor list, as returned by
	 * SystemConf.getClassAncestors.
	 */
	private List<ITrackedObject> getClassGroups() throws ServiceProviderException {
		ClassDTO cls = ensureClass();
		if ( cls != null ){
			IQuestionGroupServiceProvider serviceProvider = ServiceFactory.questionGroupService();
			List<ClassDTO> ancestors = SystemConf.getClassAncestors(cls);
			List<ITrackedObject> groups = new ArrayList<ITrackedObject>(); 
			groups.addAll(serviceProvider.findTopGroups(ancestors));
			// Top-level assignments are added to the same list only when the assignment repository
			// is enabled, so the result can mix QuestionGroupDTO and AssignmentDTO entries.
			if (VelreNorSystemConfiguration.isENABLE_ASSIGNMENT_REPOSITORY()) {
				groups.addAll(getTopAssignments());
			}
			return groups;
		}
		return null;
	}
	
	/**
	 * Calls ensureClass a second time rather than taking the class as a parameter. It is only
	 * called from getClassGroups, after that method has already checked that the class is not
	 * null.
	 */
	private Collection<AssignmentDTO> getTopAssignments() throws ServiceProviderException {
        IAssignmentServiceProvider service = ServiceFactory.assignmentService();
        return service.getTopAssignments(ensureClass().getId());
    }
	
	/**
	 * Like getPublicGroups, but it filters on the INSTANCE privacy level.
	 */
	private static List<ITrackedObject> getInstanceGroups() throws ServiceProviderException {
		IQuestionGroupServiceProvider groupService = ServiceFactory.questionGroupService();
		return new ArrayList<ITrackedObject>(groupService.findTopGroupsByPrivacy(Constants.PRIVACY_LEVEL.INSTANCE)); 
	}

	/**
	 * Returns null when there is no session context. Otherwise it returns the groups tied to the
	 * context's user, whatever their privacy.
	 */
	private List<ITrackedObject> getAuthorGroups() throws ServiceProviderException {
		Context ctx = getContext();
		if ( ctx != null ){		
			IQuestionGroupServiceProvider groupService = ServiceFactory.questionGroupService();	
			return new ArrayList<ITrackedObject>(groupService.findUserGroups(ctx.getUser()));				
		}
		return null;
	}
	
	@GET
    @Path("{groupUid}")
    public QuestionGroupDTO getGroup(@PathParam("groupUid") UUID groupUid
            ) throws ServiceProviderException {

        return getGroup(request, groupUid);

    }

    /**
     * This static form lets code outside this resource fetch a group with the same visibility
     * check. It needs only the servlet request, not an instance of the resource.
     */
    public static QuestionGroupDTO getGroup(HttpServletRequest request, UUID groupUid
            ) throws ServiceProviderException {

        IQuestionGroupServiceProvider groupService = ServiceFactory.questionGroupService();
    	
        QuestionGroupDTO group = groupService.getGroup(groupUid);
        // A group the caller may not view gets the same 404 and message as a missing one, so the
        // response does not show whether the uid exists.
        if ((group == null) || !canView(request, group)){
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity("Group with id " + groupUid + " not found").build());
        }
        return group;

    }
    
    /**
     * Checks visibility from the group's privacy level and the id of its creating class, so
     * getCreator must not be null for a stored group.
     */
    private static boolean canView(HttpServletRequest request, QuestionGroupDTO group) throws ServiceProviderException {
        return canView(request, group.getPrivacy(), group.getCreator().getId());
    }
    
    /**
     * Exports a single group to the response.
     * @param groupUid
     * @param seamlessSharing Seamless Sharing of remote groups - default is false.
     */
    @GET
    @Path("{groupUid}/export")
    public Response exportGroup(@PathParam("groupUid") UUID groupUid,  @DefaultValue("false") @QueryParam("seamlessSharing") String seamlessSharing)
            throws ServiceProviderException {
    	// Boolean.parseBoolean treats anything other than a case-insensitive "true" as false. The
    	// default "false" and a value like "yes" both turn seamless sharing off.
    	boolean isSeamless = Boolean.parseBoolean(seamlessSharing);
        QuestionGroupDTO group = getGroup(groupUid);        
        return exportGroup(group, null, isSeamless);
    }
    
    /**
     * Returns null for a null group. The REST path never passes one, because getGroup throws
     * first. A null maximumPrivacy, as sent by the REST export, is passed to CMUtils unchanged.
     */
    public Response exportGroup(final QuestionGroupDTO group, final Constants.PRIVACY_LEVEL maximumPrivacy, final  boolean seamlessSharing)
    		throws ServiceProviderException {
    if (group != null) {
        // The zip is written only when the container streams the response body, after this method
        // has returned. StreamingOutput.write may throw only IOException, so
        // ServiceProviderException is wrapped in one.
        StreamingOutput stream = new StreamingOutput() {
            public void write(OutputStream outputStream) throws IOException {
                try {
                    exportGroupToStream(group, maximumPrivacy, outputStream, seamlessSharing);
                } catch (ServiceProviderException ex) {
                    throw new IOException(ex);
                }
            }
        };
            
        // The content type and the Content-Disposition file name "group.zip" are the same for
        // every group.
        Response.ResponseBuilder resp = Response.ok(stream);
        resp.type("application/zip");
        resp.header("Content-Disposition", "inline; filename=group.zip;");
        return resp.build();   
    }
    return null;
}
    
    /**
     * Goes through getPublishToInstances in order. The first instance that throws stops the loop,
     * so later instances are not told about the change.
     */
    private void unpublishGroup(QuestionGroupDTO group, boolean updateChildren) throws ServiceProviderException {
        List<InstanceDTO> instances = getPublishToInstances();
        if (log.isDebugEnabled()) {
            log.debug("Unpublishing group from linked instances");
        }
        for (InstanceDTO curInstance : instances) {
            unpublishGroupFromInstance(group, curInstance, updateChildren);
        }
    }
    
    /**
     * Sends the same request that updateGroupPrivacy(PrivacyChangeRequest) accepts: a POST to
     * /groups/{uid}/privacy on the remote instance. The body carries the group uid, the new
     * privacy PRIVATE and the updateChildren flag. The authorization query parameters are added to
     * the URL.
     */
    private String unpublishGroupFromInstance(QuestionGroupDTO group, InstanceDTO curInstance, boolean updateChildren) throws ServiceProviderException {
        if (log.isDebugEnabled()) {
            log.debug("Unpublishing Question Group " + group.getUid().toString() + " from instance " + curInstance.getUid().toString());
        } 
        StringBuilder urlBuilder = new StringBuilder(curInstance.getRestUrl());
        urlBuilder.append("/groups/").append(group.getUid().toString())
                .append("/privacy")
                .append("?")
                .append(getAuthorizationUrlParams());
        // A fresh Jersey client is made for each call and destroyed in the finally block, even if
        // the POST throws.
        Client client = Client.create();
        WebResource webResource = client.resource(urlBuilder.toString());
       JSONObject input = new JSONObject();
       
       // If a JSONException occurs, it is printed and the request is still sent with whatever
       // fields were already put.
       try {
			input.put("groupUid", group.getUid());
			input.put("newPrivacy", "PRIVATE");
			input.put("updateChildren", updateChildren);
		} catch (JSONException e) {
	
			e.printStackTrace();
		}
            
        ClientResponse clientResponse;
        String output;
        try {
            clientResponse = webResource.type("application/json").post(ClientResponse.class, input.toString());
            System.out.println("Output from Server .... \n");
            output = clientResponse.getEntity(String.class);
        } finally {
            client.destroy();
        }
        System.out.println(output);
        // Any status of 300 or above counts as failure. For example, a 404 from an instance
        // without the group raises a ServiceProviderException naming the instance and the status.
        // Statuses from 200 to 299 return the response body.
        if (clientResponse.getStatus() >= 300) {
            throw new ServiceProviderException("Unpublish from instance " + curInstance.getUid().toString() + " failed with status " + clientResponse.getStatus());
        }
        return output;
    }
    
    /** Publishes the specified Question Group to all the defined linked instances
     * @param groupUid  The group to publish
     * @return The number of linked instances the group was published to.
     * @throws ServiceProviderException 
     */
    @POST
    @Path("{groupUid}/publish")
    public int publishGroup(@PathParam("groupUid") UUID groupUid) throws ServiceProviderException {
        // Returns 0 without changing anything when the caller's class id differs from the group's
        // creator id, so only the creating class can publish.
        int published = 0;
        // Verify the group exists
        QuestionGroupDTO group = getGroup(groupUid);
        ClassDTO cls = ensureClass();
        if (cls.getId() == group.getCreatorId()) {
            published = publishGroup(group, cls);
        }        
        return published;
    }
    
    /**
     * Returns the number of linked instances that reported success. For example, with three
     * instances where one download fails, it returns 2 and still marks the group as published.
     */
    private int publishGroup(QuestionGroupDTO group, ClassDTO cls) throws ServiceProviderException {
    	// The group and all its descendants and questions are made PUBLIC before any instance
    	// downloads the export. The last argument is false, so this change does not itself trigger
    	// unpublishing on linked servers.
    	updateGroupPrivacy(group, Constants.PRIVACY_LEVEL.PUBLIC, true, false);
        List<InstanceDTO> instances = getPublishToInstances();
        // Every instance receives the same URL, which points back to this server's export endpoint
        // for the group.
        URL downloadUrl = getGroupDownloadUrl(group);
        int published = 0;
        for (InstanceDTO curInstance : instances) {
                boolean result = publishGroupToInstance(downloadUrl, cls, curInstance);
                if (result) {
                    published++;
                }
        }
        // The lastPublished stamp is set only when at least one instance accepted the download, so
        // it is left unchanged when every instance fails or none are set up.
        if (published > 0) {
            // We successfully published to at least one server
            markGroupAsPublished(group);
        }
        return published;
    }
    
    /**
     * Uses the service's save rather than saveGroup. Only the lastPublished date changes here.
     */
    private static void markGroupAsPublished(QuestionGroupDTO group) 
        throws ServiceProviderException {
        group.setLastPublished(new Date());
        ServiceFactory.questionGroupService().save(group);
    }
    
    private boolean publishGroupToInstance(URL downloadUrl, ClassDTO cls, InstanceDTO curInstance) throws ServiceProviderException {
        // Only the path is logged; the query carries the authorization parameters
        log.debug("Publishing Question Group " + downloadUrl.getPath() + " to instance " + curInstance.getUid().toString()); 
        return ModulesResource.downloadModuleToInstance(curInstance, cls, downloadUrl, getContext());
    }
    
    /**
     * Builds the server URL, then "rest/groups/{uid}/export?", then the authorization parameters.
     * The path segment is appended directly, so the result depends on how the server URL ends.
     * Returns null if the text is not a valid URL.
     */
    private URL getGroupDownloadUrl(QuestionGroupDTO group) throws ServiceProviderException {
        URL localUrl = GatewayService.getServerURL();
        StringBuilder builder = new StringBuilder(localUrl.toString());
        builder.append("rest/groups/").append(group.getUid().toString()).append("/export?").append(getAuthorizationUrlParams());
        try {
            return new URL(builder.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
       
        return null;
    }
    
    /**
     * Wraps the single group in a list because CMUtils builds a CM document from a list of group
     * DTOs. maximumPrivacy and seamlessSharing are passed through unchanged.
     */
    private static void exportGroupToStream(QuestionGroupDTO group,
            Constants.PRIVACY_LEVEL maximumPrivacy, OutputStream outputStream, boolean seamlessSharing) throws ServiceProviderException, IOException {
        List<QuestionGroupDTO> groups = new ArrayList<QuestionGroupDTO>(); 
        groups.add(group);  
        CM cm;
        try {
            // Both gateway exceptions are turned into ServiceProviderException. The
            // StreamingOutput in exportGroup then turns that into an IOException.
            cm = CMUtils.cmFromGroupDTOs(groups, true, maximumPrivacy, seamlessSharing);
        } catch (UnknownModeException e) {
            throw new ServiceProviderException(e);
        } catch (InitException e) {
            throw new ServiceProviderException(e);
        }        
        // Closing the ZipOutputStream finishes the archive, writing its central directory, and per
        // java.util.zip also closes the underlying response stream.
        ZipOutputStream zip = new ZipOutputStream(outputStream);
        CMUtils.writeToZip(cm, zip);
        zip.flush();
        zip.close();
        outputStream.flush();                   
    }
    
    
    @GET
    @Path("{groupUid}/groups")
    public List<QuestionGroupDTO> getGroupGroups(@PathParam("groupUid") UUID groupUid) throws ServiceProviderException {
    	QuestionGroupDTO group;
    	
    	// Unlike the question, info field and subject endpoints, this endpoint and the children
    	// and assignments endpoints catch the 404 from getGroup. They send a null body instead of
    	// an error when the group is missing or hidden.
    	try {
    		group = getGroup(groupUid);
    	}catch (WebApplicationException ex){
    		group = null;
    	}
        
        return getGroupGroups(group);
    }
    
    /**
     * Returns the direct subgroups only; deeper levels need further calls. A null group yields
     * null.
     */
    public List<QuestionGroupDTO> getGroupGroups(QuestionGroupDTO group) throws ServiceProviderException {
        if (group != null) {
            IQuestionGroupServiceProvider groupService = ServiceFactory.questionGroupService();
            return groupService.findGroupsByParent(group);
        }
        
        return null;    	
    }
    
    @GET
    @Path("{groupUid}/children")
    public List<ITrackedObject> getGroupChilden(@PathParam("groupUid") UUID groupUid) throws ServiceProviderException {
    	QuestionGroupDTO group;
    	
    	try {
    		group = getGroup(groupUid);
    	}catch (WebApplicationException ex){
    		group = null;
    	}
        
        return getGroupChilden(group);
    }   
    
    /**
     * Subgroups come first in the list, then assignments when the assignment repository is
     * enabled. A null group yields null rather than an empty list.
     */
    public List<ITrackedObject> getGroupChilden(QuestionGroupDTO group) throws ServiceProviderException {
        if (group != null) {
        	ArrayList<ITrackedObject> output = new ArrayList<ITrackedObject>();
        	output.addAll(getGroupGroups(group));
        	if (VelreNorSystemConfiguration.isENABLE_ASSIGNMENT_REPOSITORY()) {
        		output.addAll(getGroupAssignments(group));
        	}
            return output;
            
        }       
        return null;    	
    }
    
    @GET
    @Path("{groupUid}/assignments")
    public List<AssignmentDTO> getGroupAssignments(@PathParam("groupUid") UUID groupUid) throws ServiceProviderException {
    	QuestionGroupDTO group;
    	
    	try {
    		group = getGroup(groupUid);
    	}catch (WebApplicationException ex){
    		group = null;
    	}
        
        return getGroupAssignments(group);
    }    
    
    /**
     * Looks up the assignments by the group's numeric id, not its uid.
     */
    private static List<AssignmentDTO> getGroupAssignments(QuestionGroupDTO group) throws ServiceProviderException {
        if (group != null) {
            IAssignmentServiceProvider service = ServiceFactory.assignmentService();
            return service.getAssignmentsInGroup(group.getId());
        }        
        return null;    	
    }
    
    @GET
    @Path("{groupUid}/questions")
    public List<QuestionHeaderDTO> getGroupQuestions(@PathParam("groupUid") UUID groupUid) throws ServiceProviderException {
        // getGroup throws for a missing or hidden group, so the null branch below is reached only
        // if getGroup returns null. The search uses the resource's own QuestionSearcher, then
        // narrows it to this group.
        QuestionGroupDTO group = getGroup(groupUid);
        if (group != null) {
            QuestionSearcher searcher = getQuestionSearcher();
            searcher.setQuestionGroup(group);
            return getQuestions(searcher);
        }
        return null;    	
    }
    
    
    @GET
    @Path("{groupUid}/infofields")
    public List<InformationFieldBean> getGroupInfoFields(@PathParam("groupUid") UUID groupUid) throws ServiceProviderException {
        QuestionGroupDTO group = getGroup(groupUid);
        if (group != null) {
        	
        	// An authorized caller sees info fields up to the PRIVATE level, while anyone else
        	// sees only fields from PUBLIC questions.
        	if ( checkAuthorized() ){
        		return getClassInformationFields(group);
        	}else {
        		return getPublicInformationFields(group);
        	}            
        }
        return null;    	
    }
    
    /**
     * InfoFieldMap turns the raw field strings returned by the service into InformationFieldBean
     * objects.
     */
    private static List<InformationFieldBean> getPublicInformationFields(QuestionGroupDTO group) throws ServiceProviderException {
    	IQuestionHeaderServiceProvider service = ServiceFactory.questionHeaderService();
    	List<String> infos = service.getInfoFieldsByQuestionGroup(group, Constants.PRIVACY_LEVEL.PUBLIC, false);
    	InfoFieldMap map = new InfoFieldMap(infos);
    	return map.getBeans();
    }
    
    private static List<InformationFieldBean> getClassInformationFields(QuestionGroupDTO group) throws ServiceProviderException {
    	IQuestionHeaderServiceProvider service = ServiceFactory.questionHeaderService();
    	List<String> infos = service.getInfoFieldsByQuestionGroup(group, Constants.PRIVACY_LEVEL.PRIVATE,false);
    	InfoFieldMap map = new InfoFieldMap(infos);
    	return map.getBeans();
    }
    
    
    @GET
    @Path("{groupUid}/subjects")
    public List<SubjectDTO> getGroupSubjects(@PathParam("groupUid") UUID groupUid) throws ServiceProviderException {
        QuestionGroupDTO group = getGroup(groupUid);
        if (group != null) {
        	// The subject lookup uses the uid from the path. getGroup above is needed only for its
        	// visibility check.
        	return ServiceFactory.subjectService().findByQuestionGroupUid(groupUid);
        }
        
        return null;    	
    }
    
    
    @GET
    @Path("{groupUid}/questions/count")
    public Integer countGroupQuestions(@PathParam("groupUid") UUID groupUid) throws ServiceProviderException {
        // Returns 0 rather than null when no group is found, matching the Integer count type.
        QuestionGroupDTO group = getGroup(groupUid);
        if (group != null) {
            QuestionSearcher searcher = getQuestionSearcher();
            searcher.setQuestionGroup(group);
            return countQuestions(searcher);
        }        
        return 0;
    }
    
    
	
	@GET
    @Path("/search")
	public List<ITrackedObject> searchGroups(
			@DefaultValue("") @QueryParam("term") String term
			) throws ServiceProviderException {
		
		 // Uses the same source dispatch as getGroups. An empty term, the default, is passed to
		 // each search unchanged.
		 if ( checkAuthorized() ){
	           if (source.compareToIgnoreCase("author") == 0 ){
	               return searchAuthorGroups(term);
	           }
	           if (source.compareToIgnoreCase("instance") == 0){
	               return searchInstanceGroups(term);
	           }
	           
	           if (source.equalsIgnoreCase("class")){
	        	   return searchClassGroups(term);
	           }

	           return searchPublicGroups(term);
	       }else {
	           return searchPublicGroups(term);
	       }
	     
	}
	
	private static List<ITrackedObject> searchPublicGroups(String term) throws ServiceProviderException {
		IQuestionGroupServiceProvider groupService = ServiceFactory.questionGroupService();
		return new ArrayList<ITrackedObject>(groupService.findQuestionGroupsByPrivacyAndSearchTerm(Constants.PRIVACY_LEVEL.PUBLIC, term)); 	 
	}
	/**
	 * Searches groups across the caller's class and its ancestors. Assignments matching the term
	 * over the same classes are always added, with no check of the assignment repository setting.
	 */
	private List<ITrackedObject> searchClassGroups(String searchTerm) throws ServiceProviderException {
		IQuestionGroupServiceProvider groupService = ServiceFactory.questionGroupService();
		List<ClassDTO> ancestors = SystemConf.getClassAncestors(ensureClass());
		List<ITrackedObject> groups = new ArrayList<ITrackedObject>(); 
		groups.addAll(groupService.findQuestionGroupsByClassesAndSearchTerm(ancestors, searchTerm));
		groups.addAll(AssignmentsResource.searchClassAssignments(ancestors, searchTerm));
		return groups;
	}
	
	/**
	 * Needs a session context with a user. The user id is boxed to a Long for the service call.
	 */
	private List<ITrackedObject> searchAuthorGroups(String searchTerm) throws ServiceProviderException {
		IQuestionGroupServiceProvider groupService = ServiceFactory.questionGroupService();
		return new ArrayList<ITrackedObject>(groupService.findQuestionGroupsByUserAndSearchTerm(Long.valueOf(getContext().getUser().getId()), searchTerm));
	}

	private static List<ITrackedObject> searchInstanceGroups(String searchTerm) throws ServiceProviderException {
		IQuestionGroupServiceProvider groupService = ServiceFactory.questionGroupService();
		return  new ArrayList<ITrackedObject>(groupService.findQuestionGroupsByPrivacyAndSearchTerm(Constants.PRIVACY_LEVEL.INSTANCE, searchTerm));        
	}

	/*
	 * Creates a group - either top level as a direct child of a class or nested in the hierarchy
	 */
	@POST
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public QuestionGroupDTO createGroup(QuestionGroupDTO group)
			throws ServiceProviderException {
		// ensureAuthorized supplies the author uid that is stamped as createdBy. The group is
		// saved only when isAllowed accepts its creator as the caller's class, and null is
		// returned otherwise.
		UUID authorUid = ensureAuthorized();
		if (isAllowed(group)){
			IQuestionGroupServiceProvider groupService = ServiceFactory.questionGroupService();
			group.setCreatedBy(authorUid);	
			groupService.saveGroup(group);
			return group;
		}
		return null;
	}
	
	@PUT
	@Path("{groupUid}")
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public QuestionGroupDTO updateGroup(QuestionGroupDTO group) throws ServiceProviderException {
		UUID authorUid = ensureAuthorized();		
		// The stored copy is looked up by the uid in the request body, not by the path parameter.
		final QuestionGroupDTO stored = ServiceFactory.questionGroupService().getGroup(group.getUid());
		// Four checks must all pass. The stored row must exist. Its numeric id must match the
		// body's id, so a body cannot pair one group's uid with another group's id. Both the
		// stored and the incoming groups must belong to the caller's class, so ownership cannot be
		// moved to another class. Otherwise null is returned.
		if (stored != null && Long.valueOf(stored.getId()).equals(Long.valueOf(group.getId())) && isAllowed(stored) && isAllowed(group)){
			final QuestionGroupDTO parent = group.getParent();
			// A parent from another class is rejected with both creator ids in the message. For
			// example, parent 7 and group 9 give "Parent must belong to the same class 7 9".
			if (parent != null ) {
				final long parentCreatorId = parent.getCreatorId();
				final long groupCreatorId = group.getCreatorId();
				if ( parentCreatorId != groupCreatorId) {
					throw new ServiceProviderException("Parent must belong to the same class " + parentCreatorId + " " + groupCreatorId);
				}
				// Compares the parent's id with the group's own id, so a group naming itself as
				// parent is rejected before saving.
				if ( parent.getId() == group.getId()) {
					throw new ServiceProviderException("Group cannot be a parent of itself");
				}				
			}
			IQuestionGroupServiceProvider groupService = ServiceFactory.questionGroupService();
			group.setModifiedBy(authorUid);	
			groupService.saveGroup(group);
			return group;	
		}
		return null;
	}
	
	
	/** Updates the privacy level of a Question Group and its descendants
	 * @param changeRequest A PrivacyChangeRequest object containing the group uid and the new privacy level.
	 * @return true if the group was found and updated
	 * @throws ServiceProviderException
	 */
	
	@POST
	@Path("{groupUid}/privacy")
	@Consumes({ MediaType.APPLICATION_JSON})
	public boolean updateGroupPrivacy(PrivacyChangeRequest changeRequest)
			throws ServiceProviderException {
		if (log.isDebugEnabled()) {
			log.debug("Setting privacy of group " + changeRequest.getGroupUid().toString() + " to " + changeRequest.getNewPrivacy().toString() + " children " + String.valueOf(changeRequest.getUpdateChildren()));
		}
		ClassDTO cls = ensureClass();
		IQuestionGroupServiceProvider service = ServiceFactory.questionGroupService();        
        // The lookup is scoped to the caller's class id. Per the service method's name, it matches
        // a group by its uid or by the uid it was cloned from.
        QuestionGroupDTO group = service.getGroupByUidOrClonedFrom(changeRequest.getGroupUid(), cls.getId());
        if (group != null) {
        	// Passes true for updateLinkedServers, so a privacy change received here can in turn
        	// send unpublish requests to this server's own linked instances.
        	return updateGroupPrivacy(group, changeRequest.getNewPrivacy(), changeRequest.getUpdateChildren(), true);
        }
        if (log.isDebugEnabled()) {
        	log.debug("Group not found " + changeRequest.getGroupUid().toString());
        }
        return false;
		
	}
	
	/** Updates the privacy level of a Question Group and, optionally, its descendants
	 * @param group The group to update
	 * @param newPrivacy The new privacy level
	 * @param updateChildren Whether subgroups are updated as well
	 * @param updateLinkedServers Whether the group is unpublished from linked instances when no longer shared
	 * @return true
	 * @throws ServiceProviderException
	 */
	
	private boolean updateGroupPrivacy(QuestionGroupDTO group, Constants.PRIVACY_LEVEL newPrivacy, boolean updateChildren, boolean updateLinkedServers)
			throws ServiceProviderException {
		UUID authorUid = ensureAuthorized();
		// Privacy levels are compared by identity, so an unchanged level skips the save and the
		// modifiedBy stamp. Children and questions are still processed below.
		final boolean privacyChanged = group.getPrivacy() != newPrivacy;
		if (privacyChanged) {
			group.setModifiedBy(authorUid);	
			group.setPrivacy(newPrivacy);	
			IQuestionGroupServiceProvider groupService = ServiceFactory.questionGroupService();
			groupService.saveGroup(group);
		}
		// With updateChildren set, questions and every subgroup are updated recursively to the
		// group's own privacy, which was just set to newPrivacy. Without it, only the group's
		// direct questions change.
		if (updateChildren) {
			updateGroupChildPrivacy(group, updateLinkedServers);
		}else {
			updateQuestionsPrivacy(getGroupQuestions(group), newPrivacy);
		}
		
		try {
			// Unpublishing happens only when the caller asked for it, the level really changed,
			// and the new level's id is above LINKED_SERVERS. A UniformInterfaceException from the
			// remote call is turned into a ServiceProviderException.
			if (updateLinkedServers && privacyChanged && newPrivacy.id() > Constants.PRIVACY_LEVEL.LINKED_SERVERS.id()) {
				unpublishGroup(group, updateChildren);
			}
		}catch (UniformInterfaceException ex) {
			throw new ServiceProviderException(ex);
		}
					
		return true;
		
	}
	
	/**
	 * Uses group.getPrivacy(), which the caller has already set. It calls the private static
	 * getGroupQuestions, which builds a new QuestionSearcher, and the public getGroupGroups
	 * overload that takes a DTO.
	 */
	private void updateGroupChildPrivacy(QuestionGroupDTO group, boolean updateLinkedServers) throws ServiceProviderException {
		updateQuestionsPrivacy(getGroupQuestions(group), group.getPrivacy());
		// updateChildren is always true here, so the recursion runs through every descendant
		// group. Each level saves itself and may send its own unpublish requests.
		updateGroupsPrivacy(getGroupGroups(group), group.getPrivacy(), true, updateLinkedServers);
	}
	
	private void updateGroupsPrivacy(List<QuestionGroupDTO> groups, Constants.PRIVACY_LEVEL newPrivacy, boolean updateChildren, boolean updateLinkedServers) throws ServiceProviderException {
		for (QuestionGroupDTO curGroup: groups) {
			updateGroupPrivacy(curGroup, newPrivacy, updateChildren, updateLinkedServers);
		}
	}
	
	/**
	 * Takes no checked exception, so the per-question helper has to wrap save failures itself.
	 */
	private static void updateQuestionsPrivacy(List<QuestionHeaderDTO> questions, Constants.PRIVACY_LEVEL newPrivacy) {
		for (QuestionHeaderDTO curQuestion: questions) {
			updateQuestionPrivacy(curQuestion, newPrivacy);
		}
	}
	
	/**
	 * Saves only when the level differs, so questions already at newPrivacy cause no write.
	 */
	private static void updateQuestionPrivacy(QuestionHeaderDTO question, Constants.PRIVACY_LEVEL newPrivacy) {
		if (question.getPrivacy() != newPrivacy) {
			question.setPrivacy(newPrivacy);
			try {
				IQuestionHeaderServiceProvider service = ServiceFactory.questionHeaderService();
				service.save(question);
			}catch (ServiceProviderException ex) {
				// A failed save becomes a WebApplicationException. It stops the rest of the
				// privacy walk, and earlier saves stay in place.
				throw new WebApplicationException(ex);
			}
		}
	}
	
	/**
	 * Unlike the REST question listing, this builds a plain QuestionSearcher with only the group
	 * set. It passes null as the second search argument.
	 */
	private static List<QuestionHeaderDTO> getGroupQuestions(QuestionGroupDTO group) throws ServiceProviderException {
		IQuestionHeaderServiceProvider service = ServiceFactory.questionHeaderService();
    	QuestionSearcher searcher = new QuestionSearcher();
    	searcher.setQuestionGroup(group);
    	return service.searchQuestions(searcher, null);
		
	}
	
	
	@DELETE
	@Path("{groupUid}")
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public QuestionGroupDTO deleteGroup(@PathParam("groupUid") UUID groupUid)
			throws ServiceProviderException {
		// getGroup already throws 404 for a missing or hidden group. The check below also returns
		// 404 when the caller's class did not create the group.
		QuestionGroupDTO group = getGroup(groupUid);
		
		if ((group == null) || !isAllowed(group)) {
			throw new WebApplicationException(
					Response.status(Response.Status.NOT_FOUND)
							.entity("Group with uid " + groupUid + " not found")
							.build());
		}
		
		// Deletion is left to QuestionGroupManager, built for the caller's class. Any exception it
		// raises, checked or not, is wrapped in ServiceProviderException.
		try{
			QuestionGroupManager groupManager = getQuestionGroupManager();
			groupManager.deleteGroup(group);
		}catch(Exception ex){
			throw new ServiceProviderException(ex);			
		}			
		return group;
	}

	/**
	 * Calls ensureAuthorized for its side effects before comparing. It allows only a group whose
	 * creator equals the caller's class under ClassDTO.equals.
	 */
	protected boolean isAllowed(QuestionGroupDTO group) {
		ensureAuthorized();
		if (ensureClass().equals(group.getCreator())) {
			return true;
		} 
		return false;
	}

	/**
	 * A new manager is built for each call, bound to the current caller's class.
	 */
	private QuestionGroupManager getQuestionGroupManager() throws Exception{
		return new QuestionGroupManager(ensureClass());
	}
}
