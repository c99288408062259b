/*
 * Prepares the user edit form. A missing, blank or zero id means a new user: the form goes into
 * add mode, which is blocked when LDAP is enabled and otherwise requires CREATE_USER. Any other id
 * loads that profile and checks mayEdit. It then copies the profile into the form without its
 * password and exposes the profile as a request attribute for the edit page.
 */
package com.tallezo.velrenor.useradmin.struts.action;

import com.tallezo.velrenor.ldap.TaLdapManager;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.roleprivileges.ProfilePrivilege;
import com.tallezo.velrenor.roleprivileges.SystemPrivilege;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.useradmin.Constants;
import com.tallezo.velrenor.useradmin.struts.actionform.UserEditActionForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class UserEditAction extends Action
{
    
    private Log log = LogFactory.getLog(UserEditAction.class);
    
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
            )
    {
        
        Context ctx = Context.getContext(request.getSession());
        
        IProfileServiceProvider userService = ServiceFactory.profileService();

		ActionForward forward = mapping.findForward("useradmin.edit");

		UserEditActionForm userEditActionForm = (UserEditActionForm) form;

		String referer = request.getHeader("referer");
		userEditActionForm.setReferer(referer);
		String id = request.getParameter("id");

        // isZeroId turns "0" or "00" into add mode; a non-numeric id such as "abc" is not zero, so
        // it goes to the lookup below, where parsing fails and the invalid lookup message is
        // shown.
        if (id == null ||
            id.trim().length() == 0 || 
            isZeroId(id)){

            // Add new entry; not allowed while ldap is enabled.
            userEditActionForm.setMode("add");
            
            // The LDAP check comes first, so with LDAP enabled every caller gets the failure
            // forward and its message, whatever their privileges.
            if ( TaLdapManager.isEnabled()){
                
                ActionMessages msgs = new ActionMessages();
                msgs.add("org.apache.struts.action.ERROR", new ActionMessage("ldap_enabled.no_edit.msg"));
                this.saveErrors(request, msgs);
                
                forward = mapping.findForward("failure");
            }
            else if ( Context.getContext(request).notAuthorized(SystemPrivilege.CREATE_USER) ){
                return mapping.findForward("authorizationError");
            }
            
        }
        else {
            // load user bean
            UserDTO userDTO = null;
            try {
                // Parses the raw parameter, not a trimmed copy, so an id with surrounding spaces
                // also fails to parse and ends as a null profile.
                userDTO = userService.findProfileById(Long.parseLong(request
                        .getParameter("id")));
            }
            catch (NumberFormatException e1) {
                e1.printStackTrace();
            }
            catch (ServiceProviderException e1) {
                e1.printStackTrace();
            }

            // Covers an id that does not parse, a service failure and any lookup that returns
            // null; each gets the same message.
            if (userDTO == null) {
				ActionMessages msgs = new ActionMessages();
				msgs.add("org.apache.struts.action.ERROR", new ActionMessage(
						"invalid.lookup.msg"));
				this.saveErrors(request, msgs);
				return mapping.findForward("failure");
			}

            // Authorization check.
            boolean authorized = mayEdit(ctx, userDTO.getUid(), userDTO.isValidated());
            if (!authorized) {
    			return mapping.findForward("authorizationError");
    		}
    		if (userEditActionForm == null) {
    			userEditActionForm = new UserEditActionForm();
    		}
            try {
                PropertyUtils.copyProperties(userEditActionForm, userDTO);
    			// Someone editing their own entry sees it as validated in the form.
    			if (userDTO.getId() == ctx.getUser().getId()) {
    				userEditActionForm.setValidated(true);
    			}
                // The copied password is cleared so the stored value is not sent back in the form.
                userEditActionForm.setUserPassword(null);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
            request.setAttribute(Constants.USER_DTO, userDTO);
        }
        return forward;
    
    }


    /**
     * To edit a user, you must either have the EDIT_USER privilege, or refer to your own user entry
     * and either have the EDIT_PROFILE privilege or be unvalidated. The user lists link a login to
     * this page by the same rule.
     */
    public static boolean mayEdit(Context ctx, String uid, boolean validated) {
        // Example: a user with uid x and neither privilege may edit x only while x is unvalidated,
        // and may never edit another uid; EDIT_USER alone allows any entry.
        boolean authorized = ctx.isAuthorized(SystemPrivilege.EDIT_USER);
        if (ctx.getUser().getUid().equals(uid)) {
            authorized = authorized
                    || ctx.isAuthorized(ProfilePrivilege.EDIT_PROFILE)
                    || !validated;
        }
        return authorized;
    }

    /**
     * Non-numeric text counts as not zero rather than as an error.
     */
    private static boolean isZeroId(String id) {
        try {
            return Long.parseLong(id) == 0;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }
}
