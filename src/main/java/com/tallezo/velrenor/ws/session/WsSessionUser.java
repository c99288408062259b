/*
 * Turns an inbound connect request into a stored user profile and, when a class is given, an
 * enrollment in that class. getUser looks up the profile by login, createOrUpdateUser creates one
 * if none exists, copies the request's names, login, email, student id and role onto it and saves
 * it, and enrollUser then adds the saved user to class cid. Enrollment runs last because it reads
 * the id from the profile that was just saved. Lookup, save and enrollment failures are raised as
 * WsException with a localized message carrying the cause's text.
 */
package com.tallezo.velrenor.ws.session;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.ws.exception.WsException;
import com.tallezo.velrenor.ws.inbound.request.ConnectRequest;
import com.tallezo.velrenor.ws.util.WsUtils;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class WsSessionUser {
	
	/**
	 * A null result from the lookup is not an error; it sends createOrUpdateUser down the path
	 * that builds a new profile.
	 */
	protected static UserDTO getUser(HttpServletRequest request, ConnectRequest connectRequest, long cid) throws WsException {
		UserDTO user = null;
		
		try {
			user = ServiceFactory.profileService().findProfileByUid(connectRequest.getUserLogin());
		} catch (Exception e) {
			e.printStackTrace();
			throw new WsException(MessageUtils.getMessage("msg.WS.Exception.CannotUpdateUser", new Object[] { e.getMessage() }));
		}
		
		user = createOrUpdateUser(request, connectRequest, user);
		
		enrollUser(request, connectRequest, cid, user);
		
		return user;
	}
	
	protected static UserDTO createOrUpdateUser(HttpServletRequest request, ConnectRequest connectRequest, UserDTO user) throws WsException {

		if (user == null) {
			user = new UserDTO();

			// A new profile is refused when any existing profile already holds the request's
			// email; a failed email lookup also counts as a match, so it refuses too.
			if (emailExists(request, connectRequest)) {
				throw new WsException(MessageUtils.getMessage("msg.WS.Exception.UserEmailExists"));
			}
			
		}
		setUserData(request, connectRequest, user);
		setPrivileges(request, connectRequest, user);
		
		try {
			ServiceFactory.profileService().updateProfile(user);
		} catch (Exception e) {
			throw new WsException(MessageUtils.getMessage("msg.WS.Exception.CannotUpdateUser", new Object[] { e.getMessage() }));
		}
		
		return user;
	}

	private static void setUserData(HttpServletRequest request, ConnectRequest connectRequest, UserDTO user) {
		String first_name = connectRequest.getFirstName();
		String last_name = connectRequest.getLastName();
		String common_name = first_name + " " + last_name;
		
		user.setGivenName(first_name);
		user.setMi(connectRequest.getMiddleName());
		user.setSn(last_name);
		user.setCn(common_name);
		user.setUid(connectRequest.getUserLogin());
		
		// An existing password is kept; only a profile without one gets a random 8-character
		// string.
		if (user.getUserPassword() == null) {
			user.setUserPassword(WsUtils.makeRandomString(8));
		}

		// The email is changed only when no other login owns it, and a blank value such as "  " is
		// stored as null.
		if (emailExistsOnlyForUser(request, connectRequest)) {
			String email = connectRequest.getUserEmail();
			if (email != null && email.trim().equals("")) {
				email = null;
			}
			user.setEmail(email);
		}
		
		if (!"".equals(connectRequest.getStudentId())) {
			user.setStudentID(connectRequest.getStudentId());
		} else {
			user.setStudentID(null);
		}
		
		// Every connect marks the profile validated, enabled and not deleted, clears the challenge
		// and response, and sets the last login to now.
		user.setValidated(Short.valueOf((short) 1));
		user.setLastLogin(new Date());
		user.setDisabled((short) 0);
		user.setDeleted((short) 0);
		user.setChallenge("");
		user.setResponse("");
	}

	private static void setPrivileges(HttpServletRequest request, ConnectRequest connectRequest, UserDTO user) {
		RolePrivilegesDTO role;
		try {
			// If the role lookup throws, the configured default role is assigned instead.
			role = ServiceFactory.rolePrivilegesService().findByName(connectRequest.getUserRole());
		} catch (Exception e) {
			role = VelreNorSystemConfiguration.getDEFAULT_ROLE();
		}
		user.setSystemRole(role);
	}
	
	private static void enrollUser(HttpServletRequest request, ConnectRequest connectRequest, long cid, UserDTO user) throws WsException {
		// If the cid is -1 then there is no class to enroll the user into.
		// "proxyToolCallbackGUID" indicates a callback from the proxy tool,
		// in which case the user is not enrolled either.
		boolean doEnroll = ((cid !=-1) && (request.getParameter("proxyToolCallbackGUID") == null));
		
		// The role is looked up again here, and a failure in that lookup or in enrollment becomes
		// a WsException.
		if (doEnroll) {
			try {
				
				// Determine role type of user coming in so we can track if they are
				// student, manager or instructor type
				RolePrivilegesDTO role = ServiceFactory.rolePrivilegesService().findByName(connectRequest.getUserRole());
				String external_role = request.getParameter("external_role");
				// The enrollment service takes an array of profile ids; this one-element array
				// adds only this user to class cid.
				Long[] userids = new Long[1];
				userids[0] = user.getId();
				ServiceFactory.userRolesInClassesService().addProfilesToClass(userids, cid, role.getId(),external_role,true);
			} catch (Exception e) {
				throw new WsException(MessageUtils.getMessage("msg.WS.Exception.CannotEnrollUser", new Object[] { e.getMessage() }));
			}
		}
	}

	private static boolean emailExists(@SuppressWarnings("unused") HttpServletRequest request, ConnectRequest connectRequest) {
		String email = connectRequest.getUserEmail();
		UserDTO userDTO;
		
		try {
			// A null or empty email counts as unused. The value is not trimmed here, so "  " is
			// looked up as given.
			if (email != null && !email.equals("")) {
				userDTO = ServiceFactory.profileService().findProfileByEmailAddress(email);
				if (userDTO != null) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	
		return false;
	}
			
	private static boolean emailExistsOnlyForUser(@SuppressWarnings("unused") HttpServletRequest request, ConnectRequest connectRequest) {

		String email = connectRequest.getUserEmail();

		// A null or whitespace-only email returns true. Otherwise the trimmed address is looked
		// up, and the method returns false if it belongs to a different login or if the lookup
		// throws.
		if (email != null && !"".equals(email.trim())) {
			try {
				UserDTO userDTO = ServiceFactory.profileService().findProfileByEmailAddress(email.trim());
				// the email is already used by a different user
				if (userDTO != null
						&& (userDTO == null || !userDTO.getUid().equals(connectRequest.getUserLogin()))) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		 // return true when email not specified
		return true;
	}
}
