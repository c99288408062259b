package com.tallezo.velrenor.session;

import blackboard.plugin.BBConstants;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.classes.IClassesServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider;
import com.tallezo.velrenor.persistence.service.userrolesinclasses.IUserRolesInClassesServiceProvider;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;

import edu15.Properties;

import gateway.ClassConf;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import server.Base64;

/**
 * Static methods for manipulating, creating and storing sessions.
 */
public class SessionManager
{
    private static class MaxUserReachedException extends Exception
    {
        private static final long serialVersionUID = -2496293343838434072L;

		public MaxUserReachedException(String arg0)
        {
            super(arg0);
        } 
    }
    
    /**
     * Retrieves a session for a given request.
     * 
     * @param request The request
     * @param response The response
     * @param create_session Whether a session should be created if none exists
     */
    public static HttpSession getSession(
            HttpServletRequest request,
            HttpServletResponse response,
            boolean create_session)
        throws ServletException, IOException
    {
        // Determine if this is a bb session or maple ta stand-alone session
        boolean isBBSession = SessionManager.isBBSession(request);        
        boolean isVistaRequestEnabled = SessionManager.isVistaRequestEnabled(request);
        create_session = create_session || isBBSession || isVistaRequestEnabled;
        HttpSession session = request.getSession(create_session);
        if (SessionManager.isBbB2Request(request))
        {
            if (SessionManager.isValidBbB2Request(request)) 
            {
                if (isBBSession)
                {
                    if (session != null)
                    {
                        SessionManager.setCookie(response, "bb_session_id", session.getId());
                    }
                }
            }
            else
            {
                request.setAttribute(
                        "error.msg", 
                        MessageUtils.getMessage("AbstractLogin.BbProfileIncompatibleWithTA")
                );
            }
        }
        if (session != null)
        {
            if (isBBSession &&
                    (SessionManager.isValidBbB2Request(request) ||
                            SessionManager.isBbFrameRequest(request)))
            {
                try
                {
                    session = SessionManager.validateContext(request, session);
                    SessionManager.setBBEnabled(session, !SessionManager.isExternalAccess());
                    SessionManager.setBBServerUrl(request);
                }
                catch (InvalidUserDataException iude)
                {
                    // The Blackboard User is different from the Maple TA user, but unable to log out
                    // the previous user.
                    request.setAttribute("error.msg", iude.getMessages());
                }
                catch (MaxUserReachedException mure)
                {
                    // The system is busy and a non-administrator user cannot login.
                    request.setAttribute("error.msg", mure.getMessage());
                }
            }
            else if (isVistaRequestEnabled)
            {
                try
                {
                    if (SessionManager.isOK(request) && !SessionManager.isFakeVistaStudent(request))
                    {
                        session = SessionManager.validateContext(request, session);
                        SessionManager.setVistaSession(session, true);
                        SessionManager.setVistaGradeType(session, request.getParameter("grty"));
                        SessionManager.expireCookies(request, response, "bb_session_id", "bb_crumbs");
                        
                        return session;
                    }
                    
                    // The user is probably a demo student or edu15 did not allow login in Vista
                    request.setAttribute(
                        "error.msg", 
                        MessageUtils.getMessage("SessionManager.Msg.UnauthorizedAccess")
                    );
                    ActiveSessions.logoutUser(session);
                    
                    return null;
                }
                catch (InvalidUserDataException iude)
                {
                    request.setAttribute("error.msg", iude.getMessages());
                }
                catch (MaxUserReachedException mure)
                {
                    // The system is busy and a non-administrator user cannot login.
                    request.setAttribute("error.msg", mure.getMessage());
                }
            }
            else 
            {
                // Either this is not a BB Session or this is not a BB Request.
                SessionManager.invalidateCookies(request, "bb_session_id", "bb_crumbs");
                SessionManager.setBBEnabled(session, false);
            }            
        }

        SessionManager.expireCookies(request, response, "bb_session_id", "bb_crumbs");
        return session;
    }

    private static void setBBServerUrl(final HttpServletRequest request)
    {
        request.setAttribute("bb_server_url", Properties.BB_SERVER);
    }

    private static void setBBEnabled(HttpSession session, boolean enable)
    {
        session.setAttribute("bb_enabled", enable);        
    }
    
    public static boolean isBBEnabled(HttpSession session)
    {
        if (session == null)
        {
            return false;
        }
        Boolean enabled = (Boolean) session.getAttribute("bb_enabled");        
        return enabled == null ? false : enabled.booleanValue();
    }

    /**
     * Validate the bb info in the session context is the same as that in the
     * current HTTP request.
     * @return A <code>HttpSession</code> instance for the caller.
     */
    public static HttpSession validateContext(HttpServletRequest request, HttpSession session)
        throws InvalidUserDataException, MaxUserReachedException
    {
        // Validate that the current user has the same user id, and class id as the current request
        // If the session user is different, then logout the user. If the session user and the 
        // request user are the same, the just return the session. If no Context is found
        // create a new context from the request and add it to the provided session.
        Context ta_context = Context.getContext(session);
        HttpSession real_session = session;
        if (ta_context != null)
        {
            String stored_uid = ta_context.getUser().getUid();
            String new_uid = request.getParameter("lg");
            long stored_cid = ta_context.getCid();
            long new_cid = SessionManager.getClassId(request, ta_context);

            if (new_uid != null && 
                (stored_uid == null || !stored_uid.equals(new_uid) || (stored_cid != new_cid)))
            {
                if (!SessionManager.isOK(request))
                {
                    throw new InvalidUserDataException(
                            MessageUtils.getMessage("SessionManager.Msg.UnauthorizedAccess"));
                }
                // The user has changed. Change sessions
                ActiveSessions.logoutUser(ta_context);
                SessionManager.invalidateCookies(request, "bb_session_id", "bb_crumbs");
                real_session = request.getSession(true);
                ta_context = null;
            }
        }
        
        if (ta_context == null)
        {
            // Not a system admin
            if (ActiveSessions.getUserCount() >= VelreNorSystemConfiguration.getMAX_USERS() &&
                SessionManager.getBBRole(request).getId() != 1L)
            {
                throw new MaxUserReachedException(
                        MessageUtils.getMessage("LoginActionForm.systemBusy.error"));
            }
            
            if (request.getParameter("lg") != null)
            {
                if (!SessionManager.isOK(request))
                {
                    throw new InvalidUserDataException(
                            MessageUtils.getMessage("SessionManager.Msg.UnauthorizedAccess"));
                }
                ta_context = SessionManager.createContext(request, real_session);
                boolean isActive = ActiveSessions.isActive(ta_context.getUser().getId());
                if (isActive)
                {
                    ActiveSessions.logoutUser(ta_context);
                    SessionManager.invalidateCookies(request, "bb_session_id", "bb_crumbs");
                }                
                Context.setContext(real_session, ta_context);
            }
            else
            {
                throw new InvalidUserDataException("Your session has been invalidated. Please go "
                        + "back to BlackBoard and enter into Maple TA again.");                
            }
            
        }
            
        return real_session;
    }
    
    private static Context createContext(HttpServletRequest request, HttpSession session)
        throws InvalidUserDataException
    {
        Context ta_context = null;
        long cid = SessionManager.getClassId(request, ta_context);
        ta_context = new Context(
                SessionManager.getUser(request, cid),
                request);
        ta_context.setCid(cid);
        
        return ta_context;
    }
    
    public static long getClassId(HttpServletRequest request, Context context)
    {
        long cid = -1L;
        
        String bb_class_name = request.getParameter("cn");
        String bb_course_id = request.getParameter("id");

        if (bb_course_id != null && !"".equals(bb_course_id) && 
                bb_class_name != null && !"".equals(bb_class_name))
        {
            IClassesServiceProvider provider = ServiceFactory.classesService();
    
            ClassDTO classDTO = null;
            try
            {
                classDTO = provider.findActiveByCourseId(bb_course_id);
            }
            catch (ServiceProviderException e1)
            {
                e1.printStackTrace();
                if (context != null)
                {
                    cid = context.getCid();
                }
                else
                {
                    cid = -1L;
                }
            }
            if (classDTO != null)
            {
                cid = classDTO.getCid();
                String className = bb_class_name + ": " + bb_course_id;
                if (!className.equals(classDTO.getName()))
                {
                    classDTO.setName(className);
                    try
                    {
                        SystemConf.persistClass(classDTO, false);
                    }
                    catch (Exception e)
                    {
                        if (context != null)
                        {
                            cid = context.getCid();
                        }
                        else
                        {
                            cid = -1L;
                        }
                    }                    
                }
            }
        }
        else if (context != null)
        {
            cid = context.getCid();
        }
        
        return cid;
    }
    
    public static UserDTO getUser(HttpServletRequest request, long cid)
        throws InvalidUserDataException
    {
        UserDTO user = null;
        
        String login = request.getParameter("lg");
        IProfileServiceProvider userService = ServiceFactory.profileService();
        
        try
        {
            user = userService.findProfileByUid(login);
        }
        catch (ServiceProviderException e1)
        {
            e1.printStackTrace();
            throw new InvalidUserDataException(
                    MessageUtils.getMessage(
                            "SessionManager.Msg.BbProfilePersistenceError"));
        }
        if (user == null)
        {
            // Before creating a new user profile, ensure that the email address to be used does not
            // already exist in another user profile. If the email address is used as part of another
            // user profile, we should throw an exception instead, since really, the user has made a
            // change in their BB profile, because this email address was not the email address we
            // had in our database.
            
            boolean emailExists = emailExists(userService, request);
            
            if (emailExists)
            {
                throw new InvalidUserDataException(
                        MessageUtils.getMessage(
                                "SessionManager.Msg.BbDupeProfileError"));                
            }
            else
            {
                user = SessionManager.createUser(request);                
            }
        }
        else
        {
            // The profile already exists; refresh it from the request. The email address is only
            // updated if it is not used by another user profile.
            boolean updateEmail = emailExistsOnlyForUser(userService, request);

            SessionManager.refreshUserData(request, user, updateEmail);
        }
        
        RolePrivilegesDTO role = SessionManager.getBBRole(request);
        String external_role = SessionManager.getExternalRole(request);
        
        if (cid != -1L && request.getParameter("proxyToolCallbackGUID") == null)
        {
            Long[] userids = new Long[]{user.getId()};
            try
            {
                IUserRolesInClassesServiceProvider userInClassService = 
                    ServiceFactory.userRolesInClassesService();                
                userInClassService.addProfilesToClass(
                        userids, Long.valueOf(cid), role.getId(), external_role, true);
            }
            catch(Exception e)
            {
                throw new InvalidUserDataException(
                        MessageUtils.getMessage(
                                "SessionManager.Msg.BbProfilePersistenceError")); 
            }
        }
        
        return user;
    }
    
    /**
     * Determine if the email already exists.
     * 
     * @param userService
     *            The User Profile Service.
     * @param request
     *            The HTTP request.
     * @return Whether or not the email address exists in any user profile in
     *         the system.
     */
    private static boolean emailExists(IProfileServiceProvider userService,
            HttpServletRequest request)
    {
        boolean emailExists = false;
        
        String email = request.getParameter("em");
        try
        {
            emailExists = email != null && !email.equals("") &&
                userService.findProfileByEmailAddress(email) != null;
        }
        catch (ServiceProviderException e)
        {
           e.printStackTrace();
        }
        
        return emailExists;
    }

    /**
     * Determine if the email address exists at all or if it exists only for the profile that is
     * trying to log in. The email address is important to the user. 
     * 
     * Essentially, this email address is what is in Blackboard for this user. If it should disagree
     * with what is in Maple TA, then we should take Blackboard as the most up-to-date cache of the
     * two sources. Therefore, if it should exist in both places, but with different UIDs, then this
     * matters. However, if it exists in VelreNor and Blackboard for this same UID, then Blackboard
     * should still be our most up to date source. And if it does not yet exist in VelreNor, then 
     * obviously we need to get it from Blackboard since this does not yet exist within VelreNor.
     * 
     * @param userService
     *            The User Profile Service.
     * @param request
     *            The HTTP request.
     * @return <code>true</code> if the email address is empty, is not used by any user profile, or
     *         is used only by the profile of the user with the given User ID.
     *         <code>false</code> otherwise.
     */
    private static boolean emailExistsOnlyForUser(IProfileServiceProvider userService, 
            HttpServletRequest request)
    {
        boolean emailExistsOnlyForUser = false;
        
        String email = request.getParameter("em");
        if (email != null && email.trim().equals(""))
        {
            email = null;
        }
        
        String uid = request.getParameter("lg");
        if (uid == null)
        {
            uid = "";
        }

        if (email == null)
        {
            // No email address was sent, so it can be used without conflicting with anything.
            emailExistsOnlyForUser = true;
        }
        else
        {        
            try
            {
                UserDTO userByID = userService.findProfileByUid(uid);
                String userEmail = userByID.getEmail();
                if (userEmail == null)
                {
                    // The user does not have an email address in our system. Therefore, inasmuch it
                    // does exist for that user (it doesn't), it can be added.
                    UserDTO userByEmail = userService.findProfileByEmailAddress(email);
                    if (userByEmail == null)
                    {
                        /*
                         * This email is not used by any profile. (In Maple TA, anyway.)
                         */
                        emailExistsOnlyForUser = true;
                    }
                }
                else
                {
                    UserDTO userByEmail = userService.findProfileByEmailAddress(email);
                    if (userByEmail == null)
                    {
                        // The user already has a profile in VelreNor with an email address, but the
                        // email address has not yet been used by any other person.
                        emailExistsOnlyForUser = true;
                    }
                    else
                    {
                        // The email address already exists in a user profile. If this is the same
                        // user, then we are ok, but if it is another user, then there is a conflict.
                        String userByEmailID = userByEmail.getUid();
                        if (userByEmailID.equals(uid))
                        {
                            emailExistsOnlyForUser = true;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return emailExistsOnlyForUser;
    }
    
    /**
     * Returns the <code>RolePrivilegesDTO</code> instance associated with the current
     * user <code>request</code>.
     * @param request The incoming <code>HttpServletRequest</code>.
     * @return The system role associated with the current user as a <code>RolePrivilegesDTO</code>.
     */
    private static RolePrivilegesDTO getBBRole(HttpServletRequest request)
    {
        String role_string = request.getParameter("bb_role");
        // Default to the GUEST role if no role parameter is provided
        role_string = role_string == null ? "GUEST" : role_string;
        RolePrivilegesDTO role = null;
        try
        {
            role = ServiceFactory.rolePrivilegesService().findByName(role_string);
        }
        catch (Exception e)
        {
            // Seeing as we didn't have any luck finding the role, we'll set it to the default
            role = VelreNorSystemConfiguration.getDEFAULT_ROLE();
        }
        
        return role;
    }
    
    private static UserDTO createUser(HttpServletRequest request)
    	throws InvalidUserDataException
    {
        UserDTO user = new UserDTO();
        SessionManager.setUserData(request, user);
        SessionManager.setPrivileges(request, user);
        
        try
        {
            IProfileServiceProvider profileServiceProvider = ServiceFactory.profileService();
            user = profileServiceProvider.createProfile(user);			        
        }
        catch(Exception e)
        {
            throw new InvalidUserDataException(
                    MessageUtils.getMessage("SessionManager.Msg.BbDupeProfileError"));
        }
        
        return user;
    }
    
    private static void setPrivileges(HttpServletRequest request, UserDTO user)
    {
        user.setSystemRole(SessionManager.getBBRole(request));
    }
    
    /**
     * Fills a new user profile from the request parameters.
     * 
     * @param request The <code>HttpServletRequest</code> containing the user's request.
     * @param user The user description as a type <code>UserDTO</code>.
     */
    private static void setUserData(HttpServletRequest request, UserDTO user)
    {
        String first_name = request.getParameter("fn");
        String last_name = request.getParameter("ln");
        String common_name = first_name + " " + last_name;
        
        user.setUid(request.getParameter("lg"));
        user.setUserPassword(BBConstants.makeRandomString(8));
        user.setGivenName(first_name);
        user.setMi(request.getParameter("mi"));
        user.setSn(last_name);
        user.setCn(common_name);
        String email = request.getParameter("em");
        if (email != null && email.trim().equals(""))
        {
            // In some cases the email address is sent from blackboard with trailing spaces
            // If this is the case we should just set email to be null.
            email = null;
        }
        user.setEmail(email);
        user.setStudentID(null);
        user.setValidated(Short.valueOf((short)1));
        user.setLastLogin(new Date());
    }
    
    /**
     * Updates an existing user profile from the request parameters and persists it.
     * 
     * @param request The <code>HttpServletRequest</code> containing the user's request.
     * @param user The user description as a type <code>UserDTO</code>.
     * @param updateEmail Whether the email address should be updated.
     */
    private static void refreshUserData(HttpServletRequest request, 
            UserDTO user,
            boolean updateEmail)
    		throws InvalidUserDataException
    {
        String first_name = request.getParameter("fn");
        String last_name = request.getParameter("ln");
        String common_name = first_name + " " + last_name;
        
        user.setGivenName(first_name);
        user.setMi(request.getParameter("mi"));
        user.setSn(last_name);
        user.setCn(common_name);
        
        if (updateEmail)
        {
            String email = request.getParameter("em");
            if (email != null && email.trim().equals(""))
            {
                // In some cases the email address is sent from blackboard with trailing spaces
                // If this is the case we should just set email to be null.
                email = null;
            }
            user.setEmail(email);
        }

        user.setLastLogin(new Date());
        
        IProfileServiceProvider profileServiceProvider = ServiceFactory.profileService();
        try
        {
            profileServiceProvider.updateProfile(user);
        }
        catch(Exception e)
        {
            throw new InvalidUserDataException(
                    MessageUtils.getMessage("SessionManager.Msg.BbDupeProfileError"));
        }
    }
    
    /**
     * Determines whether this is a bb session based on the effective configuration and
     * whether the request is a bb request.
     * @param request The request
     * @return <code>true</code> if the request is a bb request and bb is enabled
     *         <code>false</code> otherwise.
     */
    public static boolean isBBSession(final HttpServletRequest request)
    {
        boolean isBBSession = false;
        
        isBBSession = (isBBRequest(request) || isBBEnabled(request.getSession(false))) 
                      && Properties.BB_ENABLED;
        
        return isBBSession;        
    }
    
    /**
     * Determines if this is a bb request.
     * @param request The <code>HttpServletRequest</code>.
     * @return <code>true</code> if this is a bb request. <code>false</code> otherwise.
     */
    public static boolean isBBRequest(final HttpServletRequest request)
    {
        boolean isBBRequest = false;
        
        isBBRequest = isBbFrameRequest(request) || isBbB2Request(request);
        
        return isBBRequest;
    }
    
    /**
     * Determines if this is a valid bb b2 request.
     * @param request The <code>HttpServletRequest</code>.
     * @return <code>true</code> if this is a valid bb b2 request. <code>false</code> otherwise.
     */
    public static boolean isValidBbB2Request(final HttpServletRequest request)
    {
        boolean isValid = false;
        
        // A b2 request is valid if it carries the login parameter.
        isValid = (request.getParameter("lg") != null);
        
        return isValid;
    }
    
    /**
     * Determine if the request has expired.
     * @return <code>true</code> if the request has expired. <code>false</code> otherwise.
     */
    public static boolean bbRequestTimedOut(final HttpServletRequest request)
    {
        boolean timedOut = false;
        long time;
        
        try
        {
            time = Long.parseLong(request.getParameter("ts"));
        }
        catch(Exception e)
        {
            time = 0;
        }

        if((time + (1000L * 60 * 20)) < System.currentTimeMillis())
        {        
            timedOut = true;
        }
        
        return timedOut;
    }
    
    public static boolean bbSessionTimedOut(HttpServletRequest request, HttpSession session)
    {
        // A bb frame request has timed out if there is no session for it.
        return isBbFrameRequest(request) && (session == null || request.getSession(false) == null);
    }
    
    /**
     * Gets the value from the cookie with the given name
     * @param request The <code>HttpServletRequest</code>
     * @param name The cookie name
     * @return The value from the cookie with the name given
     */
    public static String getCookieValue (HttpServletRequest request, String name)
    {
        String cookieValue = null;
        
        Cookie cookie = getCookie(request, name);
        if (cookie != null)
        {
            cookieValue = cookie.getValue();
        }
        
        return cookieValue;
    }
    
    /**
     * Get's a cookie with the given name from the request
     * @param request The request
     * @param name The name of the cookie
     * @return A <code>Cookie</code> with the name given or <code>null</code> if there is no cookie
     * with the given name.
     */
    public static Cookie getCookie(HttpServletRequest request, String name)
    {
        Cookie returnCookie = null;
        
        Cookie[] cookies = request.getCookies();
        
        if (cookies != null)
        {
            for (Cookie cookie : cookies)
            {
                if (cookie.getName().equals(name))
                {
                    returnCookie = cookie;
                    break;
                }
            }
        }
        
        return returnCookie;
    }
    
    /**
     * Sets a cookie with the given value and name, using the application context as its path.
     * The given attribute name value pairs are ignored.
     * 
     * @param response The response that will contain this cookie.
     * @param name The name of the cookie.
     * @param value The value of the cookie.
     * @param nvps Ignored.
     */
    private static void setCookie(
        HttpServletResponse response, 
        String name, 
        String value, 
        String[]... nvps)
    {
        String cookiePath = GatewayService.getContextName();
        
        setCookie(response, 
                  name, 
                  new String[]{"Path", cookiePath}, 
                  new String[]{"Value", value});
    }
    
    /**
     * Sets a cookie with the given name and optionally sets name value pairs of cookie attributes. 
     * 
     * @param response The response that will contain this cookie.
     * @param name The name of the cookie.
     * @param nvps The optional attributes of the cookie to set.
     */
    private static void setCookie(HttpServletResponse response, String name, String[]... nvps)
    {
        Cookie cookie = new Cookie(name, "");
        SessionManager.setCookieAttributes(cookie, nvps);        
        response.addCookie(cookie);
    }

    /**
     * Sets optional specific name value pairs for a single cookie for each name value pair array
     * provided. Values provided for the same name will override the previous values set for the
     * cookie attribute of the given name. Only the names "Comment", "Domain", "MaxAge", "Path",
     * "Secure", "Value" and "Version" are recognized; other names, null pairs and pairs without
     * exactly two elements are skipped. Nothing is set if more than seven pairs are given.
     * Exceptions thrown while setting a pair are swallowed to allow other name value pair arrays
     * to be set. 
     * 
     * @param cookie The cookie.
     * @param nvps An array of name value pair arrays each containing exactly two elements.
     */
    public static void setCookieAttributes(Cookie cookie, String[]... nvps)
    {
        if (cookie != null && nvps != null && nvps.length > 0 && nvps.length <= 7)
        {
            for (String[] nvp : nvps)
            {
                if (nvp != null && nvp.length == 2)
                {
                    try
                    {
                        if (nvp[0].equals("Comment"))
                        {
                            cookie.setComment(nvp[1]);
                        }
                        else if (nvp[0].equals("Domain"))
                        {
                            cookie.setDomain(nvp[1]);
                        }
                        else if (nvp[0].equals("MaxAge"))
                        {
                            cookie.setMaxAge(Integer.parseInt(nvp[1]));
                        }
                        else if (nvp[0].equals("Path"))
                        {
                            cookie.setPath(nvp[1]);
                        }
                        else if (nvp[0].equals("Secure"))
                        {
                            cookie.setSecure(Boolean.parseBoolean(nvp[1]));
                        }
                        else if (nvp[0].equals("Value"))
                        {
                            cookie.setValue(nvp[1]);
                        }
                        else if (nvp[0].equals("Version"))
                        {
                            cookie.setVersion(Integer.parseInt(nvp[1]));
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Determine if this is a block 2 request
     * @return <code>true</code> if this is a block 2 request. <code>false</code> otherwise.
     */
    public static boolean isBbB2Request(HttpServletRequest request)
    {
        return request != null && request.getParameter("bb_session_id") != null;
    }
    
    /**
     * Determine if this is a block frame request
     * @return <code>true</code> if this is a block frame request. <code>false</code> otherwise.
     */
    public static boolean isBbFrameRequest(HttpServletRequest request)
    {
        boolean isBbFrameRequest = false;
        
        isBbFrameRequest = request != null && !isBbB2Request(request) &&
                           getCookie(request, "bb_session_id") != null;
                
        return isBbFrameRequest;
    }
    
    /**
     * Clears each of the cookies with the given names from the browser.
     * @param request The <code>HttpServletRequest</code>
     * @param cookieNames A variable length list of cookie names to be removed from the client's
     * browser.
     */
    private static void invalidateCookies(HttpServletRequest request, String... cookieNames)
    {
        if (cookieNames != null)
        {
            for (String cookieName : cookieNames)
            {
                if (cookieName != null)
                {
                    SessionManager.invalidateCookie(SessionManager.getCookie(request, cookieName));
                }
            }
        }
    }
    
    /**
     * Remove the given cookies from the client browser. Not included in the current request unless
     * reset on the next <code>HttpServletResponse</code>.
     * 
     * @param cookies A variable length list of <code>Cookie</code> instances to be removed from the
     * client's browser.
     */
    public static void invalidateCookies(Cookie... cookies)
    {
        if (cookies != null)
        {
            for (Cookie cookie : cookies)
            {
                SessionManager.invalidateCookie(cookie);
            }
        }
    }
    
    /**
     * Remove the given cookie from the client browser. Not included in the current request unless
     * reset on the next <code>HttpServletResponse</code>.
     * 
     * @param cookie The <code>Cookie</code> instance to be removed from the client's browser.
     */
    public static void invalidateCookie(Cookie cookie)
    {
        if (cookie != null)
        {
            cookie.setMaxAge(0);
        }
    }

    /**
     * Adds an expired copy of each named request cookie marked as invalidated to the response.
     */
    private static void expireCookies(HttpServletRequest request, HttpServletResponse response,
            String... cookieNames)
    {
        for (String cookieName : cookieNames)
        {
            Cookie cookie = SessionManager.getCookie(request, cookieName);
            // a cookie that this response sets anew (a Blackboard request's bb_session_id) stays
            if (cookie != null && cookie.getMaxAge() == 0
                    && !response.getHeaders("Set-Cookie").toString().contains(cookieName + "="))
            {
                setCookie(response, cookieName,
                        new String[]{"Path", GatewayService.getContextName()},
                        new String[]{"MaxAge", "0"});
            }
        }
    }

    /**
     * @return <code>true</code> if external access is enabled.
     */
    public static boolean isExternalAccess()
    {        
       return Properties.EXTERNAL_ACCESS;
    }
    
    private static String getExternalRole(HttpServletRequest request)
    {
        return request.getParameter("external_role");        
    }
    
    /**
     * Determines whether this is a Vista request or not.
     * 
     * @param request The incoming <code>HttpServletRequest</code>.
     * @return <code>true</code> if this is a valid Vista request. <code>false</code> otherwise.
     */
    public static boolean isVistaRequest(HttpServletRequest request)
    {
        boolean isVistaRequest = false;
        
        // Simply need to check for the presence of the vista_request parameter for now.
        isVistaRequest = request != null && request.getParameter("vista_request") != null;
        
        return isVistaRequest;
    }
    
    /**
     * Determines if we should bother checking for validity of a vista request. This will be the
     * case only if the configuration property for externally called requests is true and whether
     * this is a vista request or not.
     * 
     * @param request The incoming <code>HttpServletRequest</code>.
     * @return <code>true</code> if external access is enabled and this is a vista request.
     * <code>false</code> otherwise.
     */
    public static boolean isVistaRequestEnabled(HttpServletRequest request)
    {
        boolean isVistaRequestEnabled = false;
        
        isVistaRequestEnabled = isVistaRequest(request) && isExternalAccess();
                           
        return isVistaRequestEnabled;
    }
    
    /**
     * Sets whether the given <code>HttpSession</code> is a Vista session or not.
     * 
     * @param session The <code>HttpSession</code> to mark.
     * @param setVS Whether the given session should be marked as a Vista session.
     */
    private static void setVistaSession(HttpSession session, boolean setVS)
    {
        session.setAttribute("vista_session", setVS);
    }
    
    /**
     * Returns whether the given <code>HttpSession</code> is a Vista session or not.
     * 
     * @param session The <code>HttpSession</code> to check.
     * @return <code>true</code> if the given session is a vista session.
     * <code>false</code> otherwise.
     */
    public static boolean isVistaSession(HttpSession session)
    {
        if (session == null)
        {
            return false;
        }
        
        Boolean setVS = (Boolean) session.getAttribute("vista_session");
        return setVS == null ? false : setVS.booleanValue();
    }
    
    /**
     * Stores the given <code>gradeType</code> in the session. 
     * 
     * @param session The session to store the grade type in.
     * @param gradeType The grade type sent via URL parameter from Vista.
     */
    private static void setVistaGradeType(HttpSession session, String gradeType)
    {
        session.setAttribute("grty", gradeType);
    }
    
    /**
     * Returns the grade type stored for a given session
     * 
     * @param session The session to extract the grade type from.
     * @return An empty string if <code>session</code> is <code>null</code> or there is no grade
     * type stored as a session attribute.
     */
    public static String getVistaGradeType(HttpSession session)
    {
        if (session == null)
        {
            return "";
        }
        
        String gradeType = (String) session.getAttribute("grty");
        return gradeType == null ? "" : gradeType;
    }
    
    /**
     * Determines whether the username of the request corresponds with a "Demo Student". This will 
     * return true if the username begins with <code>webct_demo_</code> or if both the first and 
     * last names are "Demo" and "Student" respectively. Otherwise false will be returned.
     * 
     * @param request The request.
     * 
     * @return Whether the username of the request corresponds with a "Demo Student".
     */
    private static boolean isFakeVistaStudent(HttpServletRequest request)
    {
        String lg = request.getParameter("lg");
        String fn = request.getParameter("fn");
        String ln = request.getParameter("ln");
        
        if (lg.startsWith("webct_demo_") || (fn.equals("Demo") && ln.equals("Student")))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Checks the timestamp and signature of the request to verify that the user can log in to
     * Maple TA through Vista.
     * 
     * @param request The incoming <code>HttpServletRequest</code>.
     * @return <code>true</code> if the user has been validated through Vista.
     * <code>false</code> otherwise.
     */
    private static boolean isOK(HttpServletRequest request)
    {
        ClassConf cc = null;

        String lg = request.getParameter("lg");
        String bb_cn = request.getParameter("cn");
        String fn = request.getParameter("fn");
        String mi = request.getParameter("mi");
        String ln = request.getParameter("ln");
        String md5 = request.getParameter("md5");
        String ts = request.getParameter("ts");
        String stem = request.getParameter("id");
        String email = request.getParameter("em");
        String role = request.getParameter("bb_role");
        String school_code = request.getParameter("bb_school");

        long time = 0;
        try
        {
            time = Long.parseLong(ts);
        }
        catch (Exception e)
        {
            return false;
        }

        if ((time + (1000L * 60 * 20)) < System.currentTimeMillis())
        {
            return false;
        }

        String postData = SessionManager.getSignature(
            new String[]{
                lg,
                bb_cn,
                stem,
                email,
                fn,
                ln,
                role,
                ts}); 
        if (postData.equals(md5))
        {
            return true;
        }

        return false;
    }

    /**
     * Apply an MD5 digest and Base64 encoding to a string of concatenated
     * parameters followed by the shared password.
     * @param values The HTTP parameter values
     * @return the MD5 digest, Base64 encoded
     */
    public static String getSignature(String[] values)
    {
        StringBuffer sb = new StringBuffer();        
        for (int i = 0; i < values.length; i++)
        {
            sb.append(values[i]);
        }

        sb.append(Properties.BB_TO_EDU_PASSWORD);

        return encode(sb.toString());
    }

    private static String encode(String s)
    {
        String b64string = null;
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] md5sum = md.digest(s.getBytes("ISO-8859-1"));
            b64string = Base64.encode(md5sum);
        }
        catch (UnsupportedEncodingException e1)
        {
            throw new NoClassDefFoundError(MessageUtils.getMessage(
                    "SessionManager.Error.ISO88591NotSupported"));
        }
        catch (NoSuchAlgorithmException e2)
        {
            throw new NoClassDefFoundError(MessageUtils.getMessage(
                    "SessionManager.Error.MD5NotSupported"));
        }

        return b64string;
    }
}
