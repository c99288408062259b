package com.tallezo.velrenor.rest.resources;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.session.SessionListener;

import java.util.UUID;

import javax.servlet.http.HttpSession;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * What other instances ask of this one about its users: whether an access token handed out here
 * is valid for an author (the token's class), and whether an author is a member of a class.
 */
@Path("/")
public class SessionResource extends RestResource {

	/**
	 * @return the uid of the class of the session the token names, if that session's user is the
	 *         author; otherwise null
	 */
	public static UUID verifyTokenStatic(UUID authorUid, String token) throws ServiceProviderException {
		if (authorUid == null || token == null) {
			return null;
		}
		HttpSession session = SessionListener.getSession(token);
		Context ctx = session == null ? null : Context.getContext(session);
		if (ctx == null || ctx.getUser() == null || ctx.getClassDTO() == null || !token.equals(ctx.getAccessToken())) {
			return null;
		}
		if (!authorUid.equals(ctx.getUser().getCreateAuthorUid())) {
			return null;
		}
		return ctx.getClassDTO().getUid();
	}

	/**
	 * @return the class uid of a valid token, or an empty body
	 */
	@GET
	@Path("session/verifytoken")
	@Produces(MediaType.TEXT_PLAIN)
	public String verifyToken(@QueryParam("verifytoken") String token, @QueryParam("authorUid") String authorUid)
			throws ServiceProviderException {
		UUID classUid;
		try {
			classUid = verifyTokenStatic(authorUid == null ? null : UUID.fromString(authorUid), token);
		} catch (IllegalArgumentException e) {
			classUid = null;
		}
		return classUid == null ? "" : classUid.toString();
	}

	/**
	 * @return "true" if the author has a role in the class, else "false"
	 */
	@GET
	@Path("classes/{classUid}/verifymember")
	@Produces(MediaType.TEXT_PLAIN)
	public String verifyMember(@PathParam("classUid") UUID classUid, @QueryParam("authorUid") String authorUid)
			throws ServiceProviderException {
		ClassDTO cls = ServiceFactory.classesService().findByUid(classUid);
		if (cls == null || authorUid == null) {
			return "false";
		}
		try {
			return String.valueOf(!ServiceFactory.userRolesInClassesService()
					.findRolesInClassByAuthor(cls.getId(), UUID.fromString(authorUid)).isEmpty());
		} catch (IllegalArgumentException e) {
			return "false";
		}
	}
}
