/*
 * Handles the request to add a user: after checking CREATE_USER it puts the form into add mode,
 * records the referring page, and forwards to the plain add page or, when the LDAP_ENABLED
 * property is true, to the LDAP add page.
 */
package com.tallezo.velrenor.useradmin.struts.action;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.roleprivileges.SystemPrivilege;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.useradmin.struts.actionform.UserEditActionForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Prepares the form for adding a user; forwards to the ldap add page
 * when ldap integration is enabled.
 */
public class UserAddAction extends Action
{

    private Log log = LogFactory.getLog(UserAddAction.class);
    
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form, 
            HttpServletRequest request,
            HttpServletResponse response)
    {
        
        ActionForward retVal = null;
        
        if ( Context.getContext(request).notAuthorized(SystemPrivilege.CREATE_USER) ){
            retVal = mapping.findForward("authorizationError");
        }
        else {
            UserEditActionForm userEditActionForm = (UserEditActionForm) form;
            
            retVal = mapping.findForward("useradmin.add");
            
            // parseBoolean yields false for a missing property or any text other than true in any
            // letter case, so the plain add page stays the default.
            if ( Boolean.parseBoolean(VelreNorSystemConfiguration.getProperty("LDAP_ENABLED"))){
                retVal = mapping.findForward("useradmin.ldapadd");
            }

            // The mode is set whichever page is chosen.
            userEditActionForm.setMode("add");
            
            // The referer header may be absent, in which case null is stored.
            String referer = request.getHeader("referer");
            userEditActionForm.setReferer(referer);
        }
        return retVal;
    }	
}
