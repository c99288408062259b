/*
 * Resolves a class id from the "cid" request parameter or, when that parameter is absent, from the
 * session context, then loads the class and checks the user's access before forwarding to the
 * class homepage. An unknown class or a refused user goes to "failure" with an error message. The
 * one exception is a refused user of a class whose registration is unlocked, who is redirected to
 * the self-registration list. On success it sets request attributes for the page: the index page
 * found by walking up the class's parent chain, and whether the user may drop the class.
 */
package com.tallezo.velrenor.gateway.struts.action;

import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.classes.IClassesServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.userrolesinclasses.IUserRolesInClassesServiceProvider;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.pm.dto.UserRolesInClassesDTO;
import com.tallezo.velrenor.roleprivileges.SystemPrivilege;
import com.tallezo.velrenor.session.Context;

import gateway.ClassConf;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * goes to a class homepage
 */
public class ClassHomepage extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		HttpSession session = request.getSession();
		Context ctx = Context.getContext(session);
		// -1 marks "no id". A present but malformed parameter also ends as -1, and the context's
		// class is then not consulted.
		long cid = -1;
		if (request.getParameter("cid") != null) {
			try {
				cid = Long.parseLong(request.getParameter("cid"));
			} catch (NumberFormatException e) {
				cid = -1;
			}
		}
		else if (ctx != null && ctx.getCid() != -1) {
			cid = ctx.getCid();
		}
		IClassesServiceProvider classesService = ServiceFactory
		.classesService();
		ClassDTO classDTO = classesService.findByID(cid);
		if (classDTO == null) {
			ActionMessages msgs = new ActionMessages();
			msgs.add("org.apache.struts.action.ERROR", new ActionMessage(
					"invalid.lookup.msg"));
			saveErrors(request, msgs);
			return mapping.findForward("failure");
		}
		if (!allowAccess(ctx, classDTO)) {
			if (!classDTO.isRegistrationLocked()) {
				return new ActionForward("list", "/classmanager/SelfRegistration.do?mode=list", false, "/");
			}
			ActionMessages msgs = new ActionMessages();
			msgs.add("org.apache.struts.action.ERROR", new ActionMessage(
					"class.not.registered",classDTO.getName()));
			saveErrors(request, msgs);
			return mapping.findForward("failure");
		}
		ClassConf cc = SystemConf.getClassConf(classDTO);
		// ctx cannot be null here, because allowAccess refuses a null context.
		request.setAttribute("isStudent", ctx.isStudent());
		request.setAttribute("homepage", getIndexPage(cc));
		request.setAttribute("taClass", classDTO);
		request.setAttribute("className", classDTO.getName());
		// allowDrop reads the class and id from the context rather than from classDTO, so it is
		// only asked when the requested class is the session's current class.
		request.setAttribute("allowDrop", cid == ctx.getCid() && allowDrop(request));
		return mapping.findForward("success");
	}
	
	private boolean allowAccess(Context ctx, ClassDTO classDTO) {
		if (ctx == null) {
			return false;
		}
		// Anonymous users depend solely on the class's anonymous-access flag; the role and
		// privilege checks below are skipped.
		if (ctx.getUser().isAnonymous()) {
			return classDTO.isAnonymousAccess();
		}
		// Access is granted for a current role held in this same class, the VIEW_CLASS privilege,
		// or a system role that allows viewing classes.
		if ((ctx.getCurrentRole() != null && classDTO.equals(ctx.getClassDTO())) || ctx.isAuthorized(SystemPrivilege.VIEW_CLASS) || ctx.getUser().getSystemRole().isViewClass()) {
			return true;
		}
		return false;
	}

	private boolean allowDrop(HttpServletRequest request) {
		Context ctx = Context.getContext(request);
		// The class's instructor can never drop it.
		if(ctx.getUser().equals(ctx.getClassDTO().getInstructor())){
			return false;
		}
		IUserRolesInClassesServiceProvider service = ServiceFactory.userRolesInClassesService();
		UserRolesInClassesDTO uric = null;
		try {
			uric = service.findUserInClass(ctx.getCid(), ctx.getUser().getId());
			// A user with no enrollment record, or one already dropped, cannot drop; a lookup
			// failure is treated the same way.
			if(uric == null || uric.isDropped()){
				return false;
			}
		} catch (ServiceProviderException e) {
			return false;
		}
		boolean allowed = false;
		RolePrivilegesDTO role = ctx.getSystemRole();
		// An enrolled user may drop when the class allows dropping, or when the system role is
		// admin or faculty.
		if(ctx.getClassDTO().isAllowDrop() || role.isAdminRole() || role.isFacultyRole())
			allowed = true;
		return allowed;
	}

	/**
	 * Walks up the parent chain until it finds a class whose public html directory holds
	 * index.jsp, and gives that page; the default page when no class up to the root has one.
	 */
	private static String getIndexPage(ClassConf c) {
		if (new File(c.getPublicHtmlDir(), "index.jsp").isFile())
			return "/" + c.getRelativePublicHtmlURLString() + "index.jsp";
		else if (c.getParent() != null)
			return getIndexPage(c.getParent());
		else
			return "/WEB-INF/jsp/classhomepage/defaultclasshomepage.jsp";
	}
}
