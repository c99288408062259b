/*
 * Holds one user's login state: the user record, the selected class id, and the role derived from
 * the two, plus locale, remote address and an access token taken from the servlet session id. It
 * is stored in the HTTP session under "context", and SessionAttributeListener records the session
 * id for the user when it is bound there. setCid saves the class id through the profile service
 * and then recomputes the current role, so class-level privilege checks and the home directory
 * choice follow the latest class. A map from math app keys to worksheets tracks open worksheets so
 * they can be closed singly or all at once.
 */
package com.tallezo.velrenor.session;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.gateway.system.ClassRelationshipManager;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.userrolesinclasses.IUserRolesInClassesServiceProvider;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.pm.dto.UserRolesInClassesDTO;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.roleprivileges.Privilege;
import com.tallezo.velrenor.roleprivileges.RolePrivileges;
import com.tallezo.velrenor.utilities.struts.ActionUtils;
import com.tallezo.server.router.MapleCall;

import gateway.ClassConf;

import java.io.File;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Context implements Serializable {

	private static final long serialVersionUID = 1L;
	protected static Log logger = LogFactory.getLog(Context.class);
	
	private UserDTO user = null;
	private RolePrivilegesDTO currentRole = null;
	/**
	 * -1 means no class is selected: the role falls back to the system role and getClassDTO
	 * returns null.
	 */
	private long cid = -1L;
	private Locale locale;
	private String module;
	private Date lastLogin;
	private String remoteAddr;
	private String accessToken;
	private boolean usingLockdownBrowser = false;
	private boolean isMultipleSession = false;
	private boolean isMultipleSessionWarningDelivered = false;
	private boolean activeAssignment = false;
	/**
	 * Created lazily by generateMathAppKey; registerMathAppKey uses it directly, so a key must be
	 * generated before one is registered.
	 */
	private Map<String,String> mathAppKeyMap;
	
	private Context() {
		super();
	}
	
	public Context(UserDTO user, HttpServletRequest request) {
		super();
		locale = request.getLocale();
		this.user = user;
		remoteAddr = request.getRemoteAddr();
		// The regex drops everything from the first non-word character onward, so an id such as
		// "ABC123.n1" becomes "ABC123".
		accessToken = ActionUtils.getSession(request).getId().replaceAll("[^\\w].*", ""); 
		// cid is still -1 here, so the starting role is the user's system role.
		setCurrentRole();
	}
	
	public RolePrivilegesDTO getRole() {
		//just an alias
		return getCurrentRole();
	}
	
	public RolePrivilegesDTO getCurrentRole(){
		return this.currentRole;
	}
	
	public RolePrivilegesDTO getSystemRole(){
		return this.user.getSystemRole();
	}
	
	private void setCurrentRole() {
		this.currentRole = getCurrentRole(getUser(), getCid());
	}
	/**
	 * Given a user and class id, returns the role privileges of the user
	 * @param usr
	 * @param _cid
	 */
	public static RolePrivilegesDTO getCurrentRole(UserDTO usr, long _cid) {
		// Read before the cid test, so usr must be non-null even when no class is given.
		RolePrivilegesDTO systemRole = usr.getSystemRole();
		if (_cid == -1L){
			return systemRole;
		}
		// A null result means no active enrollment and no system role that can stand in, or a
		// failed lookup; both cases fall to the guest role.
		RolePrivilegesDTO role = getRolePrivilegesInClass(usr, _cid);
		if (role == null) {
			role = RolePrivileges.getGuest();
		}
		return role;
	}
	
	/**
	 * returns true if context has this privilege in current class
	 * @param privilege
	 */
	public boolean isAuthorized(Privilege privilege) {
		return privilege.hasPrivilege(getCurrentRole());
	}

	/**
	 * returns true if context has any of these privileges in current class
	 * @param privileges
	 */
	public boolean isAuthorizedOr(Privilege... privileges) {
		// With no privileges passed the loop never runs and the result is false.
		for (Privilege p: privileges){
			if (isAuthorized(p)){
				return true;
			}
		}
		return false;
	}
	

	/**
	 * returns true if context has all of these privileges in current class
	 * @param privileges
	 */
	public boolean isAuthorizedAnd(Privilege... privileges) {
		// Starts true, so an empty argument list is authorized; once auth is false, && skips the
		// remaining isAuthorized calls.
		boolean auth = true;
		for (Privilege p: privileges){
			auth = auth && isAuthorized(p);
		}
		return auth;
	}
	
	
	
	/**
	 * Returns true if the context does *not* have this privilege
	 * @param privilege
	 */
	public boolean notAuthorized(Privilege privilege) {
		return !this.isAuthorized(privilege);
	}
	
	/**
	 * Returns true if the context is a student in the current class.
	 */

	public boolean isStudent() {
		// role type 2: student
		if (this.getRole().getRoleType() == 2) {
			return true;
		}
		return false;
	}
	
	public boolean isFaculty() {
		// role type 1: faculty
		if (this.getRole().getRoleType() == 1) {
			return true;
		}
		return false;
	}
	
	public boolean isAdmin() {
		// role type 0: admin
		if (this.getRole().getRoleType() == 0) {
			return true;
		}
		return false;
	}
	
	//////////////////
	//SYSTEM methods can be used to check for persistent roles, maintained in the user table.
	/////////////////
	
	
	/**
	 * Returns true if the user's *system* role is Student.
	 */
	public boolean isSystemStudent() {
		// Uses the role stored on the user, whatever class is selected.
		if (this.getSystemRole().getRoleType() == 2) {
			return true;
		}
		return false;
	}
	
	public boolean isSystemFaculty() {
		if (this.getSystemRole().getRoleType() == 1) {
			return true;
		}
		return false;
	}

	public boolean isSystemAdmin() {
		if (this.getSystemRole().getRoleType() == 0) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * A null input is returned unchanged; getBytes uses the platform default charset.
	 */
	public static String md5(String input) throws NoSuchAlgorithmException{
		String result = input; 
		if(input != null) { 
			MessageDigest md =MessageDigest.getInstance("MD5"); 
			md.update(input.getBytes()); 
			BigInteger hash = new BigInteger(1,md.digest()); 
			result = hash.toString(16); 
			// BigInteger drops leading zeros, so a digest whose first byte is 0x0f prints as 31
			// hex digits and gets one "0" added here to reach 32.
			while(result.length() < 32) { //40 for SHA-1 
				result = "0" + result; 
			} 
		} 
		return result; 
	} 
	
	public static Context getContext(HttpSession session) {
		Object ctx = session.getAttribute("context");
		if (ctx != null) {
			return (Context) ctx;
		}
		return null;
	}
	
	public static Context getContext(HttpServletRequest request) {
		// request.getSession() creates a session when none exists, so this returns null rather
		// than failing when no context is bound yet.
		Object ctx = request.getSession().getAttribute("context");
		if (ctx != null) {
			return (Context) ctx;
		}
		return null;
	}
	
	public static void setContext(HttpSession session, Context context) {
		// Binding under "context" fires SessionAttributeListener, which stores this session id
		// against the user.
		session.setAttribute("context", context);
	}
	
	public UserDTO getUser() {
		return this.user;
	}
	public void setUser(UserDTO udto){
		this.user = udto;
	}
	
	public ClassConf getClassConf() {
		return SystemConf.getClassConf(getClassDTO());
	}
	

	public String getClassName() {
		// Needs a selected class; with cid -1 getClassDTO returns null.
		return getClassDTO().getName();
	}
	
	public ClassDTO getClassDTO() {
		return getClassDTO(this.cid);
	}

	private ClassDTO getClassDTO(long cid) {
		ClassDTO classDTO = null;
		// Returns null both with no class selected and when the lookup throws; the error is only
		// logged.
		if (cid != -1L) {
			try {
				classDTO = ClassRelationshipManager.getClassDTO(cid);
			} catch (Exception e) {
				logger.error(e);
			}
		}
		return classDTO;
	}

	/**
	 * Switches the context to the given class (if any); always returns true.
	 * @param _cid
	 */
	public synchronized boolean isAuthorized(long _cid) {
		// -1 leaves the current class and role unchanged.
		if (_cid != -1L) {
			setCid(_cid);
		}
		return true;
	}
	public void setCid(long cid) {
		// The field is set first and the role is recomputed last, so even if saving the id throws,
		// cid and the role still change while the user's stored session class id does not.
		this.cid = cid;
		try {
			ServiceFactory.profileService().setSessionClassId(user.getId(),cid);
			this.user.setSessionClassId(cid);
		} catch (ServiceProviderException e) {
			e.printStackTrace();
		}
		setCurrentRole();
		
	}

	public long getCid() {
		return cid;
	}

	/**
	 * Returns the role of the user in the given class
	 * @param _cid
	 */
	public RolePrivilegesDTO getRolePrivilegesInClass(long _cid) {
		return Context.getRolePrivilegesInClass(getUser(), _cid);
	}
	
	/**
	 * Returns the role of user in specified class
	 * @param usr
	 * @param _cid
	 */
	public static RolePrivilegesDTO getRolePrivilegesInClass(UserDTO usr, long _cid) {
		RolePrivilegesDTO r = null;
		// With no class this returns null, which getCurrentRole never reaches because it returns
		// the system role first.
		if (_cid != -1) {
			IUserRolesInClassesServiceProvider service = ServiceFactory.userRolesInClassesService();
			UserRolesInClassesDTO uric = null;
			try {
				uric = service.findUserInClass(_cid, usr.getId());
			} catch (ServiceProviderException e1) {
				e1.printStackTrace();
				return null;
			}
			// A dropped enrollment counts as no role in the class.
			if (uric != null && !uric.isDropped()) {
				r = uric.getRolePrivilegesDTO();
			}
			if (r == null) {
				 // With no class role, a system role that extends class privileges stands in,
				 // unless it is a student role.
				 if (usr.getSystemRole().isExtendClassPrivileges()) {
					if(!usr.getSystemRole().isStudentRole())
						r = usr.getSystemRole();
				}
			} else if ((r.isFacultyRole() || r.isStudentRole()) && (usr.getSystemRole().isAdminRole() || usr.getSystemRole().isFacultyRole())) {
				// if you have any higher system role, you get its administrative privileges in faculty classes and as a student
				r.updateAdminPrivileges(usr.getSystemRole());
				
			}

		}
		return r;
	}

	public Locale getLocale() {
		return this.locale;
	}
	
	public String getModule() {
		return this.module;
	}
	public void setModule(String module) {
		this.module = module;
	}
	
	
	/**
	 * Test for equality
	 */
	@Override
	public boolean equals(Object value){
		// Two contexts are equal when their users are equal, whatever class or role they hold;
		// this context's user must be non-null.
		if (this == value) return true;
		if (value == null) return false;
		if (!value.getClass().equals(this.getClass())) return false;
		Context ctx = (Context)value;
		UserDTO contextUser = ctx.getUser();
		return this.getUser().equals(contextUser);
	}
	@Override
	public int hashCode() {
	    // Built from the user alone, matching equals.
	    return new HashCodeBuilder(17, 37).
	      append(this.user).
	      toHashCode();
	  }
	
	public Date getLastLogin() {
		// Taken from the user record, not from this object's own lastLogin field.
		return this.user.getLastLogin();
	}

	public boolean isMultipleSessionWarningDelivered() {
		return this.isMultipleSessionWarningDelivered;
	}
	
	public void setMultipleSessionWarningDelivered(boolean val) {
		this.isMultipleSessionWarningDelivered = val;
	}
	
	public String getRemoteAddr() {
		return remoteAddr;
	}
	public boolean isMultipleSession() {
		return isMultipleSession;
	}
	public void setMultipleSession(boolean hasMultipleSession) {
		this.isMultipleSession = hasMultipleSession;
	}
	
	/**
	 * 
	 * @return the current instructor's home directory
	 */
	public File getInstructorHomeDir() {
		// Without class configuration this falls back to getHomeDir; otherwise it uses a folder
		// named after the class instructor's uid under USER_DIR, creating it if absent.
		if (this.getClassConf() == null) {
			return getHomeDir();
		}else {
			File homeDir = new File(SystemConf.USER_DIR, getClassConf().getClassDTO().getInstructor().getUid());
			if ( !homeDir.exists() ) {
				homeDir.mkdirs();
			}
			return homeDir;
		}
	}
	
	/**
	 * 
	 * @return the URL of the current instructor's home directory, or null if it cannot be built
	 */
	public URL getInstructorHomeURL() {
		try {
			StringBuffer buff = new StringBuffer();
			String base = SystemConf.PUBLIC_HTML.getCanonicalPath();
			String pub_html = getInstructorHomeDir().getCanonicalPath();
			// The directory must lie under PUBLIC_HTML, since its path relative to that root
			// becomes the URL path.
			if (!pub_html.startsWith(base)) {
				throw new MalformedURLException(MessageUtils.getMessage("Context.Error.IncompatibleURL", new Object[] {base, pub_html}));
			}
			// The relative part is split on the file separator and rejoined with '/', e.g. base
			// /srv/pub and directory /srv/pub/users/u1 give "users/u1/", resolved against the
			// server URL.
			StringTokenizer stz = new StringTokenizer(pub_html.substring(base.length()), File.separator);
			while (stz.hasMoreTokens()) {
				buff.append(stz.nextToken() + '/');
			}
			
			return new URL(GatewayService.getServerURL(), buff.toString());
		}catch (Exception e) {
			// Any failure, including the prefix check above, is logged and yields null.
			logger.error("Unable to build instructor home URL", e);
		}
		return null;
	}
	
	
	/**
	 * 
	 * @return the current classes instructor home directory if in class or the user's own directory otherwise
	 */
	public File getHomeDir() {
		// The class's public html folder is used only when a class is configured and the role has
		// VIEW_QUESTION; otherwise the user's own folder under USER_DIR is used, created if
		// absent.
		if (getClassConf() != null && this.isAuthorized(ClassPrivilege.VIEW_QUESTION)) {
			return getClassConf().getPublicHtmlDir();
		}else {
			File homeDir = new File(SystemConf.USER_DIR, getUser().getUid());
			if ( !homeDir.exists() ) {
				homeDir.mkdirs();
			}
			return homeDir;
		}
	}
	
	/**
	 * 
	 * @return the current classes instructor home directory or user directory if not in a class
	 */
	public URL getHomeURL() {
		// Same choice as getHomeDir; in the else branch getHomeDir repeats the test and returns
		// the user's own folder.
		if (getClassConf() != null && this.isAuthorized(ClassPrivilege.VIEW_QUESTION)) {
			return getClassConf().getPublicHtmlURL();
		}else {
			try {
				StringBuffer buff = new StringBuffer();
				String base = SystemConf.PUBLIC_HTML.getCanonicalPath();
				String pub_html = getHomeDir().getCanonicalPath();
				if (!pub_html.startsWith(base)) {
					throw new MalformedURLException(base + MessageUtils.getMessage("Context.Error.IncompatibleURL", new Object[] {base, pub_html}));
				}
				StringTokenizer stz = new StringTokenizer(pub_html.substring(base.length()), File.separator);
				while (stz.hasMoreTokens()) {
					buff.append(stz.nextToken() + '/');
				}
				
				return new URL(GatewayService.getServerURL(), buff.toString());
			}catch (Exception e) {
				//TODO logException
			}
		// Reached when building the URL fails; the exception is not logged.
		return null;
		}
	}
	
	public String getAccessToken() {
		return this.accessToken;
	}

	
	/**
	 * generates per application key 
	 * @param worksheet
	 */
	public synchronized String generateMathAppKey(String worksheet) {
		
		String randId = UUID.randomUUID().toString();
		
		if (this.mathAppKeyMap == null) {
			mathAppKeyMap = new HashMap<String, String>();
		}
		
		synchronized(mathAppKeyMap) {
			// The suffix counts existing keys plus one, so a map of 2 entries gives keys ending
			// "-3".
			int c = mathAppKeyMap.size() + 1;
			String wpkey = randId + "__" + System.currentTimeMillis() + "-" + c;
			// Only the timestamp can change between tries, since randId and c stay fixed, so a
			// clash repeats until the millisecond advances.
			while (mathAppKeyMap.containsKey(wpkey)) {
				 wpkey = randId + "__" + System.currentTimeMillis() + "-" + c;  
			}
			// The key is not stored here; the caller must pass it to registerMathAppKey.
			return wpkey;
		}
	}
	
	/**
	 * registers the worksheet under the given per application key 
	 * @param worksheet
	 * @param wpkey
	 */
	public synchronized void registerMathAppKey(String worksheet, String wpkey) {
		
		// A repeated key replaces the earlier worksheet.
		mathAppKeyMap.put(wpkey, worksheet);
	}
	
	public synchronized String closeMathAppWorksheet(String wpkey) {
		
		if (this.mathAppKeyMap != null && !this.mathAppKeyMap.isEmpty()) {
			String worksheet = mathAppKeyMap.get(wpkey);
			// An unknown key returns null without calling the math server.
			if (worksheet == null) {
				return null;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("closing worksheet: " + wpkey);
			}
			System.err.println("closing worksheet: " + wpkey);
			// Removed before the close call, so the key is forgotten even if closeWorksheet fails.
			this.mathAppKeyMap.remove(wpkey);
			MapleCall mc = new MapleCall();
			return mc.closeWorksheet(worksheet, wpkey);
		}
		return null;
	}
	
	public synchronized void closeAllMathAppWorksheets() { 
		if (this.mathAppKeyMap != null && !this.mathAppKeyMap.isEmpty()) {
			MapleCall mc = new MapleCall();
			// Every entry is closed with one MapleCall, and the map is cleared afterwards, not
			// during iteration.
			for(Map.Entry<String, String> entry : this.mathAppKeyMap.entrySet()) {
				mc.closeWorksheet(entry.getValue(), entry.getKey());
			}
			this.mathAppKeyMap.clear();
		}else {
			return;
		}
	}
}
