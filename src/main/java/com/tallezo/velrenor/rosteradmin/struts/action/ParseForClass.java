package com.tallezo.velrenor.rosteradmin.struts.action;

import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.roster.IRosterServiceProvider;
import com.tallezo.velrenor.persistence.service.roster.support.RosterValidationBean;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.rosteradmin.struts.actionform.RosterUploadActionForm;
import com.tallezo.velrenor.session.Context;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Roster import into the current class (classmanager/ClassRoster.do): creates or updates the
 * profiles of the roster, then registers all of them in the class with the role of their line
 * (by default the student role). Only users holding CREATE_CLASS_USER may run it, and only in a
 * class: without a current class the roster is refused before any profile is saved.
 */
public class ParseForClass extends ParseAction {

    @Override
    protected ActionForward initialize(RosterUploadActionForm actionForm, HttpServletRequest request, ActionMessages actionMessages,
            ActionMapping mapping) {
        Context ctx = Context.getContext(request);
        if (ctx.notAuthorized(privilege())) {
            return mapping.findForward("authorizationError");
        }
        if (ctx.getClassDTO() == null) {
            actionMessages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("class.none.msg"));
            saveErrors(request, actionMessages);
            return mapping.findForward("upload");
        }
        return null;
    }

    /** The class privilege that running it takes. */
    protected ClassPrivilege privilege() {
        return ClassPrivilege.CREATE_CLASS_USER;
    }

    @Override
    protected void initServiceProvider(Context ctx, IRosterServiceProvider rosterServiceProvider)
            throws ServiceProviderException {
        // Roles up to the user's own in the class; the profiles the roster leaves unchanged are
        // registered too, and keep their system role.
        rosterServiceProvider.setMaxRole(ctx.getRole());
        rosterServiceProvider.setRegisterInClass(true);
        rosterServiceProvider.setLookupNonUpdatedProfiles(true);
    }

    @Override
    protected void apply(Context ctx, IRosterServiceProvider provider, RosterValidationBean bean) throws ServiceProviderException {
        provider.register(provider.save(bean), ctx.getClassDTO());
    }
}
