/*
 * Base class for REST resources: it holds the injected request and response, plus query parameters
 * for question search, and gives subclasses shared helpers for session authorization, class
 * privilege checks, question listing and counting, and administrator mail. Authorization reads the
 * session attributes "rest_authorized" and "rest_authorization" (token or context mode) together
 * with the session Context, and ensureAuthorized and ensureClass turn failures into HTTP error
 * responses. getQuestions and countQuestions route on the source parameter to a helper that sets
 * privacy and class ids on a QuestionSearcher from getQuestionSearcher, then query the question
 * header service. List queries also get a QuestionSorterPager built from sortBy, order, page and
 * pageSize, and the helpers overwrite privacy on whatever searcher they receive.
 */
package com.tallezo.velrenor.rest.resources;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.mail.exception.MailException;
import com.tallezo.velrenor.mail.mailsender.IMailSender;
import com.tallezo.velrenor.mail.mailsender.MailSenderFactory;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.instance.IInstanceServiceProvider;
import com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider;
import com.tallezo.velrenor.persistence.service.question.QuestionSearcher;
import com.tallezo.velrenor.persistence.service.questionheader.IQuestionHeaderServiceProvider;
import com.tallezo.velrenor.persistence.service.userrolesinclasses.IUserRolesInClassesServiceProvider;
import com.tallezo.velrenor.pm.Constants;
import com.tallezo.velrenor.pm.Constants.PRIVACY_LEVEL;
import com.tallezo.velrenor.pm.QuestionSorterPager;
import com.tallezo.velrenor.pm.QuestionSorterPager.ORDER;
import com.tallezo.velrenor.pm.QuestionSorterPager.SORT_BY;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.InstanceDTO;
import com.tallezo.velrenor.pm.dto.QuestionHeaderDTO;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.pm.dto.UserRolesInClassesDTO;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.roleprivileges.Privilege;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

public abstract class RestResource{

    @Context
    protected HttpServletRequest request;
    @Context
    protected HttpServletResponse response;
    /**
     * Defaults to "class", so an authorized caller who sends no source goes down the class route,
     * which needs a current class and fails with 401 without one.
     */
    @QueryParam(value = "source")
    @DefaultValue(value = "class")
    protected String source;

    /**
     * Resolved through SORT_BY.getByName when the pager is built; this default also decides the
     * implicit order when no order parameter is given.
     */
    @QueryParam(value = "sortBy")
    @DefaultValue(value = "created")
    private String sortByString;
    /**
     * Page index and page size are handed to QuestionSorterPager without range checks here.
     */
    @QueryParam(value = "page")
    @DefaultValue(value = "0")	
    private Integer page;
    @QueryParam(value = "pageSize")
    @DefaultValue(value = "5")	
    private Integer pageSize;
    /**
     * Empty by default, which matches neither "asc" nor "desc", so the order then comes from the
     * sort field.
     */
    @QueryParam(value = "order")
    @DefaultValue(value = "")
    private String orderString;
    @QueryParam(value = "lang")
    @DefaultValue(value = "")
    private String lang;
    /**
     * The literal string "null" is the no-filter marker; any other value is parsed as a number in
     * getQuestionSearcher.
     */
    @QueryParam(value = "difficulty")
    @DefaultValue(value = "null")
    private String difficultyString;
    @QueryParam(value = "info")
    @DefaultValue(value = "")
    private String info;
    @QueryParam(value = "term")
    @DefaultValue(value = "")
    private String term;	
    @QueryParam(value = "type")
    @DefaultValue(value = "")
    private String questionType;


    protected String getSource(){
        return source;
    }



    protected com.tallezo.velrenor.session.Context getContext(){
	return getContext(request);
    }

    /**
     * getSession(true) creates a session when none exists, and the VelreNor Context is then looked
     * up from that session.
     */
    protected static com.tallezo.velrenor.session.Context getContext(HttpServletRequest request){
	HttpSession session = request.getSession(true);
	if(session == null) {
	    return null;
	}

	return com.tallezo.velrenor.session.Context.getContext(session);
    }


    /**
     * Get the classes that this user could potentially see content from It should just return
     * all classes this user is an instructor for
     * 
     * @return
     * @throws ServiceProviderException
     */
    protected Long[] getUserClassIds() throws ServiceProviderException{
	return getUserClassIds(getContext().getUser());
    }

    protected static Long[] getUserClassIds(UserDTO user) throws ServiceProviderException{

	// role type 1: instructor
	List<UserRolesInClassesDTO> list = ServiceFactory.userRolesInClassesService().findClassesForUserByRoleType(user.getId(), 1);
	// A set drops duplicate class ids when the user holds the instructor role in the same class
	// more than once; the returned array follows set iteration order, and a user with no such
	// roles gets an empty array.
	Set<Long> classIds = new HashSet<Long>(list.size());
	for(UserRolesInClassesDTO uric : list) {
	    classIds.add(uric.getClassId());
	}
	return classIds.toArray(new Long[0]);
    }

    /**
     * Name sorts default to ascending and every other sort field to descending.
     */
    private ORDER getOrder(SORT_BY sortBy){
	if(sortBy == SORT_BY.NAME) {
	    return ORDER.ASCENDING;
	} else {
	    return ORDER.DESCENDING;
	}
    }

    protected QuestionSorterPager getQuestionSorterPager(){
	SORT_BY sortBy = SORT_BY.getByName(sortByString);
	ORDER order;
	// Matching is exact and case-sensitive, so "ASC" falls through to the default; for example
	// sortBy=name with no order gives ASCENDING, while sortBy=created with order=asc also gives
	// ASCENDING.
	if(orderString.compareTo("asc") == 0) {
	    order = ORDER.ASCENDING;
	} else if(orderString.compareTo("desc") == 0) {
	    order = ORDER.DESCENDING;
	} else {
	    order = getOrder(sortBy);
	}
	return new QuestionSorterPager(sortBy, order, pageSize, page);
    }


    protected boolean checkAuthorized(){
	return checkAuthorized(request);
    }


    /**
     * True exactly when an author uid can be resolved from the session; it never throws a 401
     * itself.
     */
    private static boolean checkAuthorized(HttpServletRequest request){
	if(getAuthorizedAuthorUid(request) != null) {
	    return true;
	}
	return false;
    }
    
    /**
     * Mails one message to every administrator whose email contains "@"; others are skipped
     * without notice. Errors from creating the sender or from sending are both rethrown as
     * ServiceProviderException, and send is still called when no address qualifies.
     */
    protected void sendAdministratorMessage(String subject, String body) throws ServiceProviderException{
	IProfileServiceProvider service = ServiceFactory.profileService();
	List<UserDTO> recipients = service.findAllAdministrators();
	IMailSender sender;
	try {
	    sender = MailSenderFactory.sender();
	} catch (Exception ex) {
	    throw new ServiceProviderException(ex);
	}
	sender.setSubject(subject);
	sender.setTextMessage(body);
	List<String> recipentAddresses = new ArrayList<String>(recipients.size());
	for (UserDTO curUser: recipients){
	    if (curUser.getEmail() != null && curUser.getEmail().contains("@"))
		recipentAddresses.add(curUser.getEmail());
	}
	sender.setToAddressList(recipentAddresses);
	try {
	    sender.send();
	} catch (MailException e) {
	    throw new ServiceProviderException(e);
	}
    }
    
    /**
     * Check if a user is authorized based on their user session
     * 
     * @param request
     * @return null if the user is not logged in, otherwise the wiki authorUid of the author
     */

    public static UUID getAuthorizedAuthorUid(HttpServletRequest request){

	// getSession() creates a session if needed, so the attribute lookups below work on a fresh
	// session and then simply find nothing.
	HttpSession session = request.getSession();
	Boolean authorizedAttr = (Boolean) session.getAttribute("rest_authorized");
	// Only accept an authorized attribute if there is also a VelreNor context
	boolean authorized = Boolean.TRUE.equals(authorizedAttr) && getContext(request) != null;
	if(authorized) {

	    // We can get the instance and authorUid either by token
	    if (((String)request.getSession().getAttribute("rest_authorization")).equals("token")){
		return UUID.fromString(request.getParameter("authorUid"));
	    }
	    // or by Maple TA context
	    else{
		// In context mode the author uid belongs to the session user; a lookup failure is logged
		// and treated as not authorized.
		UserDTO user = getContext(request).getUser();
		try {
		    return user.getCreateAuthorUid();
		} catch (ServiceProviderException e) {
		    e.printStackTrace();
		    return null;
		}
	    }
	}

	return null;

    }


    /**
     * @return 401 UNAUTHORIZED unless the user is logged in, otherwise the author uid of the logged in user
     */
    protected UUID ensureAuthorized(){
	return ensureAuthorized(request);
    }

    /**
     * Callers get either a non-null uid or a 401 response carrying a plain text message, so code
     * after this call can rely on the uid being present.
     */
    protected static UUID ensureAuthorized(HttpServletRequest request){
	UUID result = getAuthorizedAuthorUid(request);
	if(result == null) {
	    throw(new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(
		    "User session required").build()));
	}

	return result;
    }


    /**
     * @return 401 UNAUTHORIZED unless the user is an instructor in the current class
     */
    protected ClassDTO ensureClass(){
	// All privileges are passed, and any one of them matching a role is enough, because the role
	// checks return true on the first match.
	return ensureClass(EnumSet.allOf(ClassPrivilege.class));
    }

    protected ClassDTO ensureClass(EnumSet<ClassPrivilege> privileges){
	return ensureClass(request, privileges);
    }


    /**
     * The checks run in order: session authorization, then presence of a current class, then the
     * role check, each failing with 401; a service error during the role check becomes 500.
     */
    private static ClassDTO ensureClass(HttpServletRequest request, EnumSet<ClassPrivilege> privileges){

	if(ensureAuthorized(request) != null) {

	    ClassDTO currentClass = getContext(request).getClassDTO();
	    // The id is read before the null check; it is 0 only when there is no class, and that case
	    // throws just below.
	    long currentClassId = currentClass == null?0:currentClass.getId();

	    if(currentClass == null){
		throw(new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(
			"User must be in a class").build()));
	    }

	    try {
		if(!(userHasRoleInClass(request, currentClassId, privileges))) {
		    throw(new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(
			    "User is not an instructor in the current class").build()));
		}
	    } catch (ServiceProviderException e) {
		e.printStackTrace();
		throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
	    };

	    return currentClass;
	}

	return null;
    }


    /**
     * In token mode the decision uses the class id stored in the context and the author uid from
     * the request. In context mode it uses the logged-in user's roles, or the authorUid query
     * parameter when nobody is logged in, and a missing parameter gives 400.
     */
    protected static boolean userHasRoleInClass(HttpServletRequest request, long checkClass, EnumSet<ClassPrivilege> privileges)
    throws ServiceProviderException{

	// We can get privileges either by token 
	if (((String)request.getSession().getAttribute("rest_authorization")).equals("token")){

	    // Non-positive class ids are refused outright in token mode; for example checkClass 0
	    // returns false without any lookup.
	    if(checkClass > 0) {
		// the class the token was issued for, or one the author has a role in here
		return checkClass == getContext(request).getCid()
		    || userHasRoleInClass(ensureAuthorized(request), checkClass, privileges);
	    } else {
		return false;
	    }
	}

	// or by Maple TA context
	else{

	    UserDTO user = getContext(request).getUser(); 
	    if (user != null && user.getId() > 0){ // Maple TA logged in
		return userHasRoleInClass(user, checkClass, privileges);

	    } else { // Maple TA not logged in

		String authorUidParam = request.getParameter("authorUid");
		if(authorUidParam == null) {
		    throw(new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(
			    "Must specify author uid").build()));
		}
		UUID authorUid = UUID.fromString(authorUidParam);
		return (userHasRoleInClass(authorUid, checkClass, privileges));		
	    }
	}
    }


    /**
     * Loads every role the author holds in the class and returns true on the first role and
     * privilege pair that matches, so an author with no roles there gets false.
     */
    private static boolean userHasRoleInClass(UUID authorUid, long checkClass, EnumSet<ClassPrivilege> privileges)
    throws ServiceProviderException  {


	IUserRolesInClassesServiceProvider rolesService = ServiceFactory.userRolesInClassesService();
	List<RolePrivilegesDTO> roles = rolesService.findRolesInClassByAuthor(checkClass, authorUid);
	for(RolePrivilegesDTO role : roles) {
	    for(ClassPrivilege priv : privileges) {
		if(priv.hasPrivilege(role)) {
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * A system role that extends class privileges stands in for a class membership in every class,
     * so such a user is checked against that role no matter which class is asked. Otherwise only
     * the user's one membership record in the class is used, and no record means false.
     */
    protected static boolean userHasRoleInClass(UserDTO checkUser, long checkClass, EnumSet<ClassPrivilege> privileges)
    throws ServiceProviderException{

	RolePrivilegesDTO classRole = null;
	if(checkUser.getSystemRole().isExtendClassPrivileges()) {
	    classRole = checkUser.getSystemRole();
	} else {
	    IUserRolesInClassesServiceProvider roleServiceProvider = ServiceFactory
	    .userRolesInClassesService();
	    UserRolesInClassesDTO uric = roleServiceProvider.findUserInClass(checkClass, checkUser.getId());
	    if(uric != null) {
		classRole = uric.getRoleDTO();
	    }
	}

	if(classRole == null) {
	    return false;
	}
	for(Privilege priv : privileges) {
	    if(priv.hasPrivilege(classRole)) {
		return true;
	    }
	}
	return false;
    }

    
    /**
     * Mirrors countQuestions route for route, so a list and its count agree for the same source
     * and searcher settings. Source matching ignores case, and unknown values fall back to public
     * questions.
     */
    protected List<QuestionHeaderDTO> getQuestions(
    		QuestionSearcher searcher) throws ServiceProviderException{
		// Get the source type from the URL string
	// anonymous users can only access public questions
	if (checkAuthorized()){
	    // Check if this is from an author/private?
	    if (source.compareToIgnoreCase("author") == 0)
		return getAuthorQuestions(searcher);	    
	    // Check if this is published to the instance and an instance question
	    else if (source.compareToIgnoreCase("instance") == 0)
		return getInstanceQuestions(searcher);
	    else if(source.equalsIgnoreCase("class"))
		return getClassQuestions(searcher);
	    else
		return getPublicQuestions(searcher);
	}
	else
	    return getPublicQuestions(searcher);
    }
    
    

    /**
     * Each call builds a new searcher; language, info, term and type are passed even when they are
     * empty strings.
     */
    protected QuestionSearcher getQuestionSearcher(){
    	QuestionSearcher searcher = new QuestionSearcher();
    	searcher.setLanguage(lang);
    	
    	if(difficultyString.compareTo("null") != 0){
    		
			// A value such as "0.5" becomes 0.5, and non-numeric text throws NumberFormatException
			// out of this method.
			searcher.setDifficulty(Double.valueOf(difficultyString));
    	}
    	searcher.setInfoFieldValues(info);
    	searcher.setSearchTerm(term);
    	searcher.setQuestionType(questionType);
        return searcher;
        
    }


    private List<QuestionHeaderDTO> getPublicQuestions( QuestionSearcher searcher ) throws ServiceProviderException{
	IQuestionHeaderServiceProvider questionService = ServiceFactory.questionHeaderService();
	// Only privacy is set here; any class ids already on the searcher stay as they were.
	searcher.setPrivacy(PRIVACY_LEVEL.PUBLIC);
	return questionService.searchQuestions(searcher, getQuestionSorterPager());
    }

    /**
     * The array has the same length and order as the ancestor list that SystemConf returns.
     */
    protected static Long[] getClassAncestorIds(ClassDTO cls){
	List<ClassDTO> classes = SystemConf.getClassAncestors(cls);
	int i = 0;
	Long[] ids = new Long[classes.size()];
	for(ClassDTO c : classes) {
	    ids[i++] = c.getId();
	}
	return ids;
    }
    
    private List<QuestionHeaderDTO> getClassQuestions(QuestionSearcher searcher ) throws ServiceProviderException{
	IQuestionHeaderServiceProvider questionService = ServiceFactory.questionHeaderService();
	// ensureClass throws 401 when the caller has no current class or no privilege in it, so the
	// class route can fail even for an authorized user.
	ClassDTO cls = ensureClass();
	searcher.setClassId(getClassAncestorIds(cls));
	searcher.setPrivacy(Constants.PRIVACY_LEVEL.PRIVATE);
	return questionService.searchQuestions(searcher, getQuestionSorterPager());
    }

    
    /**
     * Instance questions are filtered by privacy alone, with no class or author restriction.
     */
    private List<QuestionHeaderDTO> getInstanceQuestions(QuestionSearcher searcher ) throws ServiceProviderException{
	IQuestionHeaderServiceProvider questionService = ServiceFactory.questionHeaderService();
	searcher.setPrivacy(PRIVACY_LEVEL.INSTANCE);
	return questionService.searchQuestions(searcher, getQuestionSorterPager());
    }
    
    private List<QuestionHeaderDTO> getAuthorQuestions(QuestionSearcher searcher ) throws ServiceProviderException{
	IQuestionHeaderServiceProvider questionService = ServiceFactory.questionHeaderService();
	// Restricts private questions to the classes where the session user is an instructor, so the
	// result depends on the context user, not the request's author uid.
	searcher.setClassId(getUserClassIds());
	searcher.setPrivacy(PRIVACY_LEVEL.PRIVATE);
	return questionService.searchQuestions(searcher, getQuestionSorterPager());
    }
    
    protected Integer countQuestions( QuestionSearcher searcher) throws ServiceProviderException{
	// Get the source type from the URL string
	// anonymous users can only access public questions
	if (checkAuthorized()){
	    // Check if this is from an author/private?
	    if (source.compareToIgnoreCase("author") == 0)
		return countAuthorQuestions(searcher);	    
	    // Check if this is published to the instance and an instance question
	    else if (source.compareToIgnoreCase("instance") == 0)
		return countInstanceQuestions(searcher);	    	    
	    else if(source.equalsIgnoreCase("class")) {
	    	return countClassQuestions(searcher);
	    } else
	    	return countPublicQuestions(searcher);
	}
	else{
	    return countPublicQuestions(searcher);
	}
    }
        
    private Integer countPublicQuestions( QuestionSearcher searcher ) throws ServiceProviderException{
	IQuestionHeaderServiceProvider questionService = ServiceFactory.questionHeaderService();
	searcher.setPrivacy(PRIVACY_LEVEL.PUBLIC);
	return questionService.countSearchQuestions(searcher);
    }

    
    private Integer countClassQuestions(QuestionSearcher searcher ) throws ServiceProviderException{
	IQuestionHeaderServiceProvider questionService = ServiceFactory.questionHeaderService();
	ClassDTO cls = ensureClass();
	// Builds the same id array as getClassAncestorIds inline; both must stay in step so class
	// counts match class listings.
	List<ClassDTO> classes = SystemConf.getClassAncestors(cls);
	int i = 0;
	Long[] ids = new Long[classes.size()];
	for(ClassDTO c : classes) {
	    ids[i++] = c.getId();
	}
	searcher.setClassId(ids);
	searcher.setPrivacy(PRIVACY_LEVEL.PRIVATE);
	return questionService.countSearchQuestions(searcher);
    }


    
    private Integer countInstanceQuestions( QuestionSearcher searcher ) throws ServiceProviderException{
	IQuestionHeaderServiceProvider questionService = ServiceFactory.questionHeaderService();
	searcher.setPrivacy(PRIVACY_LEVEL.INSTANCE);
	return questionService.countSearchQuestions(searcher);
    }
    
    private Integer countAuthorQuestions( QuestionSearcher searcher ) throws ServiceProviderException{
	IQuestionHeaderServiceProvider questionService = ServiceFactory.questionHeaderService();
	searcher.setClassId(getUserClassIds());
	searcher.setPrivacy(PRIVACY_LEVEL.PRIVATE);
	return questionService.countSearchQuestions(searcher);
    }
    
    /**
     * Returns instances flagged as publish targets, excluding the instance this system runs as;
     * Objects.equals keeps a null uid from throwing.
     */
    public static List<InstanceDTO> getPublishToInstances() throws ServiceProviderException{
	IInstanceServiceProvider instanceService = ServiceFactory.instanceService();
	List<InstanceDTO> instances = instanceService.findInstances();
	List<InstanceDTO> output = new ArrayList<InstanceDTO>();
	UUID curInstanceId = VelreNorSystemConfiguration.getCreateInstanceUid();
	for (InstanceDTO curInstance : instances){
	    if (curInstance.getPublishTo() && !Objects.equals(curInstance.getUid(), curInstanceId))
		output.add(curInstance);
	}
	return output;
    }
    
    protected String getAuthorizationUrlParams() throws ServiceProviderException{
	com.tallezo.velrenor.session.Context context = getContext();
	return getAuthorizationUrlParams(context);
	
    }
    /**
     * Produces a query string of the form "authorUid=<uid>&token=<token>&instance=<uid>". Values
     * are appended as-is without URL encoding, and StringBuilder writes a null value as "null".
     */
    public static String getAuthorizationUrlParams(com.tallezo.velrenor.session.Context context) throws ServiceProviderException{
	UserDTO user = context.getUser();
	StringBuilder builder = new StringBuilder("authorUid=");
	builder.append(user.getCreateAuthorUid()).append("&token=").append(context.getAccessToken()).append("&instance=").append(VelreNorSystemConfiguration.getCreateInstanceUid());
	return builder.toString();
    }

    
    protected static boolean canView(HttpServletRequest request, Constants.PRIVACY_LEVEL privacy, long contentClass) throws ServiceProviderException{

	// public questions can always be displayed
	if (privacy == Constants.PRIVACY_LEVEL.PUBLIC)
	    return true;
	// Every non-public level needs a session, so an unauthenticated request gets 401 here rather
	// than false.
	ensureAuthorized(request);

	// instance questions
	if (privacy == Constants.PRIVACY_LEVEL.INSTANCE){
	    // Authorized through a context, so authorized to view this instance
	    if (request.getSession().getAttribute("rest_authorization").equals("context"))
		return true;
	    // Authorized through a token, so check if it is the instance that was obtained before
	    else if (((UUID)request.getSession().getAttribute("rest_instance_uid")).compareTo(VelreNorSystemConfiguration.getCreateInstanceUid()) == 0)
		return true;
	    // It was from the wrong instance, give up.
	    else
		return false;
	}
	// Otherwise, it is a restricted class question
	// These are restricted based on the instructors's current class

	// authorized to view all of this instructor's questions.
	if (userHasRoleInClass(request, contentClass, EnumSet.allOf(ClassPrivilege.class)))
	    return true;

	// If the caller has no role in the content's own class, access can still come through the
	// current class or one of its ancestors.
	ClassDTO currentClass = getContext(request).getClassDTO();

	// not aware of a class, can only view this instructor's questions
	if (currentClass == null){
	    return userHasRoleInClass(request, contentClass, EnumSet.allOf(ClassPrivilege.class));
	}
	// The instructor is an instructor in the current class
	else {
	    if (userHasRoleInClass(request, currentClass.getId(), EnumSet.allOf(ClassPrivilege.class))){
		// Current class question, obviously this instructor can view it
		if (currentClass.getId() == contentClass)
		    return true;
		// check ancestor classes in case one of those shared this restricted class question
		else {
		    // For example, content in class 7 is visible from current class 12 when the caller has
		    // a role in 12 and class 7 appears among 12's ancestors.
		    List<ClassDTO> ancestors = SystemConf.getClassAncestors(currentClass);
		    for (ClassDTO c : ancestors)
			if (c.getId() == contentClass)
			    return true;
		}
	    }
	    else
		return false;
	}
	// Reached when the caller has a role in the current class but the content class is neither
	// that class nor one of its ancestors.
	return false;
	
    }
}
