package com.tallezo.velrenor.rosteradmin.struts.action;

import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.roster.IRosterServiceProvider;
import com.tallezo.velrenor.roleprivileges.RolePrivileges;
import com.tallezo.velrenor.roleprivileges.SystemPrivilege;
import com.tallezo.velrenor.rosteradmin.struts.actionform.RosterUploadActionForm;
import com.tallezo.velrenor.session.Context;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Roster import into the system (useradmin/SystemRoster.do): creates the profiles of the roster
 * and updates those that exist. Only users holding CREATE_USER may run it.
 */
public class ParseForSystem extends ParseAction {

    @Override
    protected ActionForward initialize(RosterUploadActionForm actionForm, HttpServletRequest request, ActionMessages actionMessages,
            ActionMapping mapping) {
        if (Context.getContext(request).notAuthorized(SystemPrivilege.CREATE_USER)) {
            return mapping.findForward("authorizationError");
        }
        return null;
    }

    @Override
    protected void initServiceProvider(Context ctx, IRosterServiceProvider rosterServiceProvider)
            throws ServiceProviderException {
        // Any role up to the administrator's may be given.
        rosterServiceProvider.setMaxRole(RolePrivileges.getAdministrator());
    }
}
